package com.zennono.biosignal.ble

internal fun requestMtu(
  service: UnityBleCompatTest,
  session: UnityBleCompatTest.Session,
) {
  // Does nothing when plugin is null; the requested MTU is fixed at 185.
  service.plugin?.androidBluetoothRequestMtu(session.deviceId, 185)
}
