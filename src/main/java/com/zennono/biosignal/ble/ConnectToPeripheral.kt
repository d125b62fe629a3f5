/*
 * Asks the plugin to connect to address; skipped when plugin is null.
 */
package com.zennono.biosignal.ble

internal fun connectToPeripheral(
  test: UnityBleCompatTest,
  address: String,
) {
  test.plugin?.androidBluetoothConnectToPeripheral(address)
}
