/*
 * Requests a read of the 00003a00/00003a01 UUID pair on the session's device; skipped without a
 * plugin.
 */
package com.zennono.biosignal.ble

internal fun readCharacteristic(
  test: UnityBleCompatTest,
  session: UnityBleCompatTest.Session,
) {
  test.plugin?.androidReadCharacteristic(
    session.deviceId,
    "00003a00-0000-1000-8000-00805f9b34fb",
    "00003a01-0000-1000-8000-00805f9b34fb",
  )
}
