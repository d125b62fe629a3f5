package com.zennono.nativeapp

import java.io.File

/**
 * Suspending adapter; returns the service's File result, null included, unchanged.
 */
internal class StopRecordingSessionCallback(
    private val service: SensorConnectionService,
) : suspend (Long) -> File? {
    override suspend fun invoke(stopMonoMs: Long): File? {
        return service.stopRecordingSession(stopMonoMs)
    }
}
