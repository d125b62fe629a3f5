package com.zennono.biosignal.sdk

import com.zennono.biosignal.recording.NativeRecorderRuntime
import com.zennono.biosignal.signal.KneeCalibrationProfile
import com.zennono.biosignal.signal.OrientationAngles
import com.zennono.biosignal.signal.SemgProcessor
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.io.Writer
import java.util.ArrayDeque
import java.util.Base64
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * Native side of the signal SDK. Raw packets and SDK events are journalled with the active
 * recording to `<filesDir>/native-sdk/<sessionId>.jsonl`; decoded packets are turned into
 * NativeSignal samples, one per device and one for the calibrated knee pair, and `calibration.*`
 * commands are answered with the schemaVersion 2 envelope.
 */
class NativeSdk(
    filesDir: File,
    private val nodeId: String,
    private val devices: () -> JSONArray,
    private val monoMs: () -> Long,
    private val wallMs: () -> Long,
    private val onSignal: (JSONObject) -> Unit,
    private val onEvent: (JSONObject) -> Unit,
) {
    /** A raw packet as persisted; packetId becomes the sourcePacketId of the samples derived from it. */
    data class Frame(
        val packetId: String,
        val deviceId: String,
        val characteristic: String,
        val monoMs: Long,
        val wallMs: Long,
    )

    private class Pose(val angles: OrientationAngles, val monoMs: Long, val packetId: String)

    // The shared recorder tells which recording is active; its first caller's filesDir wins.
    private val recorder = NativeRecorderRuntime.get(filesDir)
    private val directory = File(filesDir, "native-sdk")
    private var journal: Writer? = null
    private var journalSessionId: String? = null
    private var nextSequence = 0L
    private val semgWindows = HashMap<String, ArrayDeque<Int>>()
    private val poses = HashMap<String, Pose>()
    private var calibration: KneeCalibrationProfile? = null
    // Knee pair in capture order, thigh first; the relative pitch is thigh minus shank.
    private var calibrationOrder: List<String> = emptyList()
    private var timing = newTiming()

    @Synchronized
    fun recordRaw(
        deviceId: String,
        characteristic: String,
        bytes: ByteArray,
        monoMs: Long,
        wallMs: Long,
        receivedMonoNs: Long,
    ): Frame {
        nextSequence += 1
        val frame = Frame("$deviceId:$nextSequence", deviceId, characteristic, monoMs, wallMs)
        journal(
            JSONObject()
                .put("type", "raw_packet")
                .put("packetId", frame.packetId)
                .put("deviceId", deviceId)
                .put("characteristic", characteristic)
                .put("monoMs", monoMs)
                .put("wallMs", wallMs)
                .put("receivedMonoNs", receivedMonoNs)
                .put("bytesBase64", Base64.getEncoder().encodeToString(bytes)),
        )
        return frame
    }

    /**
     * Streams the device's sample and, once both calibrated knee sensors have a pose, the knee
     * sample. Returns the keys the summary gains, or null for a packet with neither sEMG nor pose.
     */
    @Synchronized
    fun deriveRecorded(frame: Frame, summary: JSONObject): JSONObject? {
        val semg = if (summary.has("semg")) summary.getInt("semg") else null
        val angles = if (summary.has("pitch")) OrientationAngles(summary.getDouble("pitch"), summary.getDouble("roll")) else null
        if (semg == null && angles == null) return null
        val derived = JSONObject()
        val sample = baseSample(frame.deviceId, frame.monoMs, frame.wallMs).put("sourcePacketId", frame.packetId)
        if (semg != null) {
            // A block packet (3A11, ADTX EMG) already carries its own features and stays out of the
            // window; a single-sample 3A01 packet gets them over the device's latest SEMG_WINDOW samples.
            if (!summary.has("rms")) {
                val window = semgWindows.getOrPut(frame.deviceId) { ArrayDeque() }
                window.addLast(semg)
                while (window.size > SEMG_WINDOW) window.removeFirst()
                val features = SemgProcessor.compute(window.toList())
                derived.put("rms", features.rms).put("mav", features.mav).put("iemg", features.iemg)
            }
            val features = if (derived.has("rms")) derived else summary
            sample.put("semg", semg)
                .put("rms", features.getDouble("rms"))
                .put("mav", features.getDouble("mav"))
                .put("iemg", features.getDouble("iemg"))
        }
        if (angles != null) {
            sample.put("pitch", angles.pitch).put("roll", angles.roll)
            poses[frame.deviceId] = Pose(angles, frame.monoMs, frame.packetId)
        }
        val profile = calibration
        if (profile != null && frame.deviceId in calibrationOrder) sample.put("calibrationId", calibrationId(profile))
        onSignal(sample.put("valid", true).put("stale", false))
        if (profile != null && angles != null && frame.deviceId in calibrationOrder) {
            kneeSample(profile, frame)?.let { knee ->
                derived.put("relativePitchDeg", knee.getDouble("relativePitchDeg"))
                    .put("angleDeg", knee.getDouble("angleDeg"))
                    .put("calibrationId", knee.getString("calibrationId"))
                onSignal(knee)
            }
        }
        return derived
    }

    private fun kneeSample(profile: KneeCalibrationProfile, frame: Frame): JSONObject? {
        val thighId = calibrationOrder[0]
        val shankId = calibrationOrder[1]
        val thigh = poses[thighId] ?: return null
        val shank = poses[shankId] ?: return null
        val relative = profile.relativePitchDelta(thighId, thigh.angles.pitch, shankId, shank.angles.pitch) ?: return null
        // The two poses must be close in time to form one knee angle.
        val stale = abs(thigh.monoMs - shank.monoMs) > JOINT_STALE_MS
        return baseSample(KNEE_ID, frame.monoMs, frame.wallMs)
            .put("sourcePacketId", frame.packetId)
            .put("sourcePacketIds", JSONArray(listOf(thigh.packetId, shank.packetId)))
            .put("deviceIds", JSONArray(calibrationOrder))
            .put("calibrationId", calibrationId(profile))
            .put("relativePitchDeg", relative)
            .put("angleDeg", abs(relative))
            .put("valid", !stale)
            .put("stale", stale)
            .put("timing", timing.add(frame.monoMs, abs(relative), !stale))
    }

    @Synchronized
    fun connection(deviceId: String, state: String, monoMs: Long, wallMs: Long) =
        event("CONNECTION", deviceId, monoMs, wallMs) { put("state", state) }

    @Synchronized
    fun disconnected(deviceId: String, reason: String) {
        semgWindows.remove(deviceId)
        poses.remove(deviceId)
        val now = monoMs()
        // A knee sensor going away ends the current timing epoch.
        if (deviceId in calibrationOrder) timing.invalidate(now)
        event("DISCONNECTED", deviceId, now, wallMs()) { put("reason", reason) }
    }

    @Synchronized
    fun packetQueueOverflow(deviceId: String, characteristic: String, droppedPackets: Long, monoMs: Long) =
        event("PACKET_QUEUE_OVERFLOW", deviceId, monoMs, wallMs()) {
            put("characteristic", characteristic).put("droppedPackets", droppedPackets)
        }

    @Synchronized
    fun packetFailed(frame: Frame, message: String) =
        event("PACKET_FAILED", frame.deviceId, frame.monoMs, frame.wallMs) {
            put("packetId", frame.packetId).put("characteristic", frame.characteristic).put("message", message)
        }

    /** Answers `{schemaVersion: 2, requestId, ok, data}` or `{..., ok: false, error}`. */
    @Synchronized
    fun command(request: JSONObject): JSONObject {
        val requestId = request.optString("requestId")
        val method = request.optString("method")
        val params = request.optJSONObject("params") ?: JSONObject()
        return runCatching {
            when (method) {
                "calibration.capture" -> capture(params)
                "calibration.invalidate" -> {
                    calibration = null
                    calibrationOrder = emptyList()
                    timing = newTiming()
                    JSONObject().put("status", "UNCALIBRATED").put("reason", params.optString("reason"))
                }
                else -> error("Unsupported native command $method")
            }
        }.fold(
            { data -> JSONObject().put("schemaVersion", 2).put("requestId", requestId).put("ok", true).put("data", data) },
            { error ->
                JSONObject().put("schemaVersion", 2).put("requestId", requestId).put("ok", false)
                    .put("error", JSONObject().put("code", "NATIVE_COMMAND").put("message", error.message))
            },
        )
    }

    /** params.sensors: `[{deviceId, bodySegment}, ...]`, two connected sensors with a current pose. */
    private fun capture(params: JSONObject): JSONObject {
        val array = params.getJSONArray("sensors")
        val sensors = (0 until array.length()).map(array::getJSONObject).sortedWith(CaptureCalibrationSegmentComparator())
        val ids = sensors.map { it.getString("deviceId") }
        val connected = devices().let { list -> (0 until list.length()).map(list::getJSONObject) }
            .filter { it.optString("state") == "READY" }
            .mapTo(HashSet()) { it.getString("deviceId") }
        val now = monoMs()
        val readings = ids.associateWith { id ->
            require(id in connected) { "$id is not connected" }
            val pose = poses[id] ?: error("Waiting for a current orientation from $id")
            require(now - pose.monoMs <= JOINT_STALE_MS) { "Orientation from $id is stale" }
            pose.angles
        }
        val profile = KneeCalibrationProfile.fromInstantaneousPose(ids, readings, wallMs())
        calibration = profile
        calibrationOrder = ids
        timing = newTiming()
        return profile.toJson().put("calibrationId", calibrationId(profile)).put("sensors", JSONArray(sensors))
    }

    private fun calibrationId(profile: KneeCalibrationProfile) = "knee-${profile.capturedAtMs}"

    private fun baseSample(deviceId: String, monoMs: Long, wallMs: Long) = JSONObject()
        .put("deviceId", deviceId)
        .put("monoMs", monoMs)
        .put("utcMs", wallMs)
        .put("sourceId", nodeId)
        .put("clockDomain", CLOCK_DOMAIN)

    private fun event(type: String, deviceId: String, monoMs: Long, wallMs: Long, fields: JSONObject.() -> JSONObject) {
        val event = JSONObject()
            .put("type", type)
            .put("deviceId", deviceId)
            .put("monoMs", monoMs)
            .put("utcMs", wallMs)
            .put("sourceId", nodeId)
            .put("clockDomain", CLOCK_DOMAIN)
            .fields()
        journal(event)
        onEvent(event)
    }

    // Rows are written only while a recording is active; a new session opens its own journal.
    private fun journal(row: JSONObject) {
        val sessionId = recorder.activeSessionId()
        if (sessionId != journalSessionId) {
            runCatching { journal?.close() }
            journal = null
            journalSessionId = sessionId
            if (sessionId != null) {
                directory.mkdirs()
                journal = OutputStreamWriter(FileOutputStream(File(directory, "$sessionId.jsonl"), true), Charsets.UTF_8)
            }
        }
        val out = journal ?: return
        out.write(row.toString())
        out.write("\n")
        out.flush()
    }

    private fun newTiming() = GameTiming(KNEE_TARGET_DEG, KNEE_REST_DEG, KNEE_TOLERANCE_DEG, JOINT_STALE_MS)

    companion object {
        const val KNEE_ID = "knee"
        private const val CLOCK_DOMAIN = "elapsedRealtime"
        private const val SEMG_WINDOW = 50
        // Same 1 s freshness the module applies to calibration orientations.
        private const val JOINT_STALE_MS = 1_000L
        private const val KNEE_TARGET_DEG = 60.0
        private const val KNEE_REST_DEG = 10.0
        private const val KNEE_TOLERANCE_DEG = 5.0
    }
}
