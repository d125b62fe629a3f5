package com.zennono.biosignal.bridge

import android.content.pm.ApplicationInfo
import android.util.Log
import com.zennono.biosignal.api.BioSignalHub
import com.zennono.biosignal.ble.BleProtocol
import com.zennono.biosignal.ble.BleSafety
import com.zennono.biosignal.ble.BleSessionClient
import com.zennono.biosignal.protocol.AdtxPacket
import com.zennono.biosignal.protocol.Joycon2Protocol
import com.zennono.biosignal.protocol.PacketDecoder
import com.zennono.biosignal.recording.NativeRecorder
import com.zennono.biosignal.signal.ActivationDetector
import com.zennono.biosignal.signal.GripDetector
import com.zennono.biosignal.signal.GripSetup
import com.zennono.biosignal.signal.IhpssAttitudeEstimator
import com.zennono.biosignal.signal.IhpssPoseCalibration
import com.zennono.biosignal.signal.KneeCalibrationRepository
import com.zennono.biosignal.signal.OrientationAngles
import com.zennono.biosignal.signal.SemgProcessor
import com.zennono.biosignal.signal.fitness.FitnessLane
import com.zennono.biosignal.signal.fitness.FitnessSessionLog
import com.zennono.biosignal.signal.fitness.OnlineFitnessCounter
import com.zennono.biosignal.signal.motion.GripPoseHistory
import com.zennono.biosignal.signal.motion.IhpssDeviceGyroBias
import com.zennono.biosignal.signal.motion.IhpssMotionSource
import com.zennono.biosignal.signal.motion.JoyCon2MotionSource
import com.zennono.biosignal.signal.motion.ThreeTapDetector
import com.zennono.biosignal.signal.motion.TrackedMotionSample
import com.zennono.biosignal.signal.motion.TunnelDetector
import com.facebook.react.bridge.ReactApplicationContext
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class BioSignalModule(reactContext: ReactApplicationContext) : NativeBioSignalSpec(reactContext) {
  private val context = reactContext
  private val hub = BioSignalHub()
  private val recorder = NativeRecorder(context, sdk)
  private val ble = BleSessionClient(
    context,
    null,
    { event ->
      try {
        // A failure to log the connection is only reported here. It must not stop the recording
        // and emit in the next block.
        sdk.connection(event)
      } catch (error: Throwable) {
        Log.e("ZennoNoBle", "CONNECTION_EVENT_LOG_FAILED", error)
      }
      try {
        // The same payload, including nativeRecorderOwned, is both recorded and emitted.
        val payload = connectionJson(event).put("nativeRecorderOwned", true)
        recorder.recordConnectionEvent(
          event.deviceId,
          event.name,
          event.monotonicMs,
          event.wallClockMs,
          payload.toString(),
        )
        emit("ConnectionEvent", payload.toString())
      } catch (error: Throwable) {
        recordingFailure(error)
      }
    },
    { deviceId, characteristic, bytes, monotonicMs, callbackWallClockMs, callbackMonoNs ->
      processPacket(deviceId, characteristic, bytes, monotonicMs, callbackWallClockMs, callbackMonoNs)
    },
  )
  private val calibration = KneeCalibrationRepository(context)
  private val gripByDevice = ConcurrentHashMap<String, GripDetector>()
  private val fitnessLane = FitnessLane()
  /**
   * Read on the packet path and inside fitness lane tasks, so writes must be visible across
   * threads.
   */
  @Volatile private var liveCounterLog: FitnessSessionLog? = null
  private val activationByDevice = ConcurrentHashMap<String, ActivationDetector>()
  private val joyconMotionSources = ConcurrentHashMap<String, JoyCon2MotionSource>()
  private val attitudeEstimator = IhpssAttitudeEstimator()
  @Volatile private var activeIhpssCalibrationProfile: String? = null
  private val ihpssMotionSources = ConcurrentHashMap<String, IhpssMotionSource>()
  private val ihpssGyroBiasByDevice = ConcurrentHashMap<String, IhpssDeviceGyroBias>()
  private val latestMotionSamples = ConcurrentHashMap<String, TrackedMotionSample>()
  private val gripSetups = ConcurrentHashMap<String, GripSetup>()
  private val lastGripUpdates = ConcurrentHashMap<String, GripDetector.Update>()
  private val gripPoseHistories = ConcurrentHashMap<String, GripPoseHistory>()
  private val threeTapDetectors = ConcurrentHashMap<String, ThreeTapDetector>()
  private val tunnelDetectors = ConcurrentHashMap<String, TunnelDetector>()
  @Volatile private var latest: JSONObject? = null
  @Volatile private var liveCounter: OnlineFitnessCounter? = null
  private val lastDebugSignalByDevice = ConcurrentHashMap<String, Long>()
  private val lastSignalEmitByDevice = ConcurrentHashMap<String, Long>()

  private fun processPacket(
    id: String,
    uuid: UUID,
    bytes: ByteArray,
    monotonicMs: Long,
    wallClockMs: Long,
    receivedMonoNs: Long,
  ) {
    // The frame returned here is reused later by deriveRecorded and packetFailed, so it must exist
    // before any decoding starts. If persisting the raw packet fails, the packet is not decoded,
    // summarised or emitted at all.
    val frame = try {
      // The raw packet is persisted before decoding, the throttled UI/tracking
      // path below and the derived metrics.
      sdk.recordRaw(id, uuid.toString(), bytes, monotonicMs, wallClockMs, receivedMonoNs)
    } catch (error: Throwable) {
      recordingFailure(error)
      return
    }
    // Joy-Con 2 devices skip the calibration summary and derived metrics below.
    val useZennoNo = ble.protocolOf(id) == BleProtocol.JOYCON2
    val summary = JSONObject()
      .put("deviceId", id)
      .put("receivedAtMs", wallClockMs)
      .put("receivedMonoMs", monotonicMs)
    // Any throw inside this block, including the require and error calls below, lands in the outer
    // catch. There it reports packetFailed and emits NativeError, and latest, hub and SignalUpdate
    // are not updated for that packet.
    try {
      when {
        // Joy-Con input is matched first. Any other characteristic on a Joy-Con device falls
        // through to the checks below.
        useZennoNo && uuid == Joycon2Protocol.input -> {
          val imu = Joycon2Protocol.decodeImu(bytes)
          val estimate = attitudeEstimator.updateJoycon2(
            id,
            imu.accelerationRaw,
            imu.angularVelocityRaw,
            imu.packetId.toLong(),
          )
          val motionSource = joyconMotionSources.getOrPut(id) { JoyCon2MotionSource(id) }
          // Converts milliseconds to nanoseconds, e.g. 1_234 ms becomes 1_234_000_000 ns.
          // Sub-millisecond receive time is not carried, unlike the 3A01 path, which uses
          // receivedMonoNs.
          val motionSample = motionSource.onNotification(bytes, monotonicMs * 1_000_000L)
          val angles = estimate.toOrientationAngles()
          if (recorder.isRecording) {
            val orientation = orientationJson(
              angles,
              "mahony_6axis_zaru",
              estimationSource = "joycon_sensor",
              attitudeEstimate = estimate,
              motionSample = motionSample,
            )
            recorder.recordJoyconImu(
              id,
              imu.packetId,
              imu.accelerationRaw,
              imu.angularVelocityRaw,
              monotonicMs,
              wallClockMs,
              orientation,
            )
          }
          summary
            .put("protocol", "JOYCON2")
            .put("packetId", imu.packetId)
            .put("accX", imu.accelerationMps2[0].toDouble())
            .put("accY", imu.accelerationMps2[1].toDouble())
            .put("accZ", imu.accelerationMps2[2].toDouble())
            .put("accXRaw", imu.accelerationRaw[0].toInt())
            .put("accYRaw", imu.accelerationRaw[1].toInt())
            .put("accZRaw", imu.accelerationRaw[2].toInt())
            .put("gyroXRaw", imu.angularVelocityRaw[0].toInt())
            .put("gyroYRaw", imu.angularVelocityRaw[1].toInt())
            .put("gyroZRaw", imu.angularVelocityRaw[2].toInt())
            .put("pitch", angles.pitch)
            .put("roll", angles.roll)
            .put("quaternionXYWZ", JSONArray(estimate.quaternionXYWZ))
            .put("poseReceivedAtMs", wallClockMs)
            .put("poseReceivedMonoMs", monotonicMs)
          motionSample?.let {
            attachMotionToSummary(summary, it, monotonicMs, wallClockMs)
          }
        }
        uuid == BleSafety.rawSemg -> {
          val legacy = PacketDecoder.legacy3a11(bytes)
          val values = legacy.semgValues
          // Without this check, values.last() would throw. With it, the failure carries a readable
          // message into NativeError.
          require(values.isNotEmpty()) { "3A11 contains no sEMG samples" }
          val features = SemgProcessor.compute(values)
          summary
            .put("semg", values.last().toInt())
            .put("rms", features.rms)
            .put("mav", features.mav)
            .put("iemg", features.iemg)
            .put("sampleCount", values.size)
            .put("deviceTimestamp", legacy.deviceTimeUnsignedMs)
            .put("sourceCharacteristic", "3A11")
        }
        uuid == BleSafety.semgImu -> {
          val legacy = PacketDecoder.legacy3a01(bytes)
          // The calibration profile and gyro bias are read only when a device's source is first
          // created. Later changes to activeIhpssCalibrationProfile or the bias map do not reach
          // an existing source.
          val motionSource = ihpssMotionSources.getOrPut(id) {
            IhpssMotionSource(
              deviceId = id,
              calibration = IhpssPoseCalibration.byName(activeIhpssCalibrationProfile),
              gyroBias = ihpssGyroBiasByDevice[id],
            )
          }
          val motionSample = motionSource.on3A01(bytes, receivedMonoNs)
          if (motionSample == null) {
            // A null sample marks a duplicated timestamp; the raw packet was already recorded above.
            Log.w("ZennoNoBle", "POSE_DUPLICATE_TIMESTAMP device=$id rawMs=${legacy.deviceTimeUnsignedMs}")
            recorder.recordConnectionEvent(
              id,
              "POSE_DUPLICATE_TIMESTAMP",
              monotonicMs,
              wallClockMs,
              "rawMs=${legacy.deviceTimeUnsignedMs}; original packet retained",
            )
            // This return skips the summary, the grip and tunnel detectors, the fitness counter,
            // latest, hub and SignalUpdate for this packet. Unlike the other event records, a
            // failure of the record call above is not wrapped and reaches the outer catch.
            return
          }
          val detector = threeTapDetectors.getOrPut(id) { ThreeTapDetector() }
          detector.add(
            atNs = motionSample.sampleMonotonicNs,
            linearWorld = motionSample.linearAccelerationWorldMps2,
            gyro = motionSample.gyroWorldRadPerSec,
            quaternion = motionSample.quaternionXyzw,
            orientationHadGap = motionSample.orientationHadGap,
          )?.let { event ->
            val tapTimes = event.tapTimesNs.map { it / 1_000_000L }
            val payload = JSONObject()
              .put("deviceId", id)
              .put("tapCount", event.tapCount)
              .put("tapTimesMonoMs", JSONArray(tapTimes))
              .put("sequenceEndedAtMonoMs", event.tapTimesNs.last() / 1_000_000L)
              .put("referenceMonoMs", event.referenceAtNs / 1_000_000L)
              .put("referenceQuaternionXYWZ", JSONArray(event.referenceQuaternionXyzw.toList()))
              .put("receivedAtMs", wallClockMs)
            // Any count other than 2 is recorded as three taps. The specific events below fire
            // only for exactly 2 or 3, while TapEvent fires for every recognised sequence.
            val eventName = if (event.tapCount == 2) {
              "TWO_TAPS_RECOGNIZED"
            } else {
              "THREE_TAPS_RECOGNIZED"
            }
            // A recording failure is reported but must not stop the tap events from being emitted.
            runCatching {
              recorder.recordConnectionEvent(
                id,
                eventName,
                monotonicMs,
                wallClockMs,
                payload.toString(),
              )
            }.onFailure(::recordingFailure)
            emit("TapEvent", payload.toString())
            if (event.tapCount == 3) {
              emit("ThreeTapEvent", payload.toString())
            } else if (event.tapCount == 2) {
              emit("TwoTapEvent", payload.toString())
            }
          }
          // Pitch and roll come from the tracked motion sample.
          val angles = OrientationAngles(
            pitch = motionSample.pitchDegrees ?: 0.0,
            roll = motionSample.rollDegrees ?: 0.0,
          )
          // Calibration receives orientation whether or not a recording is running.
          recordOrientationForCalibration(id, angles, monotonicMs)
          if (recorder.isRecording) {
            runCatching {
              val orientation = orientationJson(
                angles,
                "ihpss-pose-v1",
                estimationSource = "gravity_aligned_local",
                motionSample = motionSample,
              )
              recorder.recordDeviceImu(
                deviceId = id,
                source = "3A01",
                deviceTimestamp = legacy.deviceTimeUnsignedMs,
                accelerationMps2 = listOf(legacy.accX, legacy.accY, legacy.accZ),
                angularVelocityDps = listOf(legacy.gyroX, legacy.gyroY, legacy.gyroZ),
                monotonicMs = monotonicMs,
                wallClockMs = wallClockMs,
                accSampleFormat = "m/s^2",
                accelerationRaw = legacy.accRaw,
                angularVelocityRaw = legacy.gyroRaw,
                quality = orientation,
                semgValue = legacy.semg,
                receivedMonoNs = receivedMonoNs,
                unwrappedDeviceTimeMs = motionSample.deviceTimeUnwrappedMs,
                sampleMonotonicNs = motionSample.sampleMonotonicNs,
                timeAlignmentJson = ihpssTimeAlignment(motionSample).toString(),
              )
            }.onFailure(::recordingFailure)
          }
          summary
            .put("semg", legacy.semg)
            .put("batteryRaw", legacy.extraRawValue ?: JSONObject.NULL)
            .put("accX", legacy.accX)
            .put("accY", legacy.accY)
            .put("accZ", legacy.accZ)
            .put("gyroX", legacy.gyroX)
            .put("gyroY", legacy.gyroY)
            .put("gyroZ", legacy.gyroZ)
            .put("pitch", angles.pitch)
            .put("roll", angles.roll)
            .put("quaternionXYWZ", JSONArray(motionSample.quaternionXyzw.toList()))
            .put("sourcePacketId", motionSample.sourcePacketId)
            .put("poseSampleMonoNs", motionSample.sampleMonotonicNs.toString())
            .put("poseReceivedAtMs", wallClockMs)
            .put("poseReceivedMonoMs", monotonicMs)
            .put("deviceTimestamp", legacy.deviceTimeUnsignedMs)
          attachMotionToSummary(summary, motionSample, monotonicMs, wallClockMs)
          val poseHistory = gripPoseHistories.getOrPut(id) { GripPoseHistory() }
          poseHistory.add(
            monotonicMs = monotonicMs,
            quaternion = motionSample.quaternionXyzw,
            hasGap = motionSample.orientationHadGap,
          )
          // The grip update below always comes from the detector that existed before this sample.
          // A baseline reset replaces the detector only for the next sample.
          val detector = gripByDevice.getOrPut(id) { GripDetector() }
          val grip = detector.add(legacy.semg, monotonicMs)
          lastGripUpdates[id] = grip
          val setup = gripSetups[id]
          val setupAction = setup?.add(grip, monotonicMs)
          if (setupAction == GripSetup.Action.RESET_BASELINE) {
            // The difficulty is read from the detector being replaced, with LOW when none exists.
            // The setup's peak envelope seeds the new detector.
            gripByDevice[id] = GripDetector(
              difficulty = gripByDevice[id]?.difficulty ?: GripDetector.Difficulty.LOW,
              calibratedGripEnvelope = setup?.peakEnvelope,
            )
          }
          summary.put("grip", JSONObject().apply {
            put("ready", grip.ready)
            put("held", grip.held)
            put("triggerArmed", grip.triggerArmed)
            put("releaseStartedAtMs", grip.releaseStartedAtMs ?: JSONObject.NULL)
            put("releaseReason", grip.releaseReason ?: JSONObject.NULL)
            put("envelope", grip.envelope)
            put("slope", grip.slope)
            put("baseline", grip.baseline)
            put("noise", grip.noise)
            put("onThreshold", grip.onThreshold)
            put("offThreshold", grip.offThreshold)
            put("activation", grip.activation)
            put("sampleMonoMs", monotonicMs)
            put("calibratedGripEnvelope", grip.calibratedGripEnvelope ?: JSONObject.NULL)
            put("difficulty", grip.difficulty)
            put("thresholds", JSONObject().apply {
              put("low", grip.lowThreshold)
              put("medium", grip.mediumThreshold)
              put("high", grip.highThreshold)
            })
            setup?.let { put("setupPhase", it.phase) }
          })
          // Debug builds only, at most one log per device every 100 ms. The first log needs
          // monotonicMs of at least 100, because the missing entry counts as 0.
          if ((context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            val now = monotonicMs
            val lastDebug = lastDebugSignalByDevice[id] ?: 0L
            if (now - lastDebug >= 100L) {
              lastDebugSignalByDevice[id] = now
              Log.d("ZennoNoLive", summary.toString())
            }
          }
          if (grip.onsetMs != null || grip.released) {
            // The string round trip copies the grip object, so the event-only keys added here do
            // not appear in the summary's grip object.
            val payload = JSONObject(summary.getJSONObject("grip").toString()).apply {
              put("deviceId", id)
              put("phase", if (grip.released) "RELEASED" else "GRIPPED")
              // A release reports when the release started and an onset reports the onset time.
              // Either falls back to the current packet time.
              put("onsetMonoMs", if (grip.released) {
                grip.releaseStartedAtMs
              } else {
                grip.onsetMs
              } ?: monotonicMs)
              put("stabilizeAtMonoMs", grip.stabilizeAtMs ?: monotonicMs)
              put("confirmedMonoMs", monotonicMs)
              put("receivedAtMs", wallClockMs)
              // The pre-grip pose is looked up only for onsets, not for releases.
              if (!grip.released) {
                val preGrip = poseHistory.reference(
                  grip.stabilizeAtMs ?: monotonicMs,
                  monotonicMs,
                )
                put("preGripPoseAvailable", preGrip != null)
                preGrip?.let { put("preGripQuaternionXYWZ", JSONArray(it.toList())) }
              }
            }
            runCatching {
              recorder.recordGripEvent(id, payload.toString(), monotonicMs, wallClockMs)
            }.onFailure(::recordingFailure)
            emit("GripEvent", payload.toString())
          }
          val tunnelEvent = tunnelDetectors.getOrPut(id) { newTunnelDetector(id) }
            .add(motionSample, grip, monotonicMs)
          if (tunnelEvent != null) {
            val payload = JSONObject()
              .put("deviceId", id)
              .put("beganAtMonoMs", tunnelEvent.beganAtMonoMs)
              .put("rotationBeganAtMonoMs", tunnelEvent.rotationBeganAtMonoMs)
              .put("rotationEndedAtMonoMs", tunnelEvent.rotationEndedAtMonoMs)
              .put("confirmedMonoMs", tunnelEvent.confirmedMonoMs)
              .put("signedAngleDegrees", tunnelEvent.signedAngleDegrees)
              .put("rotationAxis", tunnelEvent.rotationAxis)
              .put("rotationSign", tunnelEvent.rotationSign)
              .put("dominantAxisRatio", tunnelEvent.dominantAxisRatio)
              .put("gripOverlapRatio", tunnelEvent.gripOverlapRatio)
              .put("completionReason", tunnelEvent.completionReason)
              .put("coordinateFrame", tunnelEvent.coordinateFrame)
              .put("experimental", true)
              .put("receivedAtMs", wallClockMs)
            runCatching {
              recorder.recordConnectionEvent(
                id,
                "TUNNEL_RECOGNIZED",
                monotonicMs,
                wallClockMs,
                payload.toString(),
              )
            }.onFailure(::recordingFailure)
            // Unlike tap and grip events, tunnel events are also published to the hub.
            hub.publishEvent("TunnelEvent", id, monotonicMs, payload)
            emit("TunnelEvent", payload.toString())
          }
          // 3A01 carries a single sEMG channel, so channel 2 is fed as 0.
          val activation = addActivationSample(id, legacy.semg, 0, monotonicMs)
          summary
            .put("active", activationByDevice[id]?.active == true)
            .put("activationSignal", activation.signal)
        }
        else -> {
          when (val packet = PacketDecoder.adtx(bytes, wallClockMs)) {
            is AdtxPacket.Emg -> {
              val ch1 = SemgProcessor.compute(packet.data.rawCh1)
              val ch2 = SemgProcessor.compute(packet.data.rawCh2)
              val activation = activationByDevice.getOrPut(id) { ActivationDetector() }
              // The first sample pair goes straight to the detector. Later pairs go through
              // addActivationSample up to the shorter channel's length, so unmatched trailing
              // samples are not fed. An empty channel feeds 0.
              var activationUpdate = activation.add(packet.data.rawCh1.firstOrNull() ?: 0, packet.data.rawCh2.firstOrNull() ?: 0)
              for (index in 1 until minOf(packet.data.rawCh1.size, packet.data.rawCh2.size)) {
                activationUpdate = addActivationSample(id, packet.data.rawCh1[index], packet.data.rawCh2[index], monotonicMs)
              }
              summary
                .put("semg", packet.data.rawCh1.lastOrNull() ?: 0)
                .put("rms", ch1.rms)
                .put("mav", ch1.mav)
                .put("iemg", ch1.iemg)
                .put("rmsCh2", ch2.rms)
                .put("mavCh2", ch2.mav)
                .put("iemgCh2", ch2.iemg)
                .put("sampleCount", packet.data.rawCh1.size)
                .put("deviceTimestamp", packet.data.index)
                .put("active", activationByDevice[id]?.active == true)
                .put("activationSignal", activationUpdate.signal)
            }
            is AdtxPacket.Imu -> {
              val data = packet.data
              // An empty batch yields 0.0 rather than failing.
              val sourceAx = data.accXmg.lastOrNull() ?: 0.0
              val sourceAy = data.accYmg.lastOrNull() ?: 0.0
              val sourceAz = data.accZmg.lastOrNull() ?: 0.0
              val estimate = attitudeEstimator.updateAdtxBatch(
                id,
                data.accXmg,
                data.accYmg,
                data.accZmg,
                data.gyroXdps,
                data.gyroYdps,
                data.gyroZdps,
                monotonicMs,
              )
              val angles = estimate.toOrientationAngles()
              recordOrientationForCalibration(id, angles, monotonicMs)

              if (recorder.isRecording) {
                // Rows are built by indexing accXRaw and gyroXRaw. The Y and Z arrays must be at
                // least as long. This block is outside the recording try, so an index failure here
                // goes to the outer catch.
                val rawSamples = JSONObject()
                  .put("sampleFormat", "signed_int16_raw")
                  .put(
                    "acceleration",
                    JSONArray(
                      data.accXRaw.indices.map { index ->
                        JSONArray(listOf(data.accXRaw[index], data.accYRaw[index], data.accZRaw[index]))
                      },
                    ),
                  )
                  .put(
                    "angularVelocity",
                    JSONArray(
                      data.gyroXRaw.indices.map { index ->
                        JSONArray(listOf(data.gyroXRaw[index], data.gyroYRaw[index], data.gyroZRaw[index]))
                      },
                    ),
                  )
                // The full raw batch is recorded; the summary below carries only the newest sample.
                try {
                  val orientation = orientationJson(
                    angles,
                    "mahony_6axis_zaru",
                    estimationSource = "ihpss_sensor",
                    attitudeEstimate = estimate,
                  )
                  recorder.recordDeviceImu(
                    deviceId = id,
                    source = "ADTX_IMU",
                    deviceTimestamp = data.index,
                    accelerationMps2 = listOf(sourceAx, sourceAy, sourceAz),
                    angularVelocityDps = listOf(
                      data.gyroXdps.lastOrNull() ?: 0.0,
                      data.gyroYdps.lastOrNull() ?: 0.0,
                      data.gyroZdps.lastOrNull() ?: 0.0,
                    ),
                    monotonicMs = monotonicMs,
                    wallClockMs = wallClockMs,
                    accSampleFormat = "mg",
                    accelerationRaw = listOf(
                      data.accXRaw.lastOrNull() ?: 0,
                      data.accYRaw.lastOrNull() ?: 0,
                      data.accZRaw.lastOrNull() ?: 0,
                    ),
                    angularVelocityRaw = listOf(
                      data.gyroXRaw.lastOrNull() ?: 0,
                      data.gyroYRaw.lastOrNull() ?: 0,
                      data.gyroZRaw.lastOrNull() ?: 0,
                    ),
                    calibrationState = rawSamples.toString(),
                    quality = orientation,
                  )
                } catch (error: Throwable) {
                  recordingFailure(error)
                }
              }

              summary
                .put("accX", sourceAx)
                .put("accY", sourceAy)
                .put("accZ", sourceAz)
                .put("gyroX", data.gyroXdps.lastOrNull() ?: 0.0)
                .put("gyroY", data.gyroYdps.lastOrNull() ?: 0.0)
                .put("gyroZ", data.gyroZdps.lastOrNull() ?: 0.0)
                .put("pitch", angles.pitch)
                .put("roll", angles.roll)
                .put("quaternionXYWZ", JSONArray(estimate.quaternionXYWZ))
                .put("poseReceivedAtMs", wallClockMs)
                .put("poseReceivedMonoMs", monotonicMs)
                .put("deviceTimestamp", data.index)
            }
            is AdtxPacket.Status -> {
              summary
                .put("status", "device_status")
                .put("power", packet.data.power)
                .put("valid", packet.data.valid)
            }
            // error throws IllegalStateException, which the outer catch reports as NativeError.
            AdtxPacket.Invalid -> error("Unrecognized packet on characteristic $uuid")
          }
        }
      }
      // Calibration summary and derived metrics are applied only when the protocol is not JOYCON2.
      if (!useZennoNo) addCalibrationSummary(summary)
      // This is set only after decoding succeeds, so failed packets are never marked available.
      summary.put("quality", "available")
      if (!useZennoNo) {
        // Derived keys overwrite summary keys with the same name.
        sdk.deriveRecorded(frame, summary)?.let { derived ->
          derived.keys().forEach { key -> summary.put(key, derived.get(key)) }
        }
      }
      // Every 3A01 frame whose motion sample matches is handed to the live fitness counter.
      if (uuid == BleSafety.semgImu) {
        val counter = liveCounter
        if (counter != null) {
          val motion = latestMotionSamples[id]
          if (motion != null && FitnessPacketIdentity.matches(summary, motion.sourcePacketId)) {
            val fitnessFrame = OnlineFitnessCounter.Frame(
              deviceId = id,
              sampleMonoMs = motion.sampleMonotonicNs / 1_000_000L,
              quaternionXyzw = motion.quaternionXyzw,
              semg = if (summary.has("semg")) summary.optDouble("semg") else null,
              timeAlignmentErrorMs = motion.timeAlignmentErrorNs?.div(1_000_000.0),
              orientationHadGap = motion.orientationHadGap,
              gyroBiasReady = motion.gyroBiasReady,
            )
            if (
              !fitnessLane.post {
                // The counter was captured before posting; if liveCounter has since been replaced
                // or cleared, this queued frame belongs to a finished session and is dropped.
                if (liveCounter !== counter) return@post
                // Frames are logged only while the log belongs to the same session as the counter.
                liveCounterLog?.takeIf { it.sessionId == counter.sessionId }?.frame(fitnessFrame, monotonicMs)
                runCatching { counter.offer(fitnessFrame).forEach(::publishFitnessEvent) }
                  .onFailure { Log.e("ZennoNoBle", "FITNESS_COUNTER_FRAME_FAILED", it) }
              }
            ) {
              val dropped = fitnessLane.droppedTasks
              // Logs the 1st, 501st, 1001st and so on dropped tasks, keeping a full lane from
              // flooding the log.
              if (dropped % 500L == 1L) Log.w("ZennoNoBle", "FITNESS_LANE_FULL dropped=$dropped")
            }
          }
        }
      }
      // latest and the hub see every successfully decoded packet. Only the React events after this
      // point are throttled.
      latest = summary
      hub.publishLocal(id, uuid, bytes, summary)
      // React events are throttled to one per 33 ms per device.
      val lastEmit = lastSignalEmitByDevice[id]
      // The first packet per device always emits. With the last emit at 1000 ms, a packet at 1032
      // ms is skipped and one at 1033 ms is emitted.
      if (lastEmit != null && monotonicMs - lastEmit < 33L) return
      lastSignalEmitByDevice[id] = monotonicMs
      emit("SignalUpdate", summary.toString())
      emit("SignalQuality", JSONObject().put("deviceId", id).put("quality", "available").toString())
    } catch (error: Throwable) {
      // An exception without a message still produces a payload with a message.
      val payload = JSONObject().put("deviceId", id).put("message", error.message ?: "decoder_error")
      // A failing packetFailed call must not stop the log and NativeError emit below.
      runCatching { sdk.packetFailed(frame, error.message ?: "decoder_or_consumer_error") }
      Log.e("ZennoNoBle", "PACKET_PROCESS_FAILED device=$id characteristic=$uuid bytes=${bytes.size}", error)
      emit("NativeError", payload.toString())
    }
  }

  companion object
}
