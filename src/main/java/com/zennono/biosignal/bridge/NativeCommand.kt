/*
 * Dispatches one JSON command from the JavaScript side to native handlers and settles the React
 * Native promise with a JSON string; the code never rejects the promise. runNativeCommand parses
 * the request and reads requestId early, so even a failure reply can echo it. It then switches on
 * the method string, and each branch reads params, changes state held on BioSignalModule m
 * (fitness counter, grip detectors, motion sources, calibrations, bindings) and resolves with the
 * okReply envelope or a hand-built copy of it. Fitness counter work goes through
 * m.fitnessLane.call. Unlisted methods fall through to m.sdk.command, and any Throwable from
 * require, error or a JSON getter becomes an ok=false reply with code NATIVE_COMMAND.
 */
package com.zennono.biosignal.bridge

import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.view.WindowInsets
import com.zennono.biosignal.ble.BindingRepository
import com.zennono.biosignal.ble.BleProtocol
import com.zennono.biosignal.recording.RecordingDownloadsExporter
import com.zennono.biosignal.recording.VideoTimingManifest
import com.zennono.biosignal.signal.GripDetector
import com.zennono.biosignal.signal.GripSetup
import com.zennono.biosignal.signal.IhpssPoseCalibration
import com.zennono.biosignal.signal.fitness.FitnessSessionLog
import com.zennono.biosignal.signal.fitness.OnlineFitnessCounter
import com.zennono.biosignal.signal.motion.MotionComparisonTracker
import com.zennono.biosignal.signal.motion.Quat
import com.zennono.biosignal.signal.motion.Vec3
import com.facebook.react.bridge.Promise
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.Locale
import kotlin.io.copyTo
import kotlin.math.PI
import kotlin.math.cos
import kotlin.text.Regex

// Success envelope shared by the command replies.
private fun okReply(requestId: String, data: Any): String = JSONObject()
    .put("schemaVersion", 2)
    .put("requestId", requestId)
    .put("ok", true)
    .put("data", data)
    .toString()

/**
 * Flattens one source's burst statistics into JSON. directionCounts is keyed by enum constants, so
 * mapKeys swaps each key for its name to give the string-keyed map that JSONObject takes.
 */
private fun MotionComparisonTracker.SourceSummary.toJson(): JSONObject = JSONObject()
    .put("source", source)
    .put("totalBursts", totalBursts)
    .put("acceptedCount", acceptedCount)
    .put("rejectedOrAmbiguousCount", rejectedOrAmbiguousCount)
    .put("ambiguousRate", ambiguousRate)
    .put("meanConfidence", meanConfidence)
    .put("meanDurationMs", meanDurationMs)
    .put("directionCounts", JSONObject(directionCounts.mapKeys { it.key.name }))

// Reads a private counter field by name for debug output.
private fun OnlineFitnessCounter.extractValue(name: String): Any? {
    // Looks the field up by name on the counter's runtime class. getDeclaredField throws
    // NoSuchFieldException when no field of that name is declared there, and the caller's try
    // turns that into an error reply.
    val field = javaClass.getDeclaredField(name)
    // Lifts the access check so get can read a private field; primitive fields come back boxed,
    // for example a double field arrives as a java.lang.Double.
    field.isAccessible = true
    return field.get(this)
}

/**
 * requestJson must be the text of a JSON object with a method string. Each branch resolves the
 * promise itself, and the catch at the end resolves it for any thrown error.
 */
