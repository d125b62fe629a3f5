/*
 * Binds test.onUnityMessage as a function value of the type UnityPackageMessageBridge.install
 * accepts.
 */
package com.zennono.biosignal.ble

internal fun unityMessageReference(test: UnityBleCompatTest): (String, String, String) -> Unit =
  test::onUnityMessage
