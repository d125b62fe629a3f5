package com.zennono.nativeapp

import java.io.File

/**
 * Suspending adapter; a null File from startRecordingSession is passed back unchanged.
 */
internal class StartRecordingSessionCallback(
    private val service: SensorConnectionService,
) : suspend (String, Long, Long, String?) -> File? {
    override suspend fun invoke(
        sessionId: String,
        startMonoMs: Long,
        startWallMs: Long,
        onlyDeviceId: String?,
    ): File? {
        return service.startRecordingSession(sessionId, startMonoMs, startWallMs, onlyDeviceId)
    }
}
