package com.zennono.biosignal.recording

import android.os.SystemClock
import com.zennono.biosignal.sdk.RecoverInterruptedNameComparator
import com.zennono.biosignal.sdk.RecoverInterruptedPathComparator
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.io.RandomAccessFile
import java.io.Writer
import org.json.JSONArray
import org.json.JSONObject

/**
 * Writes one recording session at a time to `<filesDir>/biosignal-recordings/<sessionId>.jsonl`:
 * a `session_start` header, one JSON row per line, and a `session_end` trailer whose status is
 * complete, incomplete, aborted or interrupted. Every row is flushed as it is written, so a write
 * failure throws to the caller and a killed process leaves a file that the next start recovers.
 * Row writers do nothing while no session is active.
 */
class NativeRecorder(filesDir: File) {
    class ActiveSession(
        val sessionId: String,
        val file: File,
        val onlyDeviceId: String? = null,
    )

    private val directory = File(filesDir, "biosignal-recordings")
    private var writer: Writer? = null
    private val incompleteReasons = LinkedHashSet<String>()

    @Volatile
    var active: ActiveSession? = null
        private set

    val isRecording: Boolean get() = active != null

    fun activeSessionId(): String? = active?.sessionId

    /**
     * Recovers sessions that a killed process left open, then opens the new session's file.
     * Throws while another session is active. With [onlyDeviceId], other sensors' device_imu rows are
     * left out.
     */
    @Synchronized
    fun start(sessionId: String, rawRateHz: Double, displayRateHz: Double, wallMs: Long, monoMs: Long, onlyDeviceId: String? = null): File {
        check(active == null) { "Recording ${active?.sessionId} is already active" }
        directory.mkdirs()
        recoverInterrupted()
        val file = File(directory, "$sessionId.jsonl")
        writer = OutputStreamWriter(FileOutputStream(file), Charsets.UTF_8)
        incompleteReasons.clear()
        active = ActiveSession(sessionId, file, onlyDeviceId)
        try {
            write(
                JSONObject().put("type", "session_start").put("schemaVersion", 1).put("sessionId", sessionId)
                    .put("rawRateHz", rawRateHz).put("displayRateHz", displayRateHz)
                    .put("startedWallMs", wallMs).put("startedMonoMs", monoMs),
            )
        } catch (error: Throwable) {
            close()
            throw error
        }
        return file
    }

    /** Ends the active session; null when none is active. */
    @Synchronized
    fun stop(monoMs: Long, wallMs: Long = System.currentTimeMillis()): File? {
        val session = active ?: return null
        try {
            write(
                trailer(if (incompleteReasons.isEmpty()) "complete" else "incomplete", monoMs, wallMs)
                    .put("reasons", JSONArray(incompleteReasons.toList())),
            )
        } finally {
            close()
        }
        return session.file
    }

    /** Ends the active session as aborted, keeping the partial file. */
    @Synchronized
    fun abort(reason: String) {
        if (active == null) return
        // The trailer is best effort: the write that failed before may fail again.
        runCatching {
            write(
                trailer("aborted", SystemClock.elapsedRealtime(), System.currentTimeMillis())
                    .put("reason", reason).put("reasons", JSONArray(incompleteReasons.toList())),
            )
        }
        close()
    }

    /** Marks the active session as incomplete; its trailer then says so. */
    @Synchronized
    fun markIncomplete(reason: String) {
        if (active == null) return
        // The same reason is written once per session.
        if (incompleteReasons.add(reason)) {
            write(JSONObject().put("type", "incomplete").put("reason", reason)
                .put("monoMs", SystemClock.elapsedRealtime()))
        }
    }

    /** The session's file and whether it ended complete; null for an unknown session. */
    @Synchronized
    fun export(sessionId: String): Pair<File, Boolean>? {
        val file = File(directory, "$sessionId.jsonl")
        if (!file.isFile || readHeader(file) == null) return null
        if (active?.sessionId == sessionId) return file to false
        return file to (readTrailer(file)?.optString("status") == "complete")
    }

    fun recordConnectionEvent(
        deviceId: String,
        event: String,
        monotonicMs: Long,
        wallClockMs: Long = System.currentTimeMillis(),
        detail: String? = null,
    ) = row("connection_event", monotonicMs, wallClockMs) {
        put("deviceId", deviceId).put("event", event).put("detail", detail)
    }

    fun recordPhoneImu(sourceType: String, json: String, monotonicMs: Long, wallClockMs: Long) =
        row("phone_imu", monotonicMs, wallClockMs) { put("sourceType", sourceType).put("data", JSONObject(json)) }

    fun recordJoyconImu(
        deviceId: String,
        packetId: Int,
        accelerationRaw: List<Int>,
        angularVelocityRaw: List<Int>,
        monotonicMs: Long,
        wallClockMs: Long,
        orientationJson: String,
    ) = row("joycon_imu", monotonicMs, wallClockMs) {
        put("deviceId", deviceId).put("packetId", packetId)
            .put("accelerationRaw", JSONArray(accelerationRaw)).put("angularVelocityRaw", JSONArray(angularVelocityRaw))
            .put("orientation", JSONObject(orientationJson))
    }

