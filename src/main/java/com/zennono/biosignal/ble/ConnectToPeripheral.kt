package com.zennono.biosignal.ble

internal fun connectToPeripheral(
  service: UnityBleCompatTest,
  address: String,
) {
  // Takes a raw address, not a session; does nothing when plugin is null.
  service.plugin?.androidBluetoothConnectToPeripheral(address)
}