internal fun CoroutineScope.runNativeCommand(requestJson: String, m: BioSignalModule, promise: Promise) {
        // Starts empty so a request that fails before requestId is read, such as oversize or
        // unparsable text, still gets an error reply, with an empty requestId.
        var requestId = ""
        try {
            // The limit counts encoded bytes, not characters. 262,144 bytes is 256 KiB, so 100,000
            // three-byte UTF-8 characters (300,000 bytes) are refused even though the string
            // length is only 100,000.
            require(requestJson.toByteArray(Charsets.UTF_8).size <= 262_144) { "Native command too large" }
            // JSONObject throws on malformed text or on a top level that is not an object, and the
            // catch turns that into an error reply.
            val request = JSONObject(requestJson)
            // optString yields an empty string when requestId is missing, so every reply still
            // carries the field.
            requestId = request.optString("requestId")
            // A missing method reads as an empty string, which matches no literal branch and so
            // goes to the sdk fallback.
            when (request.optString("method")) {
                "clock.monotonic" -> promise.resolve(okReply(requestId, JSONObject().put("monoMs", SystemClock.elapsedRealtime())))
                "pose.monitor.start" -> {
                    // The reply reports active=true as requested; it does not read the state back
                    // from the monitor.
                    m.startPhonePoseMonitor()
                    promise.resolve(okReply(requestId, JSONObject().put("active", true)))
                }
                "pose.monitor.stop" -> {
                    m.stopPhonePoseMonitor()
                    promise.resolve(okReply(requestId, JSONObject().put("active", false)))
                }
                "fitness.start" -> {
                    // Missing params count as an empty object, so the sessionId check below raises
                    // its own message instead of a JSON exception.
                    val params = request.optJSONObject("params") ?: JSONObject()
                    val sessionId = params.optString("sessionId").trim()
                    require(sessionId.isNotEmpty()) { "sessionId is required" }
                    // Insertion-ordered map from deviceId to placement label. Stored bindings fill
                    // it first, so placements given in the request replace them for the same id.
                    val placements = linkedMapOf<String, String>()
                    // bodyLocation takes precedence over customName, and null or blank labels are
                    // skipped, so a binding with neither label adds no entry.
                    m.bindings.load().forEach { binding -> (binding.bodyLocation ?: binding.customName)?.takeIf(String::isNotBlank)?.let { placements[binding.deviceId] = it } }
                    // Values are read with optString, so a request can replace a stored label with
                    // any string, including an empty one.
                    params.optJSONObject("placements")?.let { json -> json.keys().forEach { id -> placements[id] = json.optString(id) } }
                    // Defaults to dual_emg when absent; any value other than the three listed
                    // fails the next require.
                    val mode = params.optString("mode", "dual_emg")
                    require(mode in listOf("single", "dual", "dual_emg")) { "Invalid fitness mode" }
                    // Out-of-range values are clamped, not rejected: 2,000 becomes 4,000, 60,000
                    // becomes 30,000, and an absent value gives 6,000.
                    val calibration = params.optLong("calibrationMs", 6_000L).coerceIn(4_000L, 30_000L)
                    // getString throws on an entry it cannot read as a string, which fails the
                    // whole request; an absent array gives an empty list.
                    val preferredRoles = params.optJSONArray("preferredRoles")?.let { arr -> (0 until arr.length()).map { arr.getString(it) } }.orEmpty()
                    // Stopping the old counter, closing its log, creating the new counter and
                    // resetting lane statistics all happen in one fitnessLane.call block, and the
                    // snapshot it returns comes from the new counter.
                    val state = m.fitnessLane.call {
                        // A running counter is stopped first, and the final events it returns are
                        // published before it is dropped.
                        m.liveCounter?.stop(SystemClock.elapsedRealtime())?.forEach(m::publishFitnessEvent)
                        // The old session's log is closed with reason replaced before the new
                        // session's log is opened.
                        m.closeCounterLog("replaced")
                        val next = OnlineFitnessCounter(
                            m.hub.nodeId, sessionId, placements,
                            OnlineFitnessCounter.Config(mode = mode, calibrationMs = calibration, preferredRoles = preferredRoles),
                        )
                        // If the log cannot be opened, the failure is logged and liveCounterLog
                        // stays null, but the counter still starts.
                        m.liveCounterLog = runCatching {
                            FitnessSessionLog(m.context.filesDir, sessionId, JSONObject().put("sourceId", m.hub.nodeId).put("placements", JSONObject(placements)).put("mode", mode).put("calibrationMs", calibration).put("preferredRoles", JSONArray(preferredRoles)).put("startedMonoMs", SystemClock.elapsedRealtime()))
                        }.onFailure { Log.w("ZennoNoBle", "FITNESS_LOG_OPEN_FAILED", it) }.getOrNull()
                        // Assigned only after the log is set up, so the counter becomes live with
                        // its log already in place.
                        m.liveCounter = next
                        // Lane statistics restart for each session; fitness.stop later logs
                        // maxPendingTasks and droppedTasks from this point.
                        m.fitnessLane.resetStats()
                        next.snapshot()
                    }
                    // The snapshot map is wrapped so that its keys become the fields of the reply
                    // data.
                    promise.resolve(okReply(requestId, JSONObject(state)))
                }
                "fitness.tick" -> {
                    val state = m.fitnessLane.call {
                        // Each tick advances the counter to the current monotonic time and
                        // publishes any events it returns.
                        m.liveCounter?.tick(SystemClock.elapsedRealtime())?.forEach(m::publishFitnessEvent)
                        // With no live counter, the reply is only active=false.
                        m.liveCounter?.snapshot() ?: mapOf("active" to false)
                    }
                    promise.resolve(okReply(requestId, JSONObject(state)))
                }
                "fitness.stop" -> {
                    // The counter is detached from the module before stop runs, so m.liveCounter
                    // is already null once the final events are produced.
                    val events = m.fitnessLane.call {
                        val counter = m.liveCounter
                        m.liveCounter = null
                        (counter?.stop(SystemClock.elapsedRealtime()) ?: emptyList()).also { list ->
                            list.forEach(m::publishFitnessEvent)
                            // The log is closed after the final events have been published,
                            // whether or not a counter existed.
                            m.closeCounterLog("stopped")
                            // The lane statistics line is logged only when a counter was actually
                            // stopped.
                            counter?.let { Log.i("ZennoNoBle", "FITNESS_LANE_STATS session=${it.sessionId} maxPending=${m.fitnessLane.maxPendingTasks} dropped=${m.fitnessLane.droppedTasks}") }
                        }
                    }
                    val eventArray = JSONArray()
                    // Each event is flattened into its data map plus type and monoMs; those two
                    // keys overwrite any data keys with the same names.
                    events.forEach { event -> eventArray.put(JSONObject(event.data).put("type", event.type).put("monoMs", event.monoMs)) }
                    // Status is reported as inactive whether or not a counter was running.
                    promise.resolve(okReply(requestId, JSONObject().put("events", eventArray).put("status", JSONObject().put("active", false))))
                }
                "fitness.status" -> {
                    // A read-only snapshot taken in the lane; with no counter it gives
                    // active=false.
                    val state = m.fitnessLane.call { m.liveCounter?.snapshot() ?: mapOf("active" to false) }
                    promise.resolve(okReply(requestId, JSONObject(state)))
                }
                "fitness.debug" -> {
                    // FLAG_DEBUGGABLE is set only on debuggable builds, so other builds get an
                    // error reply reading Debug build only.
                    require((m.context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) { "Debug build only" }
                    val diagnostics = m.fitnessLane.call {
                        // With no live counter, the labeled return leaves the lane block early
                        // with active=false.
                        val counter = m.liveCounter ?: return@call JSONObject().put("active", false)
                        // Holds the counter's monitor while the fields are read, so these reads
                        // cannot interleave with other code that locks the same counter.
                        synchronized(counter) {
                            // If the field holds null or something other than a Model, as? yields
                            // null and no model entry is written below.
                            val selected = counter.extractValue("selected") as? OnlineFitnessCounter.Model
                            JSONObject(counter.snapshot()).apply {
                                // These names must match declared fields of the counter exactly; a
                                // missing one throws and fails the whole request.
                                listOf("lockedAt", "farSign", "threshold", "dir", "ext", "prevTurnSign", "lastY", "lastLiveMs", "lastRepMs").forEach { field ->
                                    val value = counter.extractValue(field)
                                    // JSON cannot encode NaN or infinity, so non-finite Doubles
                                    // become JSON null, as do null values; a threshold of NaN is
                                    // sent as null.
                                    put(field, if (value is Double && !value.isFinite()) JSONObject.NULL else value ?: JSONObject.NULL)
                                }
                                if (selected != null) put("model", JSONObject().put("devices", JSONArray(selected.devices)).put("axis", JSONArray(selected.axis.toList())).put("neutral", JSONArray(selected.neutral.toList())).put("sign", selected.sign).put("relative", selected.relative))
                                // Only the most recent 250 events are included, which keeps the
                                // reply bounded however long the session runs.
                                put("events", JSONArray(counter.events().takeLast(250).map { event -> JSONObject(event.data).put("type", event.type).put("monoMs", event.monoMs) }))
                                // Lane counters are read inside the same lane block as the counter
                                // fields.
                                put("lanePendingTasks", m.fitnessLane.pendingTasks)
                                put("laneMaxPendingTasks", m.fitnessLane.maxPendingTasks)
                                put("laneDroppedTasks", m.fitnessLane.droppedTasks)
                            }
                        }
                    }
                    promise.resolve(okReply(requestId, diagnostics))
                }
                "recording.mark" -> {
                    // params is required here; state must be present, and deviceId defaults to
                    // app.
                    val payload = request.getJSONObject("params")
                    // The same timestamp is recorded and returned, so the caller can line its own
                    // timeline up with the recording.
                    val markedMonoMs = SystemClock.elapsedRealtime()
                    m.recorder.recordConnectionEvent(payload.optString("deviceId", "app"), payload.getString("state"), markedMonoMs, detail = payload.optJSONObject("detail")?.toString())
                    promise.resolve(okReply(requestId, JSONObject().put("monoMs", markedMonoMs)))
                }
                "recording.export.downloads" -> promise.resolve(okReply(requestId, RecordingDownloadsExporter.exportAll(m.context, File(m.context.filesDir, "biosignal-recordings"), m.recorder.activeSessionId(), m.sessionMetadata.list(includeDeleted = true))))
                "session.meta.upsert" -> promise.resolve(okReply(requestId, m.sessionMetadata.upsert(request.optJSONObject("params") ?: JSONObject())))
                "session.meta.list" -> promise.resolve(okReply(requestId, JSONObject().put("rows", m.sessionMetadata.list(includeDeleted = (request.optJSONObject("params") ?: JSONObject()).optBoolean("includeDeleted", false)))))
                "session.meta.delete" -> promise.resolve(okReply(requestId, JSONObject().put("deleted", m.sessionMetadata.delete((request.optJSONObject("params") ?: JSONObject()).getString("record_id")))))
                "session.video.attach" -> {
                    val params = request.getJSONObject("params")
                    val recordId = params.getString("record_id")
                    // record_id becomes part of file names, so it is limited to 1 to 80 letters,
                    // digits, underscores or hyphens; a value such as ../x fails here.
                    require(recordId.matches(Regex("[A-Za-z0-9_-]{1,80}"))) { "Invalid record_id" }
                    val source = File(params.getString("sourcePath").removePrefix("file://"))
                    require(source.isFile) { "Video file not found" }
                    // The video is stored in biosignal-recordings as <record_id>.mp4, replacing
                    // any earlier video for that record.
                    val target = File(File(m.context.filesDir, "biosignal-recordings"), "$recordId.mp4")
                    // The source is deleted only after copyTo returns; if copyTo throws, the
                    // delete never runs.
                    source.copyTo(target, overwrite = true); source.delete()
                    // Metadata starts as a copy of params, so removing the path keys leaves params
                    // intact for the timingPath read below.
                    val metadata = JSONObject(params.toString()).put("video_file", target.name).apply {
                        remove("sourcePath"); remove("timingPath")
                    }
                    // An empty value or the literal text null both mean no timing file is given.
                    val timingPath = params.optString("timingPath").takeIf(String::isNotEmpty)?.takeUnless { it == "null" }
                    // Timing import is best effort. Any failure inside marks the metadata
                    // request_only and emits NativeError, but the video attach still completes.
                    if (timingPath != null) runCatching {
                        // This shadows the video source; inside this block it names the timing
                        // file.
                        val source = File(timingPath)
                        // The manifest is parsed before it is copied, so a file that fails to
                        // parse is never copied.
                        val timing = VideoTimingManifest.read(source, "android.elapsedRealtimeNanos")
                        val timingTarget = File(target.parentFile, "$recordId.video-timing.jsonl")
                        source.copyTo(timingTarget, overwrite = true)
                        // The requested start and stop times are saved under *_requested_* keys
                        // before the merge, so they survive if the timing keys reuse the original
                        // names.
                        metadata.put("video_start_requested_mono_ms", metadata.opt("video_started_mono_ms"))
                        metadata.put("video_stop_requested_mono_ms", metadata.opt("video_stopped_mono_ms"))
                        // Every timing key overwrites any metadata key with the same name.
                        timing.keys().forEach { key -> metadata.put(key, timing.get(key)) }
                        metadata.put("video_timing_file", timingTarget.name)
                        // The connection event carries the full merged metadata as its detail.
                        m.recorder.recordConnectionEvent("camera", "VIDEO_FRAME_TIMING", SystemClock.elapsedRealtime(), detail = metadata.toString())
                        // The timing source is deleted only after the copy and the event record
                        // have succeeded.
                        source.delete()
                    }.onFailure { err ->
                        metadata.put("video_timing_quality", "request_only")
                        m.emit("NativeError", JSONObject().put("message", err.message).toString())
                    }
                    // The row is upserted whether or not the timing import worked.
                    val row = m.sessionMetadata.upsert(metadata)
                    // The reply carries the stored path, its size in bytes and the upserted row.
                    promise.resolve(JSONObject().put("schemaVersion", 2).put("requestId", requestId).put("ok", true).put("data", JSONObject().put("path", target.absolutePath).put("bytes", target.length()).put("row", row)).toString())
                }
                "game.debug.state" -> {
                    // Game state is logged only on debuggable builds; other builds still get an
                    // empty success reply.
                    if ((m.context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
                        Log.d("ZennoNoGame", request.getJSONObject("params").toString())
                    promise.resolve(okReply(requestId, JSONObject()))
                }
                "fitness.prepare.reset", "fitness.prepare.status", "fitness.prepare.capture" -> {
                    val params = request.optJSONObject("params") ?: JSONObject()
                    // Ids are deduplicated and sorted, so the sensors array has a stable order. A
                    // missing array gives an empty range, so arr!! is never reached.
                    val ids = params.optJSONArray("deviceIds").let { arr -> (0 until (arr?.length() ?: 0)).map { arr!!.getString(it) } }.distinct().sorted()
                    val now = SystemClock.elapsedRealtime()
                    val method = request.optString("method")
                    // For each id, reset clears the gyro bias, the motion-source state and the
                    // latest sample before resetting preparation, so freshness and readiness are
                    // then judged on new data.
                    if (method == "fitness.prepare.reset") { ids.forEach { id -> m.ihpssGyroBiasByDevice.remove(id); m.ihpssMotionSources[id]?.reset(); m.latestMotionSamples.remove(id) }; m.fitnessPreparation.reset(ids, now) }
                    val sensors = ids.map { id ->
                        val sample = m.latestMotionSamples[id]
                        // Fresh means the sample time in ms lies between 500 ms ahead of now and
                        // 1,500 ms behind it. For example, now = 10,000 and a sample at
                        // 9,000,000,000 ns (9,000 ms) gives 1,000, which is fresh.
                        val fresh = sample != null && now - sample.sampleMonotonicNs / 1_000_000 in -500L..1_500L
                        JSONObject().put("deviceId", id).put("ready", m.fitnessPreparation.isReady(id)).put("fresh", fresh).put("gyroBiasReady", sample?.gyroBiasReady ?: false).put("stillnessMs", sample?.stillnessDurationMs ?: 0L)
                    }
                    // prepared needs at least one id and all of them ready; freshness and gyro
                    // bias are reported but not required.
                    val prepared = ids.isNotEmpty() && sensors.all { it.getBoolean("ready") }
                    // Only the capture method fails when not prepared; status just reports the
                    // state.
                    if (method == "fitness.prepare.capture") require(prepared) { "等待感測器完成一次零偏校準" }
                    // canCapture uses the same test as prepared, so the two values always agree.
                    promise.resolve(okReply(requestId, JSONObject().put("prepared", prepared).put("canCapture", ids.isNotEmpty() && sensors.all { it.getBoolean("ready") }).put("sensors", JSONArray(sensors))))
                }
                "grip.rest.calibrate" -> {
                    val params = request.getJSONObject("params"); val id = params.getString("deviceId")
                    // With no detector for the device, error throws and the reply asks to wait for
                    // live sEMG; baseline and noise must both be numbers.
                    m.gripByDevice[id]?.calibrateRelaxed(params.getDouble("baseline"), params.getDouble("noise")) ?: error("Waiting for live sEMG")
                    // The raw params are stored as the event detail.
                    m.recorder.recordConnectionEvent(id, "GRIP_REST_CALIBRATED", SystemClock.elapsedRealtime(), detail = params.toString())
                    promise.resolve(okReply(requestId, JSONObject().put("deviceId", id)))
                }
                "grip.confirm" -> {
                    val id = request.getJSONObject("params").getString("deviceId")
                    // baseline and noise are optional; absent keys pass null to
                    // confirmGripCalibration.
                    val params = request.getJSONObject("params")
                    // A null result from confirmGripCalibration is reported the same way as a
                    // missing detector, since ?: catches both.
                    val envelope = m.gripByDevice[id]?.confirmGripCalibration(
                        if (params.has("baseline")) params.getDouble("baseline") else null,
                        if (params.has("noise")) params.getDouble("noise") else null,
                    ) ?: error("Waiting for sEMG")
                    promise.resolve(okReply(requestId, JSONObject().put("envelope", envelope)))
                }
                "motion.device.recenter" -> {
                    val params = request.getJSONObject("params")
                    val id = params.getString("deviceId")
                    val mode = params.optString("mode", "traditional")
                    // Only traditional and worn are accepted, and traditional is the default.
                    require(mode == "traditional" || mode == "worn") { "Unknown pose calibration mode" }
                    val worn = mode == "worn"
                    val sample = m.latestMotionSamples[id] ?: error("Waiting for device motion data")
                    // The same freshness window as preparation: from 500 ms ahead of now to 1,500
                    // ms behind it.
                    val age = SystemClock.elapsedRealtime() - sample.sampleMonotonicNs / 1_000_000
                    require(age in -500L..1_500L) { "Waiting for fresh device motion data" }
                    // Needs at least 1,000 ms of stillness over at least 5 samples; both
                    // conditions must hold.
                    require(sample.stillnessDurationMs >= 1_000L && sample.stillnessSampleCount >= 5) { "Keep still for 1 second, then calibrate again" }
                    val captured = Quat.fromXyzw(sample.quaternionXyzw)
                    // Worn mode tolerates up to 70 degrees of tilt, traditional mode only 15.
                    val flatLimitDegrees = if (worn) 70.0 else 15.0
                    val tiltLimitRadians = PI * flatLimitDegrees / 180.0
                    val buttonUp = captured.rotate(Vec3.UP).z
                    // The z of the rotated up vector must be at least cos(limit). For 15 degrees
                    // that is about 0.966, so a z of 0.94 is refused. The 1e-9 absorbs rounding
                    // exactly at the limit.
                    require(buttonUp + 1.0e-9 >= cos(tiltLimitRadians)) {
                        "Keep the device button side up, within $flatLimitDegrees degrees of flat"
                    }
                    // Checked after tilt, so a device that is both tilted and still warming up
                    // gets the tilt message.
                    require(sample.gyroBiasReady) { "Keep still while the gyroscope warms up" }
                    val updateGrip = params.optBoolean("captureGripSetup", false)
                    val currentGrip = m.lastGripUpdates[id]
                    var capturedGripPeak: Double? = null
                    if (updateGrip) {
                        // Grip capture needs a current grip update that is marked ready.
                        if (currentGrip == null || !currentGrip.ready) {
                            throw IllegalArgumentException("Waiting for live sEMG data; keep your fist and calibrate again")
                        }
                        // Takes the detector's gripCapturePeak result, or the latest update's
                        // envelope when there is no detector or it returns null.
                        val peak = m.gripByDevice[id]?.gripCapturePeak(1_200L) ?: currentGrip.envelope
                        // The peak must reach the update's lowThreshold; for example, a peak of
                        // 0.3 against a threshold of 0.4 fails.
                        require(peak >= currentGrip.lowThreshold) {
                            "Make a fist and hold it through the pose capture, then release when prompted"
                        }
                        capturedGripPeak = peak
                    }
                    // Sources are tried in order: joycon, then IHPSS, then the phone source, which
                    // applies only to id phone. Recentering runs only after every check above has
                    // passed, so a refused request leaves the source unchanged.
                    val heading = m.joyconMotionSources[id]?.recenterHeadingToCurrentPose(worn) ?: m.ihpssMotionSources[id]?.recenterHeadingToCurrentPose(worn) ?: if (id == "phone") m.phoneMotionSource.recenterHeadingToCurrentPose(worn) else error("Motion calibration is unavailable for this device")
                    // A successful grip capture stores a new GripSetup; otherwise any earlier
                    // setup for the device is dropped.
                    if (capturedGripPeak != null) m.gripSetups[id] = GripSetup(capturedGripPeak) else m.gripSetups.remove(id)
                    // The device's tunnel detector is removed and reset, and its old calibration
                    // is cleared before the new one is stored below.
                    m.tunnelDetectors.remove(id)?.reset()
                    m.wornCalibrationByDevice.remove(id)
                    // Traditional mode targets identity. Worn mode applies yaw(-heading) to the
                    // captured pose, so a heading of 30 gives yaw(-30) times the captured
                    // orientation.
                    val targetQuaternion = if (!worn) Quat.IDENTITY else Quat.yaw(-heading).times(captured)
                    val calibration = JSONObject()
                        .put("version", 3)
                        .put("mode", mode)
                        .put("targetQuaternion", JSONArray(targetQuaternion.xyzw().toList()))
                        .put("method", "single_pose_world_offset")
                        .put("flatnessLimitDegrees", flatLimitDegrees)
                        .put("referenceQuaternion", JSONArray(sample.quaternionXyzw.toList()))
                        .put("headingDegrees", heading)
                        .put("headingCorrectionDegrees", -heading)
                        .put("capturedMonoMs", sample.sampleMonotonicNs / 1_000_000)
                    // Replaces the device's stored calibration with this version-3 record.
                    m.wornCalibrationByDevice[id] = calibration.toString()
                    m.recorder.recordConnectionEvent(id, "WORLD_OFFSET_CALIBRATED", SystemClock.elapsedRealtime(), detail = calibration.toString())
                    // gripSetupStarted reflects whether a GripSetup was just stored for the
                    // device.
                    promise.resolve(okReply(requestId, JSONObject().put("deviceId", id).put("headingDegrees", heading).put("gripSetupStarted", m.gripSetups.containsKey(id)).put("quaternionXYWZ", JSONArray(sample.quaternionXyzw.toList()))))
                }
                "motion.device.quick-worn-recenter" -> {
                    val params = request.getJSONObject("params")
                    val id = params.getString("deviceId")
                    // Quick recalibration needs a live IHPSS source as well as a sample whose
                    // source is IHPSS_3A01.
                    val quickSource = m.ihpssMotionSources[id]
                        ?: error("Quick WORN recalibration requires a live IHPSS device")
                    val sample = m.latestMotionSamples[id] ?: error("Waiting for device motion data")
                    require(sample.source == "IHPSS_3A01") { "Quick WORN recalibration requires a live IHPSS device" }
                    val age = SystemClock.elapsedRealtime() - sample.sampleMonotonicNs / 1_000_000
                    // A tighter window than the full recenter: at most 1,000 ms old.
                    require(age in -500L..1_000L) { "Waiting for fresh device motion data" }
                    val capturedMonoMs = params.getLong("referenceMonoMs")
                    // The reference may be up to 2,000 ms older than the live sample and at most
                    // 50 ms newer. With the sample at 5,000 ms and the reference at 3,500, the age
                    // is 1,500 and is accepted.
                    val referenceAgeMs = sample.sampleMonotonicNs / 1_000_000 - capturedMonoMs
                    require(referenceAgeMs in -50L..2_000L) { "Quick WORN reference is stale" }
                    // The reference orientation is supplied by the caller rather than taken from the live sample.
                    val values = params.getJSONArray("referenceQuaternionXYWZ")
                    require(values.length() == 4) { "Invalid quick WORN reference orientation" }
                    val capturedQuaternion = DoubleArray(4) { values.getDouble(it) }.also { value ->
                        require(value.all { it.isFinite() }) { "Invalid quick WORN reference orientation" }
                        // A squared norm above 0.5 rejects zero or near-zero quaternions; four
                        // components of 0.1 give 0.04 and fail.
                        require(value.sumOf { it * it } > 0.5) { "Invalid quick WORN reference orientation" }
                    }
                    val captured = Quat.fromXyzw(capturedQuaternion)
                    val buttonUp = captured.rotate(Vec3.UP).z
                    // cos(70 degrees) is about 0.342, the same limit as worn mode in the full
                    // recenter.
                    require(buttonUp + 1.0e-9 >= cos(70.0 * PI / 180.0)) {
                        "Keep the device within 70 degrees of flat for quick WORN recalibration"
                    }
                    // Recenters the source to the caller's reference pose rather than to its
                    // current pose.
                    val recentered = quickSource.recenterHeadingToPose(captured)
                    // The correction is the negated heading, and the same value is stored as
                    // headingCorrectionDegrees.
                    val correction = -recentered
                    val targetQuaternion = Quat.yaw(correction).times(captured)
                    val calibration = JSONObject()
                        .put("version", 3)
                        .put("mode", "worn")
                        .put("targetQuaternion", JSONArray(targetQuaternion.xyzw().toList()))
                        .put("method", "manual_gun_range_worn_recenter")
                        .put("flatnessLimitDegrees", 70.0)
                        .put("referenceQuaternion", JSONArray(captured.xyzw().toList()))
                        .put("referenceMonoMs", capturedMonoMs)
                        .put("headingDegrees", recentered)
                        .put("headingCorrectionDegrees", correction)
                    m.wornCalibrationByDevice[id] = calibration.toString()
                    // The calibration is already stored, so a failure to record the event goes to
                    // recordingFailure instead of failing the request.
                    runCatching {
                        m.recorder.recordConnectionEvent(
                            id,
                            "QUICK_WORN_RECALIBRATED",
                            SystemClock.elapsedRealtime(),
                            detail = calibration.toString(),
                        )
                    }.onFailure(m::recordingFailure)
                    promise.resolve(okReply(requestId, JSONObject().put("deviceId", id).put("headingDegrees", recentered).put("referenceMonoMs", capturedMonoMs).put("quaternionXYWZ", JSONArray(captured.xyzw().toList()))))
                }
                "motion.heading.set" -> {
                    val params = request.optJSONObject("params") ?: JSONObject()
                    // With recenter set, every source is recentered and its heading reported.
                    // Otherwise yawDegrees, default 0, is applied to all sources.
                    val recenter = params.optBoolean("recenter", false)
                    val heading = params.optDouble("yawDegrees", 0.0)
                    val recentered = JSONObject()
                    if (recenter) {
                        m.joyconMotionSources.forEach { (id, source) -> recentered.put(id, source.recenterHeadingToCurrentPose()) }
                        m.ihpssMotionSources.forEach { (id, source) -> recentered.put(id, source.recenterHeadingToCurrentPose()) }
                        // In this reply the phone's result is keyed android-phone.
                        recentered.put("android-phone", m.phoneMotionSource.recenterHeadingToCurrentPose())
                    } else {
                        m.joyconMotionSources.values.forEach { it.setInteractionHeadingDegrees(heading) }
                        m.ihpssMotionSources.values.forEach { it.setInteractionHeadingDegrees(heading) }
                        m.phoneMotionSource.setInteractionHeadingDegrees(heading)
                    }
                    promise.resolve(okReply(requestId, JSONObject().put("recenter", recenter).put("yawDegrees", heading).put("recenteredByDevice", recentered)))
                }
                "motion.device.heading.set" -> {
                    val params = request.getJSONObject("params")
                    val id = params.getString("deviceId")
                    val yawDegrees = params.getDouble("yawDegrees")
                    // getDouble already rejects non-numeric values; this require also rejects NaN
                    // and infinity.
                    require(yawDegrees.isFinite()) { "Heading must be finite" }
                    // Same order as recenter: joycon, then IHPSS, then the phone source for id
                    // phone.
                    if (m.joyconMotionSources.containsKey(id)) m.joyconMotionSources.getValue(id).setInteractionHeadingDegrees(yawDegrees) else if (m.ihpssMotionSources.containsKey(id)) m.ihpssMotionSources.getValue(id).setInteractionHeadingDegrees(yawDegrees) else if (id == "phone") m.phoneMotionSource.setInteractionHeadingDegrees(yawDegrees) else error("Waiting for device motion data")
                    // The raw params replace any earlier stored calibration record for this
                    // device.
                    m.wornCalibrationByDevice[id] = params.toString()
                    m.recorder.recordConnectionEvent(id, "WORN_HEADING_CALIBRATED", SystemClock.elapsedRealtime(), detail = params.toString())
                    promise.resolve(okReply(requestId, JSONObject().put("deviceId", id).put("yawDegrees", yawDegrees)))
                }
                "grip.reset" -> {
                    val id = request.getJSONObject("params").getString("deviceId")
                    // A reset is refused unless an IHPSS motion source exists for the device.
                    require(m.ihpssMotionSources.containsKey(id)) { "Connect an IHPSS with live sEMG first" }
                    val difficulty = request.getJSONObject("params").optString("difficulty", "low")
                    // The difficulty is checked in lowercase, then uppercased for valueOf, so
                    // medium becomes MEDIUM.
                    require(difficulty in listOf("low", "medium", "high")) { "Unknown trigger difficulty" }
                    m.gripSetups.remove(id)
                    // A fresh detector replaces any earlier one and discards its calibration; the
                    // grip setup and tunnel detector are dropped as well.
                    m.gripByDevice[id] = GripDetector(GripDetector.Difficulty.valueOf(difficulty.uppercase(Locale.ROOT)))
                    m.tunnelDetectors.remove(id)?.reset()
                    promise.resolve(okReply(requestId, JSONObject().put("deviceId", id).put("reset", true)))
                }
                "grip.setup.cancel" -> { val id = request.getJSONObject("params").getString("deviceId"); m.gripSetups.remove(id); promise.resolve(okReply(requestId, JSONObject().put("deviceId", id))) }
                "grip.difficulty.set" -> {
                    val params = request.getJSONObject("params"); val id = params.getString("deviceId"); val difficulty = params.getString("difficulty")
                    require(difficulty in listOf("low", "medium", "high")) { "Unknown trigger difficulty" }
                    // Changes difficulty in place, keeping calibration; fails when no detector
                    // exists yet.
                    m.gripByDevice[id]?.let { it.difficulty = GripDetector.Difficulty.valueOf(difficulty.uppercase(Locale.ROOT)) } ?: error("Calibrate sEMG first")
                    promise.resolve(okReply(requestId, JSONObject().put("deviceId", id).put("difficulty", difficulty)))
                }
                "motion.comparison.get" -> {
                    val summary = m.motionComparison.summary()
                    // Both per-source summaries and every pair are serialized, with direction
                    // enums sent by name.
                    promise.resolve(okReply(requestId, JSONObject().put("activeIhpssProfile", m.activeIhpssCalibrationProfile).put("joycon", summary.joyconSummary.toJson()).put("ihpss", summary.ihpssSummary.toJson()).put("pairedCount", summary.pairedCount).put("directionAgreementCount", summary.directionAgreementCount).put("directionAgreementRate", summary.directionAgreementRate).put("meanOnsetLatencyDeltaMs", summary.meanOnsetLatencyDeltaMs).put("meanEndedLatencyDeltaMs", summary.meanEndedLatencyDeltaMs).put("pairs", JSONArray(summary.pairs.map { pair -> JSONObject().put("joyconDeviceId", pair.joyconDeviceId).put("ihpssDeviceId", pair.ihpssDeviceId).put("joyconDirection", pair.joyconDirection.name).put("ihpssDirection", pair.ihpssDirection.name).put("joyconAccepted", pair.joyconAccepted).put("ihpssAccepted", pair.ihpssAccepted).put("directionMatched", pair.directionMatched).put("onsetDeltaMs", pair.onsetDeltaMs).put("endedDeltaMs", pair.endedDeltaMs).put("joyconConfidence", pair.joyconConfidence).put("ihpssConfidence", pair.ihpssConfidence) }))))
                }
                "motion.profile.set" -> {
                    val params = request.optJSONObject("params") ?: JSONObject()
                    // The name is trimmed and lowercased, with local as the default. It is
                    // resolved before any state changes, so if byName throws, nothing has been
                    // touched yet.
                    val profileName = params.optString("profile", "local").trim().lowercase(Locale.ROOT)
                    val profile = IhpssPoseCalibration.byName(profileName)
                    m.activeIhpssCalibrationProfile = profileName
                    // Reset tracker state that depends on the previous profile.
                    m.threeTapDetectors.values.forEach { it.reset() }
                    m.tunnelDetectors.values.forEach { it.reset() }
                    // Stored calibrations are discarded because they were captured under the
                    // previous profile.
                    m.wornCalibrationByDevice.clear()
                    m.ihpssMotionSources.forEach { (deviceId, source) ->
                        source.updateCalibration(profile)
                        // After each source updates, its gyro bias state, when non-null, is saved
                        // into ihpssGyroBiasByDevice.
                        source.gyroBiasState()?.let { m.ihpssGyroBiasByDevice[deviceId] = it }
                    }
                    promise.resolve(okReply(requestId, JSONObject().put("profile", profileName)))
                }
                "motion.reset" -> {
                    // Clears every detector, calibration, gyro bias, motion source and comparison
                    // tally in one step.
                    m.threeTapDetectors.values.forEach { it.reset() }; m.tunnelDetectors.values.forEach { it.reset() }; m.wornCalibrationByDevice.clear(); m.ihpssGyroBiasByDevice.clear(); m.joyconMotionSources.values.forEach { it.reset() }; m.ihpssMotionSources.values.forEach { it.reset() }; m.phoneMotionSource.reset(); m.motionComparison.reset()
                    promise.resolve(okReply(requestId, JSONObject().put("reset", true)))
                }
                "ui.insets" -> {
                    // Null when there is no current activity or its decor view reports no insets;
                    // the reply then sends zeros with known=false.
                    val rootInsets = m.context.currentActivity?.window?.decorView?.rootWindowInsets
                    val density = m.context.resources.displayMetrics.density
                    var top = 0
                    var bottom = 0
                    var left = 0
                    var right = 0
                    if (rootInsets != null) {
                        // getInsets with type masks exists from API 30; earlier levels take the
                        // branch below.
                        if (Build.VERSION.SDK_INT >= 30) {
                            // System bars and display cutout are combined, so a notch deeper than
                            // the status bar is included.
                            val insets = rootInsets.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
                            top = insets.top
                            bottom = insets.bottom
                            left = insets.left
                            right = insets.right
                        } else {
                            // Older platforms only report the system-window insets.
                            top = rootInsets.systemWindowInsetTop
                            bottom = rootInsets.systemWindowInsetBottom
                            left = rootInsets.systemWindowInsetLeft
                            right = rootInsets.systemWindowInsetRight
                        }
                    }
                    // Pixels divided by density give dp values; 63 px at a density of 2.625 is
                    // 24.0.
                    promise.resolve(okReply(requestId, JSONObject().put("top", top / density).put("bottom", bottom / density).put("left", left / density).put("right", right / density).put("known", rootInsets != null)))
                }
                "gun.audio.prepare", "gun.audio.stop", "gun.audio.play", "ui.audio.preload" -> {
                    val method = request.getString("method")
                    // play and prepare return their own result, preload always reports true, and
                    // stop always reports false.
                    val readyOrPlayed = when (method) {
                        "gun.audio.play" -> { val name = request.getJSONObject("params").getString("name"); m.gunAudio.play(name) }
                        "gun.audio.prepare" -> m.gunAudio.prepare()
                        "ui.audio.preload" -> { m.gunAudio.preloadUi(); true }
                        else -> {
                            // The stop path checks isInitialized first, so gunAudio is not touched
                            // when its delegate was never initialized.
                            if (m.gunAudioDelegate.isInitialized()) m.gunAudio.stop()
                            false
                        }
                    }
                    promise.resolve(okReply(requestId, JSONObject().put("readyOrPlayed", readyOrPlayed)))
                }
                "lan.send" -> {
                    val payload = request.getJSONObject("params").getJSONObject("message")
                    // The message object is forwarded as is; sent=true only means sendMessage
                    // returned without throwing.
                    m.transport.sendMessage(payload)
                    promise.resolve(okReply(requestId, JSONObject().put("sent", true)))
                }
                "device.scan.stop" -> { m.ble.stopScan(); promise.resolve(okReply(requestId, JSONObject().put("stopped", true))) }
                "device.binding.add" -> {
                    val id = request.optJSONObject("params")?.optString("deviceId").orEmpty()
                    require(id.isNotBlank()) { "Device ID is required" }
                    // The device must appear in the current scan snapshot; an id that has not been
                    // seen fails.
                    val device = m.ble.snapshot().firstOrNull { it.deviceId == id } ?: throw IllegalArgumentException("Device $id has not been seen")
                    // Devices whose protocol is BleProtocol.JOYCON2 cannot be bound.
                    require(device.protocol != BleProtocol.JOYCON2) { "Joy-Con 2 is a recording reference, not an IHPSS binding" }
                    // max defaults to BindingRepository.MAX_BOUND_DEVICES when params or the key
                    // is absent.
                    val devices = m.bindings.add(device, max = request.optJSONObject("params")?.optInt("max", BindingRepository.MAX_BOUND_DEVICES) ?: BindingRepository.MAX_BOUND_DEVICES)
                    // Clears the manual-disconnect mark that binding removal sets.
                    m.manuallyDisconnected.remove(id)
                    promise.resolve(JSONObject().put("schemaVersion", 2).put("requestId", requestId).put("ok", true).put("data", JSONArray(devices.map(m::boundJson))).toString())
                }
                "device.binding.updateInfo" -> {
                    val params = request.optJSONObject("params") ?: JSONObject()
                    val id = params.optString("deviceId")
                    val customName = params.optString("customName")
                    // Absent, JSON null and non-string values all become a null bodyLocation.
                    val bodyLocation = params.opt("bodyLocation").takeUnless { it == null || it == JSONObject.NULL } as? String
                    require(id.isNotBlank()) { "Device ID is required" }
                    // A missing customName arrives as an empty string.
                    val devices = m.bindings.updateInfo(id, customName, bodyLocation)
                    promise.resolve(JSONObject().put("schemaVersion", 2).put("requestId", requestId).put("ok", true).put("data", JSONArray(devices.map(m::boundJson))).toString())
                }
                "device.binding.remove" -> {
                    val id = request.optJSONObject("params")?.optString("deviceId").orEmpty()
                    require(id.isNotBlank()) { "Device ID is required" }
                    // Pending reconnects are cancelled and the device is marked manually
                    // disconnected before its binding is removed.
                    m.ble.cancelReconnect(id)
                    m.manuallyDisconnected += id
                    val devices = m.bindings.remove(id)
                    // The result of calibration.invalidate is ignored; the binding list is
                    // returned regardless.
                    m.sdk.command(JSONObject().put("method", "calibration.invalidate").put("params", JSONObject().put("reason", "paired-set-changed")))
                    promise.resolve(JSONObject().put("schemaVersion", 2).put("requestId", requestId).put("ok", true).put("data", JSONArray(devices.map(m::boundJson))).toString())
                }
                // Generic native command dispatch as fallback
                else -> {
                    // The sdk reply is passed through unchanged.
                    val reply = m.sdk.command(request)
                    // Successful calibration.* replies also emit CalibrationState with the data
                    // text, or the string null when data is absent.
                    if (request.optString("method").startsWith("calibration.") && reply.optBoolean("ok"))
                        m.emit("CalibrationState", reply.opt("data")?.toString() ?: "null")
                    promise.resolve(reply.toString())
                }
            }
        } catch (err: Throwable) {
            // Every failure becomes an ok=false reply carrying the requestId read so far and the
            // Throwable's message.
            promise.resolve(
                JSONObject()
                    .put("schemaVersion", 2)
                    .put("ok", false)
                    .put("requestId", requestId)
                    .put("error", JSONObject().put("code", "NATIVE_COMMAND").put("message", err.message))
                    .toString(),
            )
        }
    }
