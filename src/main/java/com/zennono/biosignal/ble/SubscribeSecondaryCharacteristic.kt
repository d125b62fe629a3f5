/*
 * Subscribes to the 00003a00/00003a11 pair, sharing its first UUID with subscribeCharacteristic;
 * skipped without a plugin.
 */
package com.zennono.biosignal.ble

internal fun subscribeSecondaryCharacteristic(
  test: UnityBleCompatTest,
  session: UnityBleCompatTest.Session,
) {
  test.plugin?.androidSubscribeCharacteristic(
    session.deviceId,
    "00003a00-0000-1000-8000-00805f9b34fb",
    "00003a11-0000-1000-8000-00805f9b34fb",
  )
}