    fun recordDeviceImu(
        deviceId: String,
        source: String,
        deviceTimestamp: Long,
        accelerationMps2: List<Double>,
        angularVelocityDps: List<Double>,
        monotonicMs: Long,
        wallClockMs: Long,
        accSampleFormat: String,
        accelerationRaw: List<Int>,
        angularVelocityRaw: List<Int>,
        quality: String? = null,
        calibrationState: String? = null,
        semgValue: Int? = null,
        receivedMonoNs: Long? = null,
        unwrappedDeviceTimeMs: Long? = null,
        sampleMonotonicNs: Long? = null,
        timeAlignmentJson: String? = null,
    ) = row("device_imu", monotonicMs, wallClockMs, deviceId) {
        put("deviceId", deviceId).put("source", source).put("deviceTimestamp", deviceTimestamp)
            .put("accelerationMps2", JSONArray(accelerationMps2)).put("angularVelocityDps", JSONArray(angularVelocityDps))
            .put("accSampleFormat", accSampleFormat)
            .put("accelerationRaw", JSONArray(accelerationRaw)).put("angularVelocityRaw", JSONArray(angularVelocityRaw))
            .put("quality", quality?.let(::JSONObject)).put("calibrationState", calibrationState)
            .put("semgValue", semgValue).put("receivedMonoNs", receivedMonoNs)
            .put("unwrappedDeviceTimeMs", unwrappedDeviceTimeMs).put("sampleMonotonicNs", sampleMonotonicNs)
            .put("timeAlignment", timeAlignmentJson?.let(::JSONObject))
    }

    fun recordGripEvent(deviceId: String, payloadJson: String, monotonicMs: Long, wallClockMs: Long) =
        row("grip_event", monotonicMs, wallClockMs) { put("deviceId", deviceId).put("payload", JSONObject(payloadJson)) }

    fun recordRotationStroke(source: String, deviceId: String, strokeJson: String, monotonicMs: Long, receivedAtMs: Long) =
        row("rotation_stroke", monotonicMs, receivedAtMs) {
            put("source", source).put("deviceId", deviceId).put("stroke", JSONObject(strokeJson))
        }

    fun recordMotionGesture(
        source: String,
        deviceId: String,
        direction: String,
        accepted: Boolean,
        confidence: Double,
        beganAtMonoMs: Long,
        endedAtMonoMs: Long,
        durationMs: Long,
        peakSpeedMps: Double,
        peakAccelerationMps2: Double,
        dominantAxisRatio: Double,
        endReason: String,
        monotonicMs: Long,
        receivedAtMs: Long,
    ) = row("motion_gesture", monotonicMs, receivedAtMs) {
        put("source", source).put("deviceId", deviceId).put("direction", direction).put("accepted", accepted)
            .put("confidence", confidence).put("beganAtMonoMs", beganAtMonoMs).put("endedAtMonoMs", endedAtMonoMs)
            .put("durationMs", durationMs).put("peakSpeedMps", peakSpeedMps)
            .put("peakAccelerationMps2", peakAccelerationMps2).put("dominantAxisRatio", dominantAxisRatio)
            .put("endReason", endReason)
    }

    fun recordMuscleEvent(deviceId: String, event: String, signal: Double, slope: Double, threshold: Double?, monotonicMs: Long) =
        row("muscle_event", monotonicMs, System.currentTimeMillis()) {
            put("deviceId", deviceId).put("event", event).put("signal", signal).put("slope", slope)
                .put("threshold", threshold)
        }

    @Synchronized
    private fun row(type: String, monoMs: Long, wallMs: Long, sensorId: String? = null, fields: JSONObject.() -> JSONObject) {
        val session = active ?: return
        if (sensorId != null && session.onlyDeviceId != null && sensorId != session.onlyDeviceId) return
        write(JSONObject().put("type", type).put("monoMs", monoMs).put("wallMs", wallMs).fields())
    }

    private fun write(row: JSONObject) {
        val out = writer ?: return
        out.write(row.toString())
        out.write("\n")
        out.flush()
    }

    private fun close() {
        runCatching { writer?.close() }
        writer = null
        active = null
    }

    private fun trailer(status: String, monoMs: Long?, wallMs: Long) =
        JSONObject().put("type", "session_end").put("status", status).put("stoppedMonoMs", monoMs).put("stoppedWallMs", wallMs)

    /** Session files without a trailer were left by a process that ended while recording. */
    private fun recoverInterrupted() {
        val files = directory.listFiles { file -> file.isFile && file.name.endsWith(".jsonl") }.orEmpty()
        files.sortedWith(RecoverInterruptedNameComparator().then(RecoverInterruptedPathComparator()))
            .filter { readHeader(it) != null && readTrailer(it) == null }
            .forEach { file ->
                // A row cut off mid-line is ended first so that the trailer stays on its own line.
                val text = if (!tail(file).endsWith("\n")) "\n" else ""
                file.appendText(
                    text + trailer("interrupted", null, file.lastModified()).put("reason", "process_ended").toString() + "\n",
                )
            }
    }

    private fun readHeader(file: File): JSONObject? =
        runCatching { JSONObject(file.bufferedReader().use { it.readLine() }) }.getOrNull()
            ?.takeIf { it.optString("type") == "session_start" }

    private fun readTrailer(file: File): JSONObject? =
        runCatching { JSONObject(tail(file).lines().last(String::isNotBlank)) }.getOrNull()
            ?.takeIf { it.optString("type") == "session_end" }

    /** The last 64 KiB of a file, which holds its trailer line. */
    private fun tail(file: File): String = RandomAccessFile(file, "r").use { input ->
        val start = maxOf(0L, input.length() - 65_536L)
        ByteArray((input.length() - start).toInt()).also { input.seek(start); input.readFully(it) }
            .toString(Charsets.UTF_8)
    }
}
