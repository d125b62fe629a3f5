/*
 * Enumerates the three BLE protocol families the app tells apart.
 */
package com.zennono.biosignal.ble

enum class BleProtocol {
  LEGACY_IHPSS,
  ADTX_ITRI,
  JOYCON2,
}
