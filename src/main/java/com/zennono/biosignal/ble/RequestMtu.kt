/*
 * Requests an MTU of 185 for the session's device; skipped without plugin.
 */
package com.zennono.biosignal.ble

internal fun requestMtu(
  test: UnityBleCompatTest,
  session: UnityBleCompatTest.Session,
) {
  test.plugin?.androidBluetoothRequestMtu(session.deviceId, 185)
}
