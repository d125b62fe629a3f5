package com.zennono.nativeapp

import java.io.File

/**
 * Suspending adapter; a null File from startRecordingSession is passed back unchanged.
 */
internal class OnCreateStartRecordingSession(
    private val worker: SensorConnectionService,
) : suspend (String, Long, Long, String?) -> File? {
    override suspend fun invoke(
        firstText: String,
        firstValue: Long,
        secondValue: Long,
        secondText: String?,
    ): File? {
        return worker.startRecordingSession(firstText, firstValue, secondValue, secondText)
    }
}
