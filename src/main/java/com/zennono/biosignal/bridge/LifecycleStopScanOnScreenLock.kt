/*
 * Halts only the BLE scan; connected sensors and transport remain.
 */
package com.zennono.biosignal.bridge

/** Stop scanning. */
internal suspend fun BioSignalModule.lifecycleStopScanOnScreenLock() {
    ble.stopScan()
}
