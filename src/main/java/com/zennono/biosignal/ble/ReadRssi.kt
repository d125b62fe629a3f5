package com.zennono.biosignal.ble

/**
 * Yields null when plugin is absent; otherwise the plugin call's result is returned.
 */
internal fun readRssi(
  service: UnityBleCompatTest,
  session: UnityBleCompatTest.Session,
): Unit? = service.plugin?.androidBluetoothReadRSSI(session.deviceId)
