/*
 * Checks a recording request, starts the BLE recording, prepares the reference capture and answers
 * the promise with JSON describing the file. All checks run before ble.startRecording, so a
 * rejected request starts nothing. A failure after the file opens is rolled back in the catch
 * block. Any thrown error, including a failed require, reaches the promise as RECORDING_START.
 */
package com.zennono.biosignal.bridge

import android.os.SystemClock
import com.facebook.react.bridge.Promise
import java.util.Locale
import org.json.JSONObject

/** Start a recording with the given reference source (none, phone or joycon). */
internal suspend fun BioSignalModule.startRecordingWithSourceAndResolve(
    referenceSource: String,
    onlyDeviceId: String?,
    sessionId: String,
    promise: Promise,
) {
    runCatching {
        // Normalised first, so " Phone " becomes "phone" and passes the check below.
        val source = referenceSource.trim().lowercase(Locale.ROOT)
        require(source in setOf("none", "phone", "joycon")) {
            "Recording reference must be none, phone or joycon"
        }
        // Only READY sensors using LEGACY_IHPSS or ADTX_ITRI count, so a READY Joy-Con alone does
        // not satisfy this check.
        val connectedSensors = ble.snapshot().filter {
            it.state == com.zennono.biosignal.ble.BleConnectionState.READY &&
                it.protocol in setOf(
                    com.zennono.biosignal.ble.BleProtocol.LEGACY_IHPSS,
                    com.zennono.biosignal.ble.BleProtocol.ADTX_ITRI,
                )
        }
        require(connectedSensors.isNotEmpty()) { "Connect an IHPSS sensor before recording" }
        // With no onlyDeviceId this check is skipped; otherwise that device must be among
        // connectedSensors.
        if (onlyDeviceId != null) {
            require(connectedSensors.any { it.deviceId == onlyDeviceId }) {
                "The selected IHPSS sensor is no longer connected"
            }
        }
        if (source == "joycon") {
            val hasConnectedJoyCon = ble.snapshot().any {
                it.state == com.zennono.biosignal.ble.BleConnectionState.READY &&
                    it.protocol == com.zennono.biosignal.ble.BleProtocol.JOYCON2
            }
            require(hasConnectedJoyCon) { "Connect a Joy-Con 2 before recording with Joy-Con" }
        }

        val file = ble.startRecording(
            sessionId,
            SystemClock.elapsedRealtime(),
            System.currentTimeMillis(),
            onlyDeviceId,
        )
        // Set only after startRecording succeeds; the catch block clears it again if later setup
        // fails.
        recordingReferenceSource = source
        startSensorConnectionService("com.zennono.nativeapp.RECORDING_STARTED", sessionId)
        motionComparison.reset()
        try {
            recorder.recordConnectionEvent(
                source,
                "REFERENCE_SOURCE_SELECTED",
                SystemClock.elapsedRealtime(),
                detail = source,
            )
            wornCalibrationByDevice.forEach { (deviceId, calibration) ->
                recorder.recordConnectionEvent(
                    deviceId,
                    "WORN_CALIBRATION_SNAPSHOT",
                    SystemClock.elapsedRealtime(),
                    detail = calibration,
                )
            }
            // Clears the previous phone readings and their timestamps, so values from before this
            // session are not carried into it.
            latestPhoneAcceleration = null
            latestPhoneAccelerationNs = null
            latestPhoneGyroscope = null
            latestPhoneGyroscopeNs = null
            latestPhoneOrientation = null
            latestPhoneOrientationNs = null
            // With source "none" no phone IMU capture starts, though the resets above still run.
            if (source != "none") startPhoneImuCapture()
        } catch (throwable: Throwable) {
            // Undoes the start: clears the source, aborts the recorder and signals
            // RECORDING_STOPPED, then rethrows to runCatching.
            recordingReferenceSource = null
            recorder.abort("recording_start_initialization_failed")
            startSensorConnectionService("com.zennono.nativeapp.RECORDING_STOPPED")
            throw throwable
        }

        val snapshot = JSONObject()
            .put("recording", true)
            .put("sessionId", sessionId)
            .toString()
        emit("ConnectionState", snapshot)
        promise.resolve(
            JSONObject()
                .put("sessionId", sessionId)
                .put("path", file.absolutePath)
                .put("schemaVersion", 1)
                .put("referenceSource", source)
                .toString(),
        )
    }.onFailure { throwable ->
        promise.reject("RECORDING_START", throwable)
    }
}
