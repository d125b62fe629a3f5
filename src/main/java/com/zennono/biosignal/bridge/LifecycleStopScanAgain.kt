package com.zennono.biosignal.bridge

/** Stop scanning. */
internal suspend fun BioSignalModule.lifecycleStopScanAgain() {
    // Same single call as lifecycleStopScan; connections stay untouched.
    ble.stopScan()
}
