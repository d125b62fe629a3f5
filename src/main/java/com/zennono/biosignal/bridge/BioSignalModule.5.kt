package com.zennono.biosignal.bridge

import android.os.SystemClock
import android.util.Log
import com.zennono.biosignal.api.BioSignalHub
import com.zennono.biosignal.recording.NativeRecorder
import com.zennono.biosignal.signal.ActivationDetector
import com.zennono.biosignal.signal.ActivationEvent
import com.zennono.biosignal.signal.ActivationUpdate
import com.zennono.biosignal.signal.AttitudeEstimate
import com.zennono.biosignal.signal.OrientationAngles
import com.zennono.biosignal.signal.motion.MotionComparisonTracker
import com.zennono.biosignal.signal.motion.TrackedMotionSample
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class BioSignalModule(internal val context: ReactApplicationContext) : NativeBioSignalSpec(context) {

  /**
   * Shared with other code of this module, so the maps below are concurrent for access from
   * several threads.
   */
  internal val hub = BioSignalHub()

  internal val latestMotionSamples = ConcurrentHashMap<String, TrackedMotionSample>()

  internal val motionComparison = MotionComparisonTracker()

  private val activationByDevice = ConcurrentHashMap<String, ActivationDetector>()

  internal val fitnessPreparation = FitnessPreparationLatch()

  internal val recorder = NativeRecorder(context)

  companion object

  private fun orientationJson(
    angles: OrientationAngles,
    algorithm: String,
    referenceFrame: String,
    estimate: AttitudeEstimate? = null,
    motionSample: TrackedMotionSample? = null,
  ): String =
    JSONObject()
      .put("pitchDegrees", angles.pitch)
      .put("rollDegrees", angles.roll)
      .put("yawAvailable", false)
      .put("algorithm", algorithm)
      .put("referenceFrame", referenceFrame)
      .also {
        // Only samples from source IHPSS_3A01 carry their own pose fields, and then the attitude
        // estimate is ignored even when one is passed.
        if (motionSample?.source == "IHPSS_3A01") {
          // A null poseAlgorithm falls back to "ihpss-pose-v1".
          it.put("poseAlgorithm", motionSample?.poseAlgorithm ?: "ihpss-pose-v1")
            .put("quaternionXYWZ", JSONArray(motionSample!!.quaternionXyzw.toList()))
            .put("sourcePacketId", motionSample.sourcePacketId)
            .put("sampleMonoNs", motionSample.sampleMonotonicNs.toString())
            .put("orientationHadGap", motionSample.orientationHadGap)
            .put("accelConfidence", motionSample.accelConfidence)
            .put("gyroBiasReady", motionSample.gyroBiasReady)
            .put("timeAlignment", ihpssTimeAlignment(motionSample))
        } else if (estimate != null) {
          // For any other source the quaternion and accel confidence come from the attitude
          // estimate, if one was given.
          it.put("quaternionXYWZ", JSONArray(estimate.quaternionXYWZ)).put(
            "accelConfidence",
            estimate.accelConfidence,
          )
        }
      }
      .also {
        // World yaw and motion-phase fields are added for every motion sample, whatever its
        // source.
        if (motionSample != null) {
          it.put("worldYawDegrees", motionSample.worldYawDegrees)
            .put("worldYawRateDegPerSec", motionSample.worldYawRateDegPerSec)
            .put("motionPhase", motionSample.motion.phase.name)
            .put("motionReady", motionSample.motion.ready)
          motionSample.motion.previewDirection?.let { preview ->
            it.put("previewDirection", preview.name)
          }
        }
      }
      .toString()

  /**
   * Nanosecond values go out as strings, so the full 64-bit value survives; a JavaScript number is
   * exact only up to 2^53. Missing values become JSON null, and a missing status reads
   * "UNAVAILABLE".
   */
  private fun ihpssTimeAlignment(sample: TrackedMotionSample): JSONObject =
    JSONObject()
      .put("clockDomain", "android.elapsedRealtimeNanos")
      .put("epochId", sample.timeEpochId ?: JSONObject.NULL)
      .put("method", "long_baseline_device_clock_fit")
      .put("offsetNs", sample.timeAlignmentOffsetNs ?: JSONObject.NULL)
      .put("scale", sample.timeAlignmentScale ?: JSONObject.NULL)
      .put("uncertaintyNs", sample.timeAlignmentErrorNs?.toString() ?: JSONObject.NULL)
      .put("alignmentErrorNs", sample.timeAlignmentErrorNs?.toString() ?: JSONObject.NULL)
      .put("bleLatencyP95Ns", sample.bleLatencyP95Ns?.toString() ?: JSONObject.NULL)
      .put("status", sample.timeAlignmentStatus ?: "UNAVAILABLE")
      .put("externallyValidated", false)

  private fun attachMotionToSummary(
    summary: JSONObject,
    sample: TrackedMotionSample,
    monotonicMs: Long,
    wallClockMs: Long,
  ) {
    // Stores the latest sample and feeds the fitness latch before anything else, so both are
    // updated even when the method returns early for lack of a gesture.
    latestMotionSamples[sample.deviceId] = sample
    // Nanoseconds to milliseconds by integer division, e.g. 2_500_999_999 ns gives 2500 ms.
    fitnessPreparation.observe(sample.deviceId, sample.gyroBiasReady, sample.sampleMonotonicNs / 1_000_000L)
    val world = sample.motion.estimatedDisplacementWorldM
    val motion =
      JSONObject()
        .put("quaternionXYWZ", JSONArray(sample.quaternionXyzw.toList()))
        .put("estimatedDisplacementWorld", JSONArray(listOf(world.x, world.y, world.z)))
        .put("source", sample.source)
        .put("phase", sample.motion.phase.name)
        .put("ready", sample.motion.ready)
        .put("stationarySampleCount", sample.motion.stationarySampleCount)
        .put("stillnessDurationMs", sample.stillnessDurationMs)
        .put("stillnessSampleCount", sample.stillnessSampleCount)
        .put("sampleMonoMs", sample.sampleMonotonicNs / 1_000_000L)
        .put("sampleMonoNs", sample.sampleMonotonicNs.toString())
        .put("sourcePacketId", sample.sourcePacketId ?: JSONObject.NULL)
        .put("poseAlgorithm", sample.poseAlgorithm ?: JSONObject.NULL)
        .put("gyroBiasReady", sample.gyroBiasReady)
        .put("gyroBiasWarmupSamples", sample.gyroBiasWarmupSamples)
        .put("gyroBiasWindowUnstable", sample.gyroBiasWindowUnstable)
        .put("worldYawDegrees", sample.worldYawDegrees)
        .put("worldYawRateDegPerSec", sample.worldYawRateDegPerSec)
        .put(
          "linearAccWorld",
          JSONArray(
            listOf(
              sample.motion.linearAccelerationWorldMps2.x,
              sample.motion.linearAccelerationWorldMps2.y,
              sample.motion.linearAccelerationWorldMps2.z,
            ),
          ),
        )
        .put(
          "estimatedVelocityWorld",
          JSONArray(
            listOf(
              sample.motion.estimatedVelocityWorldMps.x,
              sample.motion.estimatedVelocityWorldMps.y,
              sample.motion.estimatedVelocityWorldMps.z,
            ),
          ),
        )
        .also { payload ->
          sample.motion.previewDirection?.let { payload.put("previewDirection", it.name) }
        }
    // A rotation stroke is attached to the motion JSON and recorded. A write failure aborts the
    // recording through recordingFailure but does not stop this summary from being built.
    sample.rotationStroke?.let { stroke ->
      val strokeJson =
        JSONObject()
          .put("direction", stroke.direction.name)
          .put("accepted", stroke.accepted)
          .put("angleDegrees", stroke.signedAngleDegrees)
          .put("peakRateDegPerSec", stroke.peakRateDegPerSec)
          .put("beganAtMonoMs", stroke.beganAtNs / 1_000_000L)
          .put("endedAtMonoMs", stroke.endedAtNs / 1_000_000L)
          .put("dominantAxisRatio", stroke.dominantAxisRatio)
          .put("endReason", stroke.endReason)
          .put("coordinateFrame", "interaction_gravity_up")
          .put("experimental", true)
          .put("frameCalibrated", sample.rotationFrameCalibrated)
      motion.put("rotationStroke", strokeJson)
      runCatching {
        recorder.recordRotationStroke(
          source = sample.source,
          deviceId = sample.deviceId,
          strokeJson = strokeJson.toString(),
          monotonicMs = monotonicMs,
          receivedAtMs = wallClockMs,
        )
      }.onFailure(::recordingFailure)
    }
    summary.put("worldYawDegrees", sample.worldYawDegrees)
      .put("worldYawRateDegPerSec", sample.worldYawRateDegPerSec)
      .put("motion", motion)

    // Without a gesture the method ends here, so motionComparison only ever sees samples that
    // carry a gesture.
    val gesture = sample.motion.gesture ?: return
    val beganAtMs = gesture.beganAtNs / 1_000_000L
    val endedAtMs = gesture.endedAtNs / 1_000_000L
    val durationMs = gesture.durationMs
    // Null when the tracker has no matching sample to pair with; then no pairedComparison is
    // added.
    val paired = motionComparison.onSample(sample)
    runCatching {
      recorder.recordMotionGesture(
        source = sample.source,
        deviceId = sample.deviceId,
        direction = gesture.direction.name,
        accepted = gesture.accepted,
        confidence = gesture.qualityScore,
        beganAtMonoMs = beganAtMs,
        endedAtMonoMs = endedAtMs,
        durationMs = durationMs,
        peakSpeedMps = gesture.peakSpeedMps,
        peakAccelerationMps2 = gesture.peakAccelerationMps2,
        dominantAxisRatio = gesture.dominantAxisRatio,
        endReason = gesture.endReason,
        monotonicMs = monotonicMs,
        receivedAtMs = wallClockMs,
      )
    }.onFailure(::recordingFailure)
    val gestureJson =
      JSONObject()
        .put("source", sample.source)
        .put("deviceId", sample.deviceId)
        .put("direction", gesture.direction.name)
        .put("accepted", gesture.accepted)
        .put("confidence", gesture.qualityScore)
        .put("qualityScore", gesture.qualityScore)
        .put("beganAtMonoMs", beganAtMs)
        .put("endedAtMonoMs", endedAtMs)
        .put("durationMs", durationMs)
        .put("peakSpeedMps", gesture.peakSpeedMps)
        .put("peakAccelerationMps2", gesture.peakAccelerationMps2)
        .put("dominantAxisRatio", gesture.dominantAxisRatio)
        .put("endReason", gesture.endReason)
        .put("receivedMonoMs", monotonicMs)
        .put("receivedAtMs", wallClockMs)
    if (paired != null) {
      gestureJson.put(
        "pairedComparison",
        JSONObject()
          .put("joyconDirection", paired.joyconDirection.name)
          .put("ihpssDirection", paired.ihpssDirection.name)
          .put("directionMatched", paired.directionMatched)
          .put("onsetDeltaMs", paired.onsetDeltaMs)
          .put("endedDeltaMs", paired.endedDeltaMs),
      )
    }
    // The summary, the hub and the JS listeners all get the same gestureJson object.
    summary.put("motionGesture", gestureJson)
    hub.publishEvent(
      type = "MotionDirectionEvent",
      deviceId = sample.deviceId,
      monotonicMs = monotonicMs,
      fields = gestureJson,
    )
    emit("MotionDirectionEvent", gestureJson.toString())
  }

  internal fun persistConnectionEvent(deviceId: String, event: String, detail: String? = null) {
    runCatching {
      // Timestamped with elapsedRealtime, the same monotonic clock as the other recorded events.
      recorder.recordConnectionEvent(
        deviceId = deviceId,
        event = event,
        monotonicMs = SystemClock.elapsedRealtime(),
        detail = detail,
      )
    }.onFailure(::recordingFailure)
  }

  /**
   * Any write failure stops the whole recording rather than skipping one row. The foreground
   * service is told the recording stopped, and JS gets a NativeError whose message falls back to a
   * fixed text when the throwable has none.
   */
  internal fun recordingFailure(error: Throwable) {
    recorder.abort(reason = "recording_write_failure:${error.message ?: "unknown"}")
    startSensorConnectionService("com.zennono.nativeapp.RECORDING_STOPPED")
    val payload =
      JSONObject()
        .put("code", "RECORDING_WRITE")
        .put("message", error.message ?: "Recording write failed; partial file retained")
        .toString()
    emit("NativeError", payload)
  }

  private fun addActivationSample(
    deviceId: String,
    semgA: Int,
    semgB: Int,
    monotonicMs: Long,
  ): ActivationUpdate {
    // Two threads can miss the map at once; putIfAbsent keeps whichever detector landed first and
    // both callers use it, so one device never ends up with two detectors splitting its samples.
    val detector =
      activationByDevice[deviceId]
        ?: ActivationDetector().let { candidate ->
          activationByDevice.putIfAbsent(deviceId, candidate) ?: candidate
        }
    val update = detector.add(semgA, semgB)

    // NONE maps to null, so a sample that changes no state is neither recorded nor emitted, but
    // its update is still returned.
    val eventName =
      when (update.event) {
        ActivationEvent.ACTIVATED -> "MuscleActivated"
        ActivationEvent.RELEASED -> "MuscleReleased"
        ActivationEvent.NONE -> null
      }

    if (eventName != null) {
      runCatching {
        recorder.recordMuscleEvent(
          deviceId = deviceId,
          event = eventName,
          signal = update.signal,
          slope = update.slope,
          threshold = update.threshold,
          monotonicMs = monotonicMs,
        )
      }.onFailure(::recordingFailure)
      // The hub gets only signal and slope, while the JS event also carries deviceId, threshold
      // and the receive time.
      val payload = JSONObject().put("signal", update.signal).put("slope", update.slope)
      hub.publishEvent(eventName, deviceId, monotonicMs, payload)
      emit(
        eventName,
        JSONObject()
          .put("deviceId", deviceId)
          .put("signal", update.signal)
          .put("slope", update.slope)
          .put("threshold", update.threshold)
          .put("receivedMonoMs", monotonicMs)
          .toString(),
      )
    }

    return update
  }

  internal fun emit(name: String, payload: String) {
    // With no active React instance, events are dropped, not queued.
    if (!context.hasActiveReactInstance()) return
    context
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(name, payload)
  }

  private fun emitBleAttention(
    deviceId: String,
    active: Boolean,
    reason: String,
    detail: String? = null,
  ) {
    // Last four alphanumeric characters of the device id, upper-cased for the log line.
    val suffix = deviceId.filter { it.isLetterOrDigit() }.takeLast(4).uppercase(Locale.ROOT)
    Log.w(
      "ZennoNoBle",
      "BLE_ATTENTION device=$deviceId suffix=$suffix active=$active reason=$reason detail=${detail ?: "-"}",
    )
    emit(
      "BleAttention",
      JSONObject()
        .put("deviceId", deviceId)
        .put("active", active)
        .put("reason", reason)
        .put("detail", detail ?: JSONObject.NULL)
        .toString(),
    )
  }

  override fun getName(): String = "NativeBioSignal"
}
