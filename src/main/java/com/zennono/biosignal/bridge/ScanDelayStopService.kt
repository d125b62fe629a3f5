package com.zennono.biosignal.bridge

import kotlinx.coroutines.delay

/** Wait briefly, then stop the connection service if nothing is active. */
internal suspend fun BioSignalModule.scanDelayStopService() {
    // Pauses 100 ms, then stops the service only if idle.
    delay(100)
    stopSensorConnectionServiceIfIdle()
}
