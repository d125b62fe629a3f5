package com.zennono.nativeapp

import java.io.File

/**
 * Suspending adapter; returns the service's File result, null included, unchanged.
 */
internal class OnCreateStopRecordingSession(
    private val worker: SensorConnectionService,
) : suspend (Long) -> File? {
    override suspend fun invoke(value: Long): File? {
        return worker.stopRecordingSession(value)
    }
}
