/*
 * Requests the session device's RSSI; yields null when plugin is null.
 */
package com.zennono.biosignal.ble

internal fun readRssi(
  test: UnityBleCompatTest,
  session: UnityBleCompatTest.Session,
): Unit? = test.plugin?.androidBluetoothReadRSSI(session.deviceId)
