package com.zennono.biosignal.bridge

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.SystemClock
import android.util.Log
import com.zennono.biosignal.api.BioSignalHub
import com.zennono.biosignal.audio.GunAudio
import com.zennono.biosignal.ble.BindingRepository
import com.zennono.biosignal.ble.BleDeviceSnapshot
import com.zennono.biosignal.ble.BleRuntimeSettings
import com.zennono.biosignal.ble.BleSessionClient
import com.zennono.biosignal.ble.BleSessionObserver
import com.zennono.biosignal.ble.UnityBleCompatTest
import com.zennono.biosignal.network.LanBioSignalTransport
import com.zennono.biosignal.recording.NativeRecorderRuntime
import com.zennono.biosignal.recording.SessionMetadataStore
import com.zennono.biosignal.sdk.NativeSdk
import com.zennono.biosignal.signal.ActivationDetector
import com.zennono.biosignal.signal.GripDetector
import com.zennono.biosignal.signal.GripSetup
import com.zennono.biosignal.signal.IhpssAttitudeEstimator
import com.zennono.biosignal.signal.KneeCalibrationRepository
import com.zennono.biosignal.signal.NativeSignalBus
import com.zennono.biosignal.signal.NativeSignalSample
import com.zennono.biosignal.signal.OrientationProcessor
import com.zennono.biosignal.signal.fitness.FitnessLane
import com.zennono.biosignal.signal.fitness.OnlineFitnessCounter
import com.zennono.biosignal.signal.motion.GripPoseHistory
import com.zennono.biosignal.signal.motion.IhpssDeviceGyroBias
import com.zennono.biosignal.signal.motion.IhpssMotionSource
import com.zennono.biosignal.signal.motion.JoyCon2MotionSource
import com.zennono.biosignal.signal.motion.MotionComparisonTracker
import com.zennono.biosignal.signal.motion.PhoneMotionSource
import com.zennono.biosignal.signal.motion.ThreeTapDetector
import com.zennono.biosignal.signal.motion.TrackedMotionSample
import com.zennono.biosignal.signal.motion.TunnelDetector
import com.zennono.biosignal.signal.motion.Vec3
import com.facebook.react.bridge.ReactApplicationContext
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.atan2
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class BioSignalModule(
  private val context: ReactApplicationContext,
) : NativeBioSignalSpec(context) {
  private val fitnessPreparation = FitnessPreparationLatch()
  private val fitnessLane = FitnessLane()
  /**
   * SupervisorJob keeps one failing child from cancelling the others, such as the fitness ticker
   * loop.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  private val bleRuntimeSettings = BleRuntimeSettings(context)
  private val bindings = BindingRepository(context)
  private val recorder = NativeRecorderRuntime.get(context.filesDir)
  private val sessionMetadata = SessionMetadataStore(context.filesDir)
  private val phoneSensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
  private var latestPhoneAcceleration: List<Double>? = null
  private var latestPhoneAccelerationNs: Long? = null
  private var latestPhoneGyroscope: List<Double>? = null
  private var latestPhoneGyroscopeNs: Long? = null
  private var latestPhoneOrientation: JSONObject? = null
  private var latestPhoneOrientationNs: Long? = null
  @Volatile private var liveCounter: OnlineFitnessCounter? = null
  private val phonePoseListener = object : SensorEventListener {
    override fun onSensorChanged(event: SensorEvent) {
      when (event.sensor.type) {
        Sensor.TYPE_ROTATION_VECTOR -> emitPhonePose(event.values, event.timestamp)
        // Only the newest accelerometer and gyroscope readings are kept, each paired with its
        // event timestamp. Each new event overwrites the previous one.
        Sensor.TYPE_ACCELEROMETER -> monitorAcceleration = event.timestamp to Vec3(
          event.values[0], event.values[1], event.values[2],
        )
        Sensor.TYPE_GYROSCOPE -> monitorGyroscope = event.timestamp to Vec3(
          event.values[0], event.values[1], event.values[2],
        )
      }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
  }
  private val phoneSensorListener = object : SensorEventListener {
    override fun onSensorChanged(event: SensorEvent) {
      val sourceType = when (event.sensor.type) {
        Sensor.TYPE_ACCELEROMETER -> "accelerometer"
        Sensor.TYPE_GYROSCOPE -> "gyroscope"
        Sensor.TYPE_ROTATION_VECTOR -> "rotation_vector"
        else -> return
      }
      val data = JSONObject()
      val values = event.values.map { value -> value.toDouble() }
      // Raw float values are stored as v0, v1 and so on, in event order.
      event.values.forEachIndexed { index, value -> data.put("v$index", value) }
      data.put(
        "unit",
        when (event.sensor.type) {
          Sensor.TYPE_ACCELEROMETER -> "m/s^2"
          Sensor.TYPE_GYROSCOPE -> "rad/s"
          else -> "unitless"
        },
      )
      if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
        latestPhoneAcceleration = values
        latestPhoneAccelerationNs = event.timestamp
        // The tilt fallback fills orientation only while none exists. So it runs on the first
        // accelerometer event and never overwrites a rotation-vector result. Yaw cannot be derived
        // from gravity alone. For example, x=0, y=0, z=9.81 gives pitch 0° and roll 0°.
        if (latestPhoneOrientation == null && values.size >= 3) {
          val x = values[0]
          val y = values[1]
          val z = values[2]
          latestPhoneOrientation = JSONObject()
            .put("pitchDegrees", Math.toDegrees(atan2(y, z)))
            .put("rollDegrees", Math.toDegrees(atan2(-x, sqrt((y * y) + (z * z)))))
            .put("yawAvailable", false)
            .put("algorithm", "accelerometer_tilt_fallback")
            .put("referenceFrame", "android_phone_sensor")
          latestPhoneOrientationNs = event.timestamp
        }
      }
      if (event.sensor.type == Sensor.TYPE_GYROSCOPE) {
        latestPhoneGyroscope = values
        latestPhoneGyroscopeNs = event.timestamp
      }
      if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
        data.put("accelerationMps2", JSONArray(event.values.map { value -> value.toDouble() }))
      }
      if (event.sensor.type == Sensor.TYPE_GYROSCOPE) {
        data.put("angularVelocityRadPerSec", JSONArray(event.values.map { value -> value.toDouble() }))
        // For example, 3.14159 rad/s becomes about 180 deg/s.
        data.put("angularVelocityDegPerSec", JSONArray(event.values.map { value -> Math.toDegrees(value.toDouble()) }))
      }
      if (event.sensor.type == Sensor.TYPE_ROTATION_VECTOR) {
        val quaternion = FloatArray(4)
        SensorManager.getQuaternionFromVector(quaternion, event.values)
        val rotationMatrix = FloatArray(9)
        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
        val orientation = FloatArray(3)
        SensorManager.getOrientation(rotationMatrix, orientation)
        latestPhoneOrientation = JSONObject()
          .put("pitchDegrees", Math.toDegrees(orientation[1].toDouble()))
          .put("rollDegrees", Math.toDegrees(orientation[2].toDouble()))
          .put("yawDegrees", Math.toDegrees(orientation[0].toDouble()))
          .put("quaternionXYWZ", JSONArray(listOf(
            quaternion[1].toDouble(),
            quaternion[2].toDouble(),
            quaternion[3].toDouble(),
            quaternion[0].toDouble(),
          )))
          .put("algorithm", "android_rotation_vector")
          .put("referenceFrame", "android_rotation_vector")
        latestPhoneOrientationNs = event.timestamp
        data.put("rawSensorValues", JSONArray(values))
      }
      // rawImu always carries the latest value of both accelerometer and gyroscope, whichever
      // sensor fired, and is null for a sensor that has not reported yet. The following
      // orientation puts chain onto data itself, not onto rawImu.
      data.put(
        "rawImu",
        JSONObject()
          .put("sampleFormat", "android_sensor_float")
          .put("acceleration", latestPhoneAcceleration?.let(::JSONArray) ?: JSONObject.NULL)
          .put("accelerationUnit", "m/s^2")
          .put("accelerationTimestampNs", latestPhoneAccelerationNs ?: JSONObject.NULL)
          .put("angularVelocity", latestPhoneGyroscope?.let(::JSONArray) ?: JSONObject.NULL)
          .put("angularVelocityUnit", "rad/s")
          .put("angularVelocityTimestampNs", latestPhoneGyroscopeNs ?: JSONObject.NULL),
      )
        .put("orientation", latestPhoneOrientation ?: JSONObject.NULL)
        .put("orientationTimestampNs", latestPhoneOrientationNs ?: JSONObject.NULL)

      // Nanoseconds to milliseconds: for example, 5_250_000_000 ns becomes 5250 ms.
      val monotonicMs = event.timestamp / 1_000_000L
      // Sensor timestamps are nanoseconds on the elapsedRealtime clock, so the sample's age is
      // subtracted from the current wall time. For example, timestamp 5_000_000_000 gives 5000 ms;
      // with elapsedRealtime 6000 and currentTimeMillis 1_000_000, wallClockMs is 999_000, one
      // second before now.
      val wallClockMs = System.currentTimeMillis() + monotonicMs - SystemClock.elapsedRealtime()
      // A recording failure is logged and swallowed, so an exception never escapes the sensor
      // callback.
      runCatching { recorder.recordPhoneImu(sourceType, data.toString(), monotonicMs, wallClockMs) }
        .onFailure { error -> Log.e("ZennoNoBle", "PHONE_IMU_RECORD_FAILED", error) }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
  }
  /**
   * Built on first use, which can be the hub's first local publish.
   */
  private val transport by lazy {
    LanBioSignalTransport({ state ->
      if (state.has("gameVersion")) Log.i(
        "FormosaSportsLan",
        "connected gameVersion=${if (state.isNull("gameVersion")) "unreported" else state.getString("gameVersion")} host=${state.getString("host")} port=${state.getInt("port")}",
      )
      // Every state is forwarded. Only states that carry gameVersion are logged, and a null
      // gameVersion is logged as unreported.
      emit("LanStatus", state.toString())
    }, { message -> emit("LanMessage", message.toString()) })
  }
  private val hub = BioSignalHub(
    context,
    { batch -> emit("BioSignalBatch", batch.toString()) },
    { batch -> transport.publishLocal(batch) },
    { error -> emit("NativeError", JSONObject().put("message", error.message ?: "hub_error").toString()) },
  )
  /**
   * Built on first use. Its device-snapshot lambda reads ble, which is declared further down the
   * class.
   */
  private val sdk by lazy {
    NativeSdk(
      context.filesDir,
      hub.getNodeId(),
      { JSONArray(ble.snapshot().map(::deviceJson)) },
      { SystemClock.elapsedRealtime() },
      { System.currentTimeMillis() },
      { sample ->
        emit("NativeSignal", sample.toString())
        hub.publishNativeSignal(sample)
        // Project the streamed signal onto the process-wide signal bus.
        val optionalInt: (String) -> Int? = { k -> if (sample.has(k)) sample.optInt(k) else null }
        val optionalDouble: (String) -> Double? = { k -> if (sample.has(k)) sample.optDouble(k) else null }
        NativeSignalBus.shared.publish(
          NativeSignalSample(
            deviceId = sample.getString("deviceId"),
            monoMs = sample.getLong("monoMs"),
            utcMs = sample.getLong("utcMs"),
            semg = optionalInt("semg"),
            rms = optionalDouble("rms"),
            mav = optionalDouble("mav"),
            iemg = optionalDouble("iemg"),
            pitch = optionalDouble("pitch"),
            roll = optionalDouble("roll"),
            sourceId = sample.optString("sourceId"),
            clockDomain = sample.optString("clockDomain"),
            calibrationId = sample.optString("calibrationId").takeIf(String::isNotEmpty),
            sourcePacketId = sample.optString("sourcePacketId"),
            sourcePacketIds = sample.optJSONArray("sourcePacketIds")
              ?.let { array ->
                (0 until array.length()).map(array::getString)
              }
              .orEmpty(),
            deviceIds = sample.optJSONArray("deviceIds")
              ?.let { array ->
                (0 until array.length()).map(array::getString)
              }
              .orEmpty(),
            angleDeg = optionalDouble("angleDeg"),
            relativePitchDeg = optionalDouble("relativePitchDeg"),
            valid = sample.optBoolean("valid"),
            stale = sample.optBoolean("stale"),
          ),
        )
      },
      { event ->
        emit("NativeEvent", event.toString())
        hub.publishNativeEvent(event)
      },
    )
  }
  private val orientation = OrientationProcessor()
  private val attitudeEstimator = IhpssAttitudeEstimator()
  private val joyconMotionSources = ConcurrentHashMap<String, JoyCon2MotionSource>()
  private val ihpssMotionSources = ConcurrentHashMap<String, IhpssMotionSource>()
  // Gyro bias saved per device from an IHPSS source when that device disconnects unexpectedly.
  private val ihpssGyroBiasByDevice = ConcurrentHashMap<String, IhpssDeviceGyroBias>()
  private val phoneMotionSource = PhoneMotionSource("phone")
  private val latestMotionSamples = ConcurrentHashMap<String, TrackedMotionSample>()
  private val gripSetups = ConcurrentHashMap<String, GripSetup>()
  private val lastGripUpdates = ConcurrentHashMap<String, GripDetector.Update>()
  private val gripPoseHistories = ConcurrentHashMap<String, GripPoseHistory>()
  private val threeTapDetectors = ConcurrentHashMap<String, ThreeTapDetector>()
  private val tunnelDetectors = ConcurrentHashMap<String, TunnelDetector>()
  private val motionComparison = MotionComparisonTracker()
  // Name of the IHPSS calibration profile in use.
  @Volatile private var activeIhpssCalibrationProfile = "local"
  private val calibration = KneeCalibrationRepository(context)
  private var monitorAcceleration: Pair<Long, Vec3>? = null
  private var monitorGyroscope: Pair<Long, Vec3>? = null
  private val latestOrientationByDevice = ConcurrentHashMap<String, LiveOrientation>()
  // Created lazily so that constructing the module does not create the audio engine.
  private val gunAudioDelegate = lazy { GunAudio(context) }
  private val gripByDevice = ConcurrentHashMap<String, GripDetector>()
  private val activationByDevice = ConcurrentHashMap<String, ActivationDetector>()
  private val manuallyDisconnected = ConcurrentHashMap.newKeySet<String>()
  // Devices with an active BLE attention alert; cleared once packets flow again.
  private val nativeAttentionDevices = ConcurrentHashMap.newKeySet<String>()
  private val unityCompatDeviceIds =
    ConcurrentHashMap.newKeySet<String>()
  private val unityCompatResumeNative =
    ConcurrentHashMap<String, Boolean>()
  private val unityCompatTest = UnityBleCompatTest(context)
  private val wornCalibrationByDevice =
    ConcurrentHashMap<String, String>()
  private val lastDebugSignalByDevice =
    ConcurrentHashMap<String, Long>()
  private val lastSignalEmitByDevice = ConcurrentHashMap<String, Long>()
  private val ble = BleSessionClient(context)
  private val bleObserver = object : BleSessionObserver {
    override fun onPacket(
      id: String,
      uuid: UUID,
      bytes: ByteArray,
      monotonicMs: Long,
      wallClockMs: Long,
      receivedMonoNs: Long,
    ) {
      // remove returns true only when an alert was active, so the cleared alert is emitted once
      // per recovery rather than on every packet.
      if (nativeAttentionDevices.remove(id)) {
        emitBleAttention(
          deviceId = id,
          active = false,
          reason = "packet_flow_resumed",
        )
      }
      processPacket(id, uuid, bytes, monotonicMs, wallClockMs, receivedMonoNs)
    }
    override fun onAdapterStateChanged(enabled: Boolean) {
      this@BioSignalModule.onAdapterStateChanged(enabled)
    }
    override fun onUnexpectedDisconnect(id: String, reason: String) {
      // Every per-device detector and motion source is dropped, so a reconnect starts from fresh
      // state. The only thing carried over is the saved gyro bias.
      attitudeEstimator.reset(id)
      gripByDevice.remove(id)?.reset()
      latestMotionSamples.remove(id)
      gripSetups.remove(id)
      lastGripUpdates.remove(id)
      gripPoseHistories.remove(id)?.reset()
      threeTapDetectors.remove(id)?.reset()
      tunnelDetectors.remove(id)?.reset()
      joyconMotionSources.remove(id)?.reset()
      // The gyro bias is read before reset, so the saved state is taken ahead of reset.
      ihpssMotionSources.remove(id)?.also { source ->
        source.gyroBiasState()?.let { state -> ihpssGyroBiasByDevice[id] = state }
        source.reset()
      }
      wornCalibrationByDevice.remove(id)
      sdk.disconnected(id, reason)
      NativeSignalBus.shared.clear(id)
    }
    override fun onPacketStall(id: String, idleMs: Long) {
      // Unlike a reconnect failure, every stall report raises the alert again, even when the
      // device is already flagged.
      nativeAttentionDevices.add(id)
      // Stale samples are removed from the bus while the GATT connection is left open.
      NativeSignalBus.shared.clear(id)
      Log.e(
        "ZennoNoBle",
        "BLE_ATTENTION_REQUIRED device=$id idleMs=$idleMs action=alert_keep_gatt",
      )
      emitBleAttention(id, active = true, reason = "packet_inactivity", detail = "idleMs=$idleMs")
    }
    override fun onPacketQueueDrops(
      id: String,
      characteristic: String,
      droppedPackets: Long,
      reason: String,
      pending: Int,
    ) {
      Log.w(
        "ZennoNoBle",
        "PACKET_QUEUE_DROP device=$id characteristic=$characteristic count=$droppedPackets reason=$reason pending=$pending",
      )
      sdk.packetQueueOverflow(id, characteristic, droppedPackets, SystemClock.elapsedRealtime())
      emit(
        "NativeError",
        JSONObject()
          .put("code", "PACKET_QUEUE_OVERFLOW")
          .put("message", "$droppedPackets packets dropped from $characteristic ($reason)")
          .put("deviceId", id)
          .put("characteristic", characteristic)
          .put("droppedPackets", droppedPackets)
          .toString(),
      )
    }
    override fun onServiceReconnectReady(device: BleDeviceSnapshot) {
      bindings.markConnected(device.deviceId)
      persistConnectionEvent(device.deviceId, device.state.name, "service_auto_reconnect")
      emit("ConnectionState", deviceJson(device).toString())
      emit("DeviceReady", device.deviceId)
    }
    override fun onServiceReconnectFailed(deviceId: String, reason: String) {
      // Raise the attention alert only once per device until packets resume.
      if (nativeAttentionDevices.add(deviceId)) {
        emitBleAttention(
          deviceId,
          active = true,
          reason = "connection_failure",
          detail = reason,
        )
      }
      emit(
        "NativeError",
        JSONObject()
          .put("deviceId", deviceId)
          .put("message", reason)
          .toString(),
      )
    }
  }
  private val lifecycleReceiver = object : BroadcastReceiver() {
    override fun onReceive(receiverContext: Context?, intent: Intent?) {
      when (intent?.action) {
        // Reconnect bound devices when auto-reconnect is enabled.
        BLE_FOREGROUND -> if (bindings.autoReconnectEnabled()) {
          ble.scheduleBoundReconnects()
        }
        BLE_BACKGROUND -> scope.launch { ble.handleAppBackgrounded() }
        // An active recording keeps the BLE session alive.
        BLE_SESSION_END -> if (recorder.isRecording) {
          Log.w("ZennoNoBle", "SESSION_END_IGNORED recordingActive=true")
        } else {
          ble.cancelReconnects()
          scope.launch { ble.handleUiDestroyed() }
        }
        BLE_SCREEN_LOCKED -> scope.launch { ble.handleScreenLocked() }
      }
    }
  }

  init {
    // The loop runs on the IO dispatcher, but the tick itself is posted to the fitness lane. The
    // null check is repeated inside the lane task because liveCounter can be cleared before that
    // task runs.
    scope.launch {
      while (isActive) {
        delay(500)
        // Every 500 ms, tick the live fitness counter on the fitness lane and
        // publish the events it returns.
        if (liveCounter != null) {
          fitnessLane.post {
            try {
              liveCounter?.tick(SystemClock.elapsedRealtime())?.forEach { event -> publishFitnessEvent(event) }
            } catch (case: Throwable) {
              Log.e("ZennoNoBle", "FITNESS_COUNTER_TICK_FAILED", case)
            }
          }
        }
      }
    }
    // The observer is attached before any reconnect is scheduled below.
    ble.attach(bleObserver)
    val filter = IntentFilter().apply {
      addAction(BLE_FOREGROUND)
      addAction(BLE_BACKGROUND)
      addAction(BLE_SESSION_END)
      addAction(BLE_SCREEN_LOCKED)
    }
    // From API 33 the receiver is registered as not exported, so broadcasts from other apps do not
    // reach it.
    if (Build.VERSION.SDK_INT >= 33) {
      context.registerReceiver(lifecycleReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
    } else {
      @Suppress("UnspecifiedRegisterReceiverFlag") context.registerReceiver(lifecycleReceiver, filter)
    }
    // Reconnect on start when any bound device has auto-reconnect enabled.
    if (bindings.autoReconnectEnabled() && bindings.load().any { it.autoReconnect }) {
      ble.scheduleBoundReconnects()
    }
  }

  companion object {
    private const val BLE_FOREGROUND = "com.zennono.nativeapp.BLE_FOREGROUND"
    private const val BLE_BACKGROUND = "com.zennono.nativeapp.BLE_BACKGROUND"
    private const val BLE_SESSION_END = "com.zennono.nativeapp.BLE_SESSION_END"
    private const val BLE_SCREEN_LOCKED = "com.zennono.nativeapp.BLE_SCREEN_LOCKED"
  }
}
