/*
 * Halts the current BLE scan only; connections stay untouched.
 */
package com.zennono.biosignal.bridge

/** Stop scanning. */
internal suspend fun BioSignalModule.lifecycleStopScan() {
    ble.stopScan()
}
