/*
 * Bridges BLE sensor sessions, phone sensors, recording, LAN transport and signal processing into
 * one React Native module. JS calls it through promise methods and listens through named device
 * events. BLE packets enter through bleObserver.onPacket, are stored raw by the sdk first, and are
 * then decoded per characteristic into a JSONObject summary. Per-device state in concurrent maps
 * adds motion, grip, tap, tunnel, activation and calibration data to that summary, which goes to
 * the hub on every packet and to JS at most once per 33 ms per device. Connection callbacks, a
 * lifecycle broadcast receiver and a 500 ms fitness ticker use the same emit path, and per-device
 * state is dropped on disconnect while any learned IHPSS gyro bias is kept. Many promise methods
 * run on a supervisor scope on Dispatchers.IO, the fitness counter runs on its own lane, and
 * invalidate tears everything down in a fixed order.
 */
package com.zennono.biosignal.bridge

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import com.zennono.biosignal.api.BioSignalHub
import com.zennono.biosignal.audio.GunAudio
import com.zennono.biosignal.ble.AppBleLifecycle
import com.zennono.biosignal.ble.BindingRepository
import com.zennono.biosignal.ble.BleConnectionState
import com.zennono.biosignal.ble.BleDeviceSnapshot
import com.zennono.biosignal.ble.BleProtocol
import com.zennono.biosignal.ble.BleRuntimeSettings
import com.zennono.biosignal.ble.BleSafety
import com.zennono.biosignal.ble.BleSessionClient
import com.zennono.biosignal.ble.BleSessionObserver
import com.zennono.biosignal.ble.BoundDevice
import com.zennono.biosignal.ble.ReconnectPolicy
import com.zennono.biosignal.ble.UnityBleCompatTest
import com.zennono.biosignal.network.LanBioSignalTransport
import com.zennono.biosignal.protocol.AdtxPacket
import com.zennono.biosignal.protocol.Joycon2Protocol
import com.zennono.biosignal.protocol.PacketDecoder
import com.zennono.biosignal.recording.NativeRecorder
import com.zennono.biosignal.recording.NativeRecorderRuntime
import com.zennono.biosignal.recording.SessionMetadataStore
import com.zennono.biosignal.sdk.NativeSdk
import com.zennono.biosignal.signal.ActivationDetector
import com.zennono.biosignal.signal.ActivationEvent
import com.zennono.biosignal.signal.ActivationUpdate
import com.zennono.biosignal.signal.AttitudeEstimate
import com.zennono.biosignal.signal.GripDetector
import com.zennono.biosignal.signal.GripSetup
import com.zennono.biosignal.signal.IhpssAttitudeEstimator
import com.zennono.biosignal.signal.IhpssPoseCalibration
import com.zennono.biosignal.signal.KneeCalibrationRepository
import com.zennono.biosignal.signal.NativeSignalBus
import com.zennono.biosignal.signal.NativeSignalSample
import com.zennono.biosignal.signal.OrientationAngles
import com.zennono.biosignal.signal.OrientationProcessor
import com.zennono.biosignal.signal.SemgProcessor
import com.zennono.biosignal.signal.fitness.FitnessLane
import com.zennono.biosignal.signal.fitness.FitnessSessionLog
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
import com.zennono.nativeapp.SensorConnectionService
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Constructing the module already starts work: the init block launches the fitness ticker,
 * attaches the BLE observer, registers the lifecycle receiver and may schedule reconnects of bound
 * devices. Construction throws if the sensor service is missing.
 */
class BioSignalModule(internal val context: ReactApplicationContext) : NativeBioSignalSpec(context) {

  /**
   * Newest summary built by processPacket for any device. It is written before the UI throttle, so
   * getLatestSignal sees every decoded packet and not only the emitted ones. Volatile so readers
   * on other threads see the newest reference.
   */
  @Volatile private var latest: JSONObject? = null
  /**
   * Newest phone accelerometer values and their sensor timestamp in ns, written by
   * phoneSensorListener. Every phone IMU record copies them into its rawImu block, whichever
   * sensor fired.
   */
  internal var latestPhoneAcceleration: List<Double>? = null
  internal var latestPhoneAccelerationNs: Long? = null
  /**
   * Newest phone gyroscope values in rad/s and their timestamp in ns, copied into each later phone
   * IMU record in the same way as the acceleration.
   */
  internal var latestPhoneGyroscope: List<Double>? = null
  internal var latestPhoneGyroscopeNs: Long? = null
  /**
   * Phone orientation for IMU records. The accelerometer tilt fallback fills it only while it is
   * null. Every rotation-vector event overwrites it, so the fallback never replaces a
   * rotation-vector result once one exists.
   */
  internal var latestPhoneOrientation: JSONObject? = null
  internal var latestPhoneOrientationNs: Long? = null
  /**
   * Live fitness counter, or null when none runs. The 500 ms ticker and processPacket read it, and
   * tasks posted to fitnessLane recheck it by identity before they use it.
   */
  @Volatile internal var liveCounter: OnlineFitnessCounter? = null
  /**
   * Session log for the live counter. Events and frames are written only when the log's sessionId
   * matches the event's or the counter's, and closeCounterLog detaches it.
   */
  @Volatile internal var liveCounterLog: FitnessSessionLog? = null
  /**
   * Newest accelerometer reading seen by the pose monitor, as sensor timestamp in ns paired with
   * the vector. emitPhonePose fuses motion only when it and monitorGyroscope lie within 80 ms of
   * the rotation-vector timestamp.
   */
  private var monitorAcceleration: Pair<Long, Vec3>? = null
  private var monitorGyroscope: Pair<Long, Vec3>? = null
  /**
   * Non-null while the pose monitor runs. startPhonePoseMonitor uses it as its already-started
   * guard, and stopPhonePoseMonitor uses it as its nothing-to-stop guard.
   */
  @Volatile private var phonePoseThread: HandlerThread? = null
  /**
   * Non-null while phone IMU capture runs. startPhoneImuCapture refuses a second start while it is
   * set.
   */
  @Volatile private var phoneSensorThread: HandlerThread? = null
  /**
   * Reference source of the active recording. stopRecording clears it whether the stop succeeds or
   * fails.
   */
  @Volatile internal var recordingReferenceSource: String? = null
  /**
   * Fed by attachMotionToSummary with each device's gyro-bias readiness and sample time in ms.
   */
  internal val fitnessPreparation = FitnessPreparationLatch()
  /**
   * Single lane for all fitness counter work: ticks, frames and the stop in invalidate. post
   * reports false when a task is not accepted, and droppedTasks counts those refusals.
   */
  internal val fitnessLane = FitnessLane()
  /**
   * SupervisorJob keeps one failed coroutine from cancelling its siblings, such as the ticker or
   * other promise calls. The handler logs any uncaught failure and reports it to JS as
   * ModuleError.
   */
  private val scope =
    CoroutineScope(
      SupervisorJob() + Dispatchers.IO +
        CoroutineExceptionHandler { _, t ->
          Log.e("BioSignalModule", "Unhandled BioSignal coroutine failure", t)
          // JSONObject.put with a null value drops the key, so a throwable without a message
          // yields a ModuleError payload with no message field.
          emit("ModuleError", JSONObject().put("message", t.message).toString())
        },
    )
  internal val bleRuntimeSettings = BleRuntimeSettings(context)
  internal val bindings = BindingRepository(context)
  /**
   * One recorder shared through NativeRecorderRuntime for this files directory, keyed only by the
   * directory passed in.
   */
  internal val recorder = NativeRecorderRuntime.get(context.filesDir)
  internal val sessionMetadata = SessionMetadataStore(context.filesDir)
  /**
   * Construction fails at once when the sensor service is missing, because both phone listeners
   * and both start methods depend on this manager.
   */
  private val phoneSensorManager = context.getSystemService(SensorManager::class.java)
    ?: error("Sensor service is unavailable")
  /**
   * Listener for the pose monitor. Rotation-vector events produce a PhonePoseUpdate straight away.
   * Accelerometer and gyroscope events only refresh the readings that the next pose may fuse. All
   * callbacks run on the monitor's HandlerThread.
   */
  private val phonePoseListener = object : SensorEventListener {
    override fun onSensorChanged(event: SensorEvent) {
      when (event.sensor.type) {
        Sensor.TYPE_ROTATION_VECTOR -> emitPhonePose(event.values, event.timestamp)
        Sensor.TYPE_ACCELEROMETER -> monitorAcceleration = event.timestamp to Vec3(
          event.values[0].toDouble(), event.values[1].toDouble(), event.values[2].toDouble(),
        )
        Sensor.TYPE_GYROSCOPE -> monitorGyroscope = event.timestamp to Vec3(
          event.values[0].toDouble(), event.values[1].toDouble(), event.values[2].toDouble(),
        )
      }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
  }
  /**
   * Listener for phone IMU capture. Each accelerometer, gyroscope or rotation-vector event becomes
   * one JSON record for the recorder, and the early return ignores any other sensor type.
   */
  private val phoneSensorListener = object : SensorEventListener {
    override fun onSensorChanged(event: SensorEvent) {
      val sourceType = when (event.sensor.type) {
        Sensor.TYPE_ACCELEROMETER -> "accelerometer"
        Sensor.TYPE_GYROSCOPE -> "gyroscope"
        Sensor.TYPE_ROTATION_VECTOR -> "rotation_vector"
        else -> return
      }
      // The record is built from scratch per event. Shared state is limited to the latestPhone*
      // fields, which later records read back.
      val data = JSONObject()
      val values = event.values.map { value -> value.toDouble() }
      // Keys v0, v1 and so on hold every float the event carries, however many values the sensor
      // reports.
      event.values.forEachIndexed { index, value -> data.put("v$index", value) }
      data.put(
        "unit",
        when (event.sensor.type) {
          Sensor.TYPE_ACCELEROMETER -> "m/s^2"
          Sensor.TYPE_GYROSCOPE -> "rad/s"
          else -> "unitless"
        },
      )
      // The acceleration snapshot is updated before the rawImu block is built, so the record for
      // this event already contains its own values.
      if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
        latestPhoneAcceleration = values
        latestPhoneAccelerationNs = event.timestamp
        // The tilt fallback runs only while no orientation exists and only with at least three
        // axes. Gravity alone cannot give yaw, so yawAvailable is false. Example: x=0, y=0, z=9.81
        // gives pitch 0 and roll 0, and y=9.81, z=0 gives pitch atan2(9.81, 0) = 90.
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
      // The gyroscope snapshot is stored the same way, so later accelerometer or rotation-vector
      // records carry it too.
      if (event.sensor.type == Sensor.TYPE_GYROSCOPE) {
        latestPhoneGyroscope = values
        latestPhoneGyroscopeNs = event.timestamp
      }
      if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
        data.put("accelerationMps2", JSONArray(event.values.map { value -> value.toDouble() }))
      }
      if (event.sensor.type == Sensor.TYPE_GYROSCOPE) {
        data.put("angularVelocityRadPerSec", JSONArray(event.values.map { value -> value.toDouble() }))
        // Both units are kept. For example, 1 rad/s appears as about 57.3 deg/s.
        data.put("angularVelocityDegPerSec", JSONArray(event.values.map { value -> Math.toDegrees(value.toDouble()) }))
      }
      if (event.sensor.type == Sensor.TYPE_ROTATION_VECTOR) {
        // Android returns the quaternion as [w, x, y, z], and getOrientation fills [azimuth,
        // pitch, roll] in radians. The JSON below reorders the quaternion to x, y, z, w and
        // reports azimuth as yawDegrees.
        val quaternion = FloatArray(4)
        SensorManager.getQuaternionFromVector(quaternion, event.values)
        val rotationMatrix = FloatArray(9)
        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
        val orientation = FloatArray(3)
        SensorManager.getOrientation(rotationMatrix, orientation)
        // A rotation-vector orientation always replaces the stored one, including any tilt
        // fallback, so later accelerometer events stop running the fallback.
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
        // Only rotation-vector records keep the untouched float array here. The other two sensors
        // carry their values in the unit-specific arrays.
        data.put("rawSensorValues", JSONArray(values))
      }
      // Every record carries the newest acceleration and angular velocity together, whichever
      // sensor fired. A field stays JSON null until its sensor has reported once.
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

      // The sensor timestamp in ns becomes ms and is shifted onto the wall clock by the current
      // gap between currentTimeMillis and elapsedRealtime. Example: event at 5_000 ms with
      // elapsedRealtime 5_020 gives wall time now minus 20 ms.
      val monotonicMs = event.timestamp / 1_000_000L
      val wallClockMs = System.currentTimeMillis() + monotonicMs - SystemClock.elapsedRealtime()
      // A failed phone IMU write is only logged. BLE write failures instead abort the recording
      // through recordingFailure.
      runCatching { recorder.recordPhoneImu(sourceType, data.toString(), monotonicMs, wallClockMs) }
        .onFailure { error -> Log.e(TAG, "PHONE_IMU_RECORD_FAILED", error) }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
  }
  /**
   * Created on first use. The first callback logs states that report gameVersion and forwards
   * every state as LanStatus. The second forwards each incoming message as LanMessage.
   */
  internal val transport by lazy {
    LanBioSignalTransport({ state ->
      if (state.has("gameVersion")) Log.i(
        "FormosaSportsLan",
        "connected gameVersion=${if (state.isNull("gameVersion")) "unreported" else state.getString("gameVersion")} host=${state.getString("host")} port=${state.getInt("port")}",
      )
      // Every state is forwarded, not only the ones logged above.
      emit("LanStatus", state.toString())
    }, { message -> emit("LanMessage", message.toString()) })
  }
  /**
   * Hub batches go to JS as BioSignalBatch and to the LAN transport's local publish. Hub errors
   * become NativeError, with hub_error when the error has no message.
   */
  internal val hub = BioSignalHub(
    context,
    { batch -> emit("BioSignalBatch", batch.toString()) },
    { batch -> transport.publishLocal(batch) },
    { error -> emit("NativeError", JSONObject().put("message", error.message ?: "hub_error").toString()) },
  )
  /**
   * Lazily built SDK that stores raw packets and derives metrics. It gets the files directory, the
   * hub node id, a supplier of device JSON, both clocks, a signal sink and an event sink.
   */
  internal val sdk by lazy {
    NativeSdk(
      context.filesDir,
      hub.nodeId,
      { JSONArray(ble.snapshot().map(::deviceJson)) },
      { SystemClock.elapsedRealtime() },
      { System.currentTimeMillis() },
      { sample ->
        emit("NativeSignal", sample.toString())
        // Each streamed sample goes to JS first, then to the hub, then to the process-wide bus
        // below.
        hub.publishNativeSignal(sample)
        // Project the streamed signal onto the process-wide signal bus.
        val optionalInt: (String) -> Int? = { k -> if (sample.has(k)) sample.optInt(k) else null }
        val optionalDouble: (String) -> Double? = { k -> if (sample.has(k)) sample.optDouble(k) else null }
        // deviceId, monoMs and utcMs are read with getString and getLong, which throw when the key
        // is missing. String ids read with optString become empty strings when absent, except
        // calibrationId, which becomes null when empty.
        NativeSignalBus.shared.publish(
          NativeSignalSample(
            deviceId = sample.getString("deviceId"),
            receivedMonoMs = sample.getLong("monoMs"),
            receivedAtMs = sample.getLong("utcMs"),
            semgAdc = optionalInt("semg"),
            rms = optionalDouble("rms"),
            mav = optionalDouble("mav"),
            iemg = optionalDouble("iemg"),
            pitchDeg = optionalDouble("pitch"),
            rollDeg = optionalDouble("roll"),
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
  /**
   * One processor is shared by every device, so publishOrientationSample locks on it around each
   * calculate call.
   */
  private val orientation = OrientationProcessor()
  /**
   * Keeps attitude state per device id. Both disconnect paths reset the device's entry so a
   * reconnect starts a fresh estimate.
   */
  private val attitudeEstimator = IhpssAttitudeEstimator()
  /**
   * Per-device motion sources created on the first packet of their kind. Both disconnect paths
   * remove and reset them.
   */
  internal val joyconMotionSources = ConcurrentHashMap<String, JoyCon2MotionSource>()
  internal val ihpssMotionSources = ConcurrentHashMap<String, IhpssMotionSource>()
  // Gyro bias saved per device from an IHPSS source when that device disconnects unexpectedly.
  internal val ihpssGyroBiasByDevice = ConcurrentHashMap<String, IhpssDeviceGyroBias>()
  /**
   * Its id phone matches the latestMotionSamples key that stopPhonePoseMonitor removes.
   */
  internal val phoneMotionSource = PhoneMotionSource("phone")
  /**
   * Newest tracked sample per device, written by attachMotionToSummary. processPacket reads it to
   * build fitness frames, and each disconnect path removes it.
   */
  internal val latestMotionSamples = ConcurrentHashMap<String, TrackedMotionSample>()
  /**
   * Active grip setup per device. processPacket only reads it and feeds it each grip update.
   */
  internal val gripSetups = ConcurrentHashMap<String, GripSetup>()
  /**
   * Newest grip update per device, replaced on every 3A01 packet.
   */
  internal val lastGripUpdates = ConcurrentHashMap<String, GripDetector.Update>()
  /**
   * Recent pose history per device, used to find the pre-grip quaternion reported with a GRIPPED
   * event.
   */
  private val gripPoseHistories = ConcurrentHashMap<String, GripPoseHistory>()
  /**
   * Tap detector per device, created on first use.
   */
  internal val threeTapDetectors = ConcurrentHashMap<String, ThreeTapDetector>()
  /**
   * Tunnel detector per device, built by newTunnelDetector so that state changes are recorded and
   * emitted.
   */
  internal val tunnelDetectors = ConcurrentHashMap<String, TunnelDetector>()
  /**
   * Pairs motion gestures from different sources. onSample returns a comparison only when it has a
   * pair.
   */
  internal val motionComparison = MotionComparisonTracker()
  // Name of the IHPSS calibration profile in use.
  @Volatile internal var activeIhpssCalibrationProfile = "local"
  /**
   * Stores the instantaneous knee pose calibration and its profile, which addCalibrationSummary
   * reads on every non-JOYCON2 packet.
   */
  private val calibration = KneeCalibrationRepository(context)
  /**
   * Newest pitch and roll per device with its receive time. Calibration and the relative delta
   * both reject entries older than MAX_CALIBRATION_ORIENTATION_AGE_MS.
   */
  private val latestOrientationByDevice = ConcurrentHashMap<String, LiveOrientation>()
  // Created lazily so that constructing the module does not create the audio engine.
  internal val gunAudioDelegate = lazy { GunAudio(context) }
  internal val gunAudio: GunAudio by gunAudioDelegate
  /**
   * Grip detector per device. A setup RESET_BASELINE replaces the entry with a new detector.
   */
  internal val gripByDevice = ConcurrentHashMap<String, GripDetector>()
  /**
   * Activation detector per device, created through putIfAbsent in addActivationSample or getOrPut
   * on the ADTX path.
   */
  private val activationByDevice = ConcurrentHashMap<String, ActivationDetector>()
  /**
   * Ids the user disconnected. Automatic reconnects skip them. Unexpected disconnects, connect,
   * bindDevices, manual reconnects and reconnectBoundDevices remove them.
   */
  internal val manuallyDisconnected = ConcurrentHashMap.newKeySet<String>()
  // Devices with an active BLE attention alert; cleared once packets flow again.
  private val nativeAttentionDevices = ConcurrentHashMap.newKeySet<String>()
  /**
   * Devices currently handed to the compat test. connect rejects them, and
   * reconnectBoundDevicesInternal and reconnectOne skip them.
   */
  private val unityCompatDeviceIds =
    ConcurrentHashMap.newKeySet<String>()
  /**
   * Per compat-test device: whether stopUnityCompatTest should schedule a native reconnect
   * afterwards.
   */
  private val unityCompatResumeNative =
    ConcurrentHashMap<String, Boolean>()
  internal val unityCompatTest = UnityBleCompatTest(context)
  internal val wornCalibrationByDevice =
    ConcurrentHashMap<String, String>()
  /**
   * Last debug log time per device, used to keep debug summaries at one per 100 ms.
   */
  private val lastDebugSignalByDevice =
    ConcurrentHashMap<String, Long>()
  /**
   * Last JS SignalUpdate time per device, used by the 33 ms throttle in processPacket.
   */
  private val lastSignalEmitByDevice = ConcurrentHashMap<String, Long>()
  /**
   * Session client with two callbacks. Every state change emits the full device list and the
   * changed device, then persists the event with the client's last event text.
   */
  internal val ble = BleSessionClient(context).also { client ->
        client.onStateChanged = { device: BleDeviceSnapshot, state: BleConnectionState ->
            emit("ConnectionState", client.snapshot().joinToString(prefix = "[", postfix = "]") { deviceJson(it).toString() })
            emit("DeviceReady", deviceJson(device).toString())
            persistConnectionEvent(device.deviceId, state.name, client.lastEvent(device.deviceId))
            if (state == BleConnectionState.RECONNECTING) {
                // RECONNECTING is also reported as a NativeError, so JS sees reconnect attempts in
                // its error stream.
                emit(
                    "NativeError",
                    JSONObject()
                        .put("source", "BLE")
                        .put("deviceId", device.deviceId)
                        .put("message", "ble_reconnecting")
                        .toString()
                )
            }
            when (state) {
                // Only READY starts the sensor connection service.
                BleConnectionState.READY -> startSensorConnectionService("com.zennono.nativeapp.SENSOR_LINK_ENSURE_RUNNING")
                // These three states are persisted a second time with a fixed detail message,
                // after the generic record above.
                BleConnectionState.PERMISSION_REQUIRED -> persistConnectionEvent(device.deviceId, state.name, "권한 확인 필요")
                BleConnectionState.DEVICE_OFF -> persistConnectionEvent(device.deviceId, state.name, "Bluetooth 꺼짐")
                BleConnectionState.DISCONNECTED -> persistConnectionEvent(device.deviceId, state.name, "연결 끊김")
                else -> {}
            }
        }
        // On an unexpected drop, the device's manual flag is cleared, the service is told to fail
        // for it, and the drop is persisted and reported. ReconnectPolicy, with manual=false, then
        // decides whether to reconnect.
        client.onUnexpectedDisconnect = { deviceId, previousState ->
            manuallyDisconnected.remove(deviceId)
            BackgroundServiceActions.fail(
                context = context,
                reason = "장치 연결이 예기치 않게 끊겨 서비스를 중지했습니다.",
                deviceId = deviceId
            )
            persistConnectionEvent(deviceId, previousState.name, "unexpected_disconnect")
            emit(
                "NativeError",
                JSONObject()
                    .put("source", "BLE")
                    .put("deviceId", deviceId)
                    .put("message", "unexpected_disconnect")
                    .toString()
            )
            val policyPassed = ReconnectPolicy.shouldAttempt(
                globalEnabled = bindings.autoReconnectEnabled(),
                deviceEnabled = bindings.deviceAutoReconnect(deviceId),
                manual = false
            )
            if (policyPassed) {
                // scheduleReconnect returns the attempt count. The exhausted warning is sent for
                // the attempt that reaches MAX_BACKOFF_ATTEMPT and for each later one.
                val attempts = client.scheduleReconnect(deviceId)
                if (attempts >= ReconnectPolicy.MAX_BACKOFF_ATTEMPT) {
                    emit(
                        "NativeError",
                        JSONObject()
                            .put("source", "BLE")
                            .put("deviceId", deviceId)
                            .put("message", "ble_reconnect_exhausted")
                            .toString()
                    )
                }
            }
        }
    }
  /**
   * Receives packets, stalls, queue drops and reconnect results from the session client, and
   * routes them into processing, alerts and per-device state resets.
   */
  private val bleObserver = object : BleSessionObserver {
    override fun onPacket(
      id: String,
      uuid: UUID,
      bytes: ByteArray,
      monotonicMs: Long,
      wallClockMs: Long,
      receivedMonoNs: Long,
    ) {
      // remove returns true only when the device had an active alert, so the clearing event is
      // sent once per alert and not once per packet.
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
    // Drops every per-device estimator and detector so that a reconnect starts from fresh state.
    // The IHPSS gyro bias is saved before reset so the next IhpssMotionSource can start from it.
    override fun onUnexpectedDisconnect(id: String, reason: String) {
      attitudeEstimator.reset(id)
      gripByDevice.remove(id)?.reset()
      latestMotionSamples.remove(id)
      gripSetups.remove(id)
      lastGripUpdates.remove(id)
      gripPoseHistories.remove(id)?.reset()
      threeTapDetectors.remove(id)?.reset()
      tunnelDetectors.remove(id)?.reset()
      joyconMotionSources.remove(id)?.reset()
      ihpssMotionSources.remove(id)?.also { source ->
        source.gyroBiasState()?.let { state -> ihpssGyroBiasByDevice[id] = state }
        source.reset()
      }
      wornCalibrationByDevice.remove(id)
      // The sdk and the signal bus are told last, after the local state is gone.
      sdk.disconnected(id, reason)
      NativeSignalBus.shared.clear(id)
    }
    // A stall only raises the attention alert and clears the bus entry. The log text says GATT is
    // kept, and no disconnect is made here.
    override fun onPacketStall(id: String, idleMs: Long) {
      nativeAttentionDevices.add(id)
      NativeSignalBus.shared.clear(id)
      Log.e(
        TAG,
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
        TAG,
        "PACKET_QUEUE_DROP device=$id characteristic=$characteristic count=$droppedPackets reason=$reason pending=$pending",
      )
      // The sdk gets the drop count with the current elapsedRealtime before JS is told through
      // PACKET_QUEUE_OVERFLOW.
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
    // Reconnects made by the service are marked connected and persisted like manual ones.
    // DeviceReady here carries the bare device id, as in connect, while onStateChanged sends
    // device JSON under the same event name.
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
      // The NativeError carries the reason for every failure, including repeats that raised no new
      // alert.
      emit(
        "NativeError",
        JSONObject()
          .put("deviceId", deviceId)
          .put("message", reason)
          .toString(),
      )
    }
  }
  /**
   * Reacts to the app's lifecycle broadcasts. The scan stop and disconnect helpers run inside
   * scope.launch, off the receiver's onReceive call.
   */
  private val lifecycleReceiver = object : BroadcastReceiver() {
    override fun onReceive(receiverContext: Context?, intent: Intent?) {
      when (intent?.action) {
        // Reconnect bound devices when auto-reconnect is enabled.
        AppBleLifecycle.ACTION_FOREGROUND -> if (bindings.autoReconnectEnabled()) {
          ble.scheduleBoundReconnects()
        }
        AppBleLifecycle.ACTION_BACKGROUND -> scope.launch { lifecycleStopScan() }
        // An active recording keeps the BLE session alive.
        AppBleLifecycle.ACTION_SESSION_END -> if (recorder.isRecording) {
          Log.w(TAG, "SESSION_END_IGNORED recordingActive=true")
        } else {
          // Pending reconnects are cancelled before the disconnect coroutine starts, so a
          // scheduled reconnect cannot reopen a link that lifecycleDisconnectAll is closing.
          ble.cancelReconnects()
          scope.launch { lifecycleDisconnectAll() }
        }
        AppBleLifecycle.ACTION_SCREEN_LOCKED -> scope.launch { lifecycleStopScanOnScreenLock() }
      }
    }
  }

  init {
    // This loop runs for the module's lifetime and ends when invalidate cancels scope.
    scope.launch {
      while (isActive) {
        delay(500)
        // Every 500 ms, tick the live fitness counter on the fitness lane and
        // publish the events it returns.
        if (liveCounter != null) {
          // The null check happens off the lane and the task reads liveCounter again, so a counter
          // stopped between the two yields no tick. A failing tick is logged and does not end the
          // loop.
          fitnessLane.post {
            try {
              liveCounter?.tick(SystemClock.elapsedRealtime())?.forEach { event -> publishFitnessEvent(event) }
            } catch (error: Throwable) {
              Log.e(TAG, "FITNESS_COUNTER_TICK_FAILED", error)
            }
          }
        }
      }
    }
    // The observer is attached before reconnects can be scheduled below, so packets from an early
    // reconnect already reach processPacket.
    ble.attach(bleObserver)
    val filter = IntentFilter().apply {
      addAction(AppBleLifecycle.ACTION_FOREGROUND)
      addAction(AppBleLifecycle.ACTION_BACKGROUND)
      addAction(AppBleLifecycle.ACTION_SESSION_END)
      addAction(AppBleLifecycle.ACTION_SCREEN_LOCKED)
    }
    // From API 33 the receiver can be registered with an export flag. RECEIVER_NOT_EXPORTED limits
    // it to broadcasts from inside the app.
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
    /**
     * 33 ms allows about 30 SignalUpdate events per second per device.
     */
    private const val UI_SIGNAL_INTERVAL_MS = 33L
    /**
     * Orientations older than one second are not used for calibration or for relative deltas.
     */
    private const val MAX_CALIBRATION_ORIENTATION_AGE_MS = 1_000L
    const val NAME = "NativeBioSignal"
    private const val TAG = "ZennoNoBle"
  }

    /**
     * The field is cleared before close runs, so a failing close still leaves no log attached and
     * a second call returns at once.
     */
    internal fun closeCounterLog(reason: String) {
        val log = liveCounterLog ?: return
        liveCounterLog = null
        runCatching { log.close(reason) }
            .onFailure { Log.w(TAG, "FITNESS_LOG_CLOSE_FAILED", it) }
    }

    /**
     * Writes the event to the session log only when the log's sessionId equals the event's
     * sessionId entry, then emits it to JS and publishes it on the hub. While recording, it also
     * stores the event as a fitness connection event, and a failed write is only logged.
     */
    internal fun publishFitnessEvent(event: OnlineFitnessCounter.Event) {
        liveCounterLog?.takeIf { it.sessionId == event.data["sessionId"] }?.event(event)
        // The event's data map is copied into new JSON, and type, monoMs and emittedAtMs are then
        // added, overwriting any same-named keys.
        val summary = JSONObject(event.data)
            .put("type", event.type)
            .put("monoMs", event.monoMs)
            .put("emittedAtMs", android.os.SystemClock.elapsedRealtime())
        emit("OnlineFitnessEvent", summary.toString())
        hub.publishEvent(event.type, "fitness", event.monoMs, summary)
        runCatching {
            if (recorder.isRecording) {
                recorder.recordConnectionEvent(
                    "fitness", event.type, event.monoMs, System.currentTimeMillis(), summary.toString()
                )
            }
        }.onFailure { Log.w(TAG, "FITNESS_EVENT_RECORD_FAILED", it) }
    }

    /**
     * Turns one rotation-vector event into a PhonePoseUpdate. Any failure, such as a short vector,
     * is logged and the update is dropped.
     */
    private fun emitPhonePose(rotationVector: FloatArray, timestampNs: Long) {
        runCatching {
            val quaternion = FloatArray(4)
            android.hardware.SensorManager.getQuaternionFromVector(quaternion, rotationVector)
            val rotationMatrix = FloatArray(9)
            android.hardware.SensorManager.getRotationMatrixFromVector(rotationMatrix, rotationVector)
            val orientation = FloatArray(3)
            android.hardware.SensorManager.getOrientation(rotationMatrix, orientation)
            // Example: timestamp 5_000_123_456 ns gives monoMs 5_000. If elapsedRealtime now reads
            // 5_010, wallMs is currentTimeMillis minus 10.
            val monoMs = timestampNs / 1_000_000L
            // Shift the sensor's monotonic timestamp onto the wall clock.
            val wallMs = System.currentTimeMillis() +
                monoMs - android.os.SystemClock.elapsedRealtime()
            val summary = JSONObject()
                .put("platform", "android")
                .put("pitchDegrees", Math.toDegrees(orientation[1].toDouble()))
                .put("rollDegrees", Math.toDegrees(orientation[2].toDouble()))
                .put("yawDegrees", Math.toDegrees(orientation[0].toDouble()))
                .put("quaternionXYWZ", JSONArray(
                    listOf(
                        quaternion[1], quaternion[2], quaternion[3], quaternion[0]
                    ).map { it.toDouble() }
                ))
                .put("receivedMonoMs", monoMs)
                .put("receivedAtMs", wallMs)
                .put("referenceFrame", "android_rotation_vector")
            // Both readings are copied once into locals, so the freshness checks and the fusion
            // use the same pair.
            val acceleration = monitorAcceleration
            val gyroscope = monitorGyroscope
            // Only fuse motion when both inertial readings are within 80 ms of the pose.
            if (acceleration != null && gyroscope != null &&
                abs(timestampNs - acceleration.first) < 80_000_000L &&
                abs(timestampNs - gyroscope.first) < 80_000_000L
            ) {
                // The quaternion is passed as x, y, z, w, reordered from Android's w, x, y, z.
                val motion = phoneMotionSource.onExternalPose(
                    timestampNs = timestampNs,
                    q = doubleArrayOf(
                        quaternion[1].toDouble(),
                        quaternion[2].toDouble(),
                        quaternion[3].toDouble(),
                        quaternion[0].toDouble()
                    ),
                    accMps2 = acceleration.second,
                    gyroRadPerSec = gyroscope.second,
                )
                // Fused samples also update latestMotionSamples under phone and may emit gesture
                // events through attachMotionToSummary.
                attachMotionToSummary(summary, motion, monoMs, wallMs)
            }
            emit("PhonePoseUpdate", summary.toString())
        }.onFailure { Log.e(TAG, "PHONE_POSE_UPDATE_FAILED", it) }
    }

    /**
     * Starts the pose monitor once. The rotation vector is required and throws when absent.
     * Accelerometer and gyroscope are optional, and their registration results are ignored:
     * without them poses still emit but motion is never fused.
     */
    internal fun startPhonePoseMonitor() {
        if (phonePoseThread != null) return
        val manager = phoneSensorManager
        val sensor = manager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
            ?: error("Phone rotation-vector sensor is unavailable")
        // All three listeners share one HandlerThread, so monitorAcceleration, monitorGyroscope
        // and emitPhonePose are used on one thread.
        val thread = HandlerThread("zennono-phone-pose").apply { start() }
        try {
            check(
                manager.registerListener(
                    phonePoseListener,
                    sensor,
                    SensorManager.SENSOR_DELAY_GAME,
                    Handler(thread.looper)
                )
            )
            listOf(
                Sensor.TYPE_ACCELEROMETER,
                Sensor.TYPE_GYROSCOPE
            ).forEach { type ->
                manager.getDefaultSensor(type)?.let {
                    manager.registerListener(
                        phonePoseListener,
                        it,
                        SensorManager.SENSOR_DELAY_GAME,
                        Handler(thread.looper)
                    )
                }
            }
            // The thread is stored only after registration succeeds, so a failed start leaves the
            // monitor stopped and a later start can retry.
            phonePoseThread = thread
        } catch (error: Throwable) {
            // Unregistering the whole listener covers any sensor registered before the failure.
            // The error is then rethrown to the caller.
            manager.unregisterListener(phonePoseListener)
            thread.quitSafely(); throw error
        }
    }

    /**
     * Unregisters, waits up to 2 s for the thread to end, and clears the fused readings, the phone
     * motion source and the phone sample, so a later start fuses nothing stale.
     */
    internal fun stopPhonePoseMonitor() {
        val thread = phonePoseThread ?: return
        phoneSensorManager.unregisterListener(phonePoseListener)
        thread.quitSafely(); runCatching { thread.join(2_000) }
        phonePoseThread = null
        monitorAcceleration = null
        monitorGyroscope = null
        phoneMotionSource.reset()
        latestMotionSamples.remove("phone")
    }

    /**
     * The callback records a connection event named TUNNEL_ plus the state and emits
     * TunnelStateEvent. A failed record is dropped silently and does not abort the recording.
     */
    private fun newTunnelDetector(id: String): TunnelDetector =
        TunnelDetector { state: String, signedAngleDegrees: Double, monoMs: Long ->
            val summary = JSONObject()
                .put("deviceId", id)
                .put("state", state)
                .put("signedAngleDegrees", signedAngleDegrees)
                .put("monoMs", monoMs)
                .put("receivedAtMs", System.currentTimeMillis())
            runCatching {
                recorder.recordConnectionEvent(id, "TUNNEL_$state", monoMs, detail = summary.toString())
            }
            emit("TunnelStateEvent", summary.toString())
        }

  /**
   * Handles one BLE notification. It stores the raw frame, then decodes by protocol and
   * characteristic into a summary, merges calibration and derived metrics, feeds the fitness
   * counter, publishes to the hub, and emits to JS under the 33 ms per-device throttle. Any decode
   * or consumer error becomes a NativeError and is reported to the sdk against the stored frame.
   */
  private fun processPacket(
    id: String,
    uuid: UUID,
    bytes: ByteArray,
    monotonicMs: Long,
    wallClockMs: Long,
    receivedMonoNs: Long,
  ) {
    val frame = try {
      // The raw packet is persisted before decoding, the throttled UI/tracking
      // path below and the derived metrics.
      sdk.recordRaw(id, uuid.toString(), bytes, monotonicMs, wallClockMs, receivedMonoNs)
    } catch (error: Throwable) {
      // A raw storage failure aborts the recording and drops this packet: nothing is decoded,
      // published or emitted for it.
      recordingFailure(error)
      return
    }
    // Joy-Con 2 devices skip the calibration summary and derived metrics below.
    val isJoycon2 = ble.protocolOf(id) == BleProtocol.JOYCON2
    // Every summary starts with the device and both receive times, and each branch adds its own
    // fields.
    val summary = JSONObject()
      .put("deviceId", id)
      .put("receivedAtMs", wallClockMs)
      .put("receivedMonoMs", monotonicMs)
    try {
      // The JOYCON2 input check comes first. The two legacy IHPSS characteristics are then matched
      // by UUID, and any other UUID is parsed as ADTX, including JOYCON2 packets on other
      // characteristics.
      when {
        isJoycon2 && uuid == Joycon2Protocol.input -> {
          val imu = Joycon2Protocol.decodeImu(bytes)
          val estimate = attitudeEstimator.updateJoycon2(
            id,
            imu.accelerationRaw,
            imu.angularVelocityRaw,
            imu.packetId.toLong(),
          )
          // The motion source is given the receive time in ns at millisecond resolution:
          // monotonicMs times 1_000_000.
          val motionSource = joyconMotionSources.getOrPut(id) { JoyCon2MotionSource(id) }
          val motionSample = motionSource.onNotification(bytes, monotonicMs * 1_000_000L)
          val angles = estimate.toOrientationAngles()
          // The orientation JSON is built only while recording, since only the recorder uses it on
          // this path.
          if (recorder.isRecording) {
            val orientation = orientationJson(
              angles,
              "mahony_6axis_zaru",
              referenceFrame = "joycon_sensor",
              estimate = estimate,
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
            .put("accX", imu.accelerationMps2[0])
            .put("accY", imu.accelerationMps2[1])
            .put("accZ", imu.accelerationMps2[2])
            .put("accXRaw", imu.accelerationRaw[0])
            .put("accYRaw", imu.accelerationRaw[1])
            .put("accZRaw", imu.accelerationRaw[2])
            .put("gyroXRaw", imu.angularVelocityRaw[0])
            .put("gyroYRaw", imu.angularVelocityRaw[1])
            .put("gyroZRaw", imu.angularVelocityRaw[2])
            .put("pitch", angles.pitch)
            .put("roll", angles.roll)
            .put("quaternionXYWZ", JSONArray(estimate.quaternionXyzw))
            .put("poseReceivedAtMs", wallClockMs)
            .put("poseReceivedMonoMs", monotonicMs)
          motionSample?.let {
            attachMotionToSummary(summary, it, monotonicMs, wallClockMs)
          }
        }
        // A 3A11 packet carries a batch of sEMG samples. RMS, MAV and iEMG cover the whole batch,
        // while semg reports the last sample. require turns an empty batch into an exception that
        // the outer catch reports as NativeError.
        uuid == BleSafety.rawSemg -> {
          val legacy = PacketDecoder.legacy3a11(bytes)
          val values = legacy.semgValues
          require(values.isNotEmpty()) { "3A11 contains no sEMG samples" }
          val features = SemgProcessor.compute(values)
          summary
            .put("semg", values.last())
            .put("rms", features.rms)
            .put("mav", features.mav)
            .put("iemg", features.iemg)
            .put("sampleCount", values.size)
            .put("deviceTimestamp", legacy.deviceTimeUnsignedMs)
            .put("sourceCharacteristic", "3A11")
        }
        uuid == BleSafety.semgImu -> {
          val legacy = PacketDecoder.legacy3a01(bytes)
          // The active calibration profile and any saved gyro bias are passed in only when the
          // source is created. Changing activeIhpssCalibrationProfile later does not reach an
          // existing source.
          val motionSource = ihpssMotionSources.getOrPut(id) {
            IhpssMotionSource(
              deviceId = id,
              calibration = IhpssPoseCalibration.byName(activeIhpssCalibrationProfile),
              initialGyroBias = ihpssGyroBiasByDevice[id],
            )
          }
          // 3A01 motion uses the nanosecond receive time, unlike the JOYCON2 path, which only has
          // milliseconds.
          val motionSample = motionSource.on3A01(bytes, receivedMonoNs)
          if (motionSample == null) {
            // A null sample marks a duplicated timestamp; the raw packet was already recorded above.
            Log.w(TAG, "POSE_DUPLICATE_TIMESTAMP device=$id rawMs=${legacy.deviceTimeUnsignedMs}")
            // This write is not wrapped in runCatching, so a recorder failure here goes to the
            // outer catch and becomes a packet failure instead of a recording abort.
            recorder.recordConnectionEvent(
              id,
              "POSE_DUPLICATE_TIMESTAMP",
              monotonicMs,
              wallClockMs,
              "rawMs=${legacy.deviceTimeUnsignedMs}; original packet retained",
            )
            // The return skips the summary, hub publish, fitness frame and UI emit for this
            // packet.
            return
          }
          // The tap detector sees every non-duplicate sample. A returned event is stored as a
          // connection event and emitted to JS.
          val tapDetector = threeTapDetectors.getOrPut(id) { ThreeTapDetector() }
          tapDetector.add(
            timestampNs = motionSample.sampleMonotonicNs,
            linearAccelerationWorldMps2 = motionSample.linearAccelerationWorldMps2,
            gyroWorldRadPerSec = motionSample.gyroWorldRadPerSec,
            quaternionXyzw = motionSample.quaternionXyzw,
            gap = motionSample.orientationHadGap,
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
            // Only a count of 2 maps to the two-tap name. Every other count is recorded as
            // THREE_TAPS_RECOGNIZED.
            val eventName = if (event.tapCount == 2) {
              "TWO_TAPS_RECOGNIZED"
            } else {
              "THREE_TAPS_RECOGNIZED"
            }
            runCatching {
              recorder.recordConnectionEvent(
                id,
                eventName,
                monotonicMs,
                wallClockMs,
                payload.toString(),
              )
            }.onFailure(::recordingFailure)
            // TapEvent is sent for every recognised sequence. ThreeTapEvent and TwoTapEvent are
            // sent only for counts of exactly 3 or 2.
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
          // Stored before the recording check, so calibration and relative deltas work whether or
          // not a session is recording.
          recordOrientationForCalibration(id, angles, monotonicMs)
          if (recorder.isRecording) {
            runCatching {
              val orientation = orientationJson(
                angles,
                "ihpss-pose-v1",
                referenceFrame = "gravity_aligned_local",
                motionSample = motionSample,
              )
              // The full IHPSS record includes raw and scaled axes, the single sEMG value, device
              // and aligned times, and the alignment JSON. A failed write aborts the recording.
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
          // batteryRaw becomes JSON null when the packet has no extra raw value.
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
          // This must run before the fitness block at the end, which reads latestMotionSamples[id]
          // and checks its sourcePacketId against this summary.
          attachMotionToSummary(summary, motionSample, monotonicMs, wallClockMs)
          // The history stores every sample's quaternion and gap flag, so a later GRIPPED event
          // can find a pose from before the grip.
          val poseHistory = gripPoseHistories.getOrPut(id) { GripPoseHistory() }
          poseHistory.add(
            monoMs = monotonicMs,
            quaternion = motionSample.quaternionXyzw,
            gap = motionSample.orientationHadGap,
          )
          val detector = gripByDevice.getOrPut(id) { GripDetector() }
          // The grip detector sees one sEMG value per 3A01 packet with the packet's receive time.
          val grip = detector.add(legacy.semg, monotonicMs)
          lastGripUpdates[id] = grip
          val setup = gripSetups[id]
          val setupAction = setup?.add(grip, monotonicMs)
          // On RESET_BASELINE the detector is replaced and keeps its difficulty, defaulting to
          // LOW, plus the setup's peak envelope. The grip update already computed for this packet
          // comes from the old detector.
          if (setupAction == GripSetup.Action.RESET_BASELINE) {
            gripByDevice[id] = GripDetector(
              difficulty = gripByDevice[id]?.difficulty ?: GripDetector.Difficulty.LOW,
              gripCalibrationEnvelope = setup?.peakEnvelope,
            )
          }
          // The grip block is added to every 3A01 summary. setupPhase appears only while a setup
          // exists.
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
          // Debug logging runs only in debuggable builds and at most once per 100 ms per device.
          // Example: logs at 1_000 then skipped at 1_050 and logged again at 1_100.
          if ((context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            val now = monotonicMs
            val lastDebug = lastDebugSignalByDevice[id] ?: 0L
            if (now - lastDebug >= 100L) {
              lastDebugSignalByDevice[id] = now
              Log.d("ZennoNoLive", summary.toString())
            }
          }
          // A grip event is sent when the detector reports an onset or a release in this update.
          if (grip.onsetMs != null || grip.released) {
            // The grip block is copied through its string form, so the keys added to the payload
            // do not leak into the summary's grip object.
            val payload = JSONObject(summary.getJSONObject("grip").toString()).apply {
              put("deviceId", id)
              put("phase", if (grip.released) "RELEASED" else "GRIPPED")
              // Released events use releaseStartedAtMs and grip events use onsetMs. When that
              // value is null, the current packet time is used.
              put("onsetMonoMs", if (grip.released) {
                grip.releaseStartedAtMs
              } else {
                grip.onsetMs
              } ?: monotonicMs)
              put("stabilizeAtMonoMs", grip.stabilizeAtMs ?: monotonicMs)
              put("confirmedMonoMs", monotonicMs)
              put("receivedAtMs", wallClockMs)
              if (!grip.released) {
                // The pose history is asked for a reference between the stabilize time, or now,
                // and now. A missing reference is reported as preGripPoseAvailable false with no
                // quaternion.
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
          // The tunnel detector gets every sample together with the current grip state. Only a
          // completed tunnel returns an event, while its state changes go through the callback
          // from newTunnelDetector.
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
            hub.publishEvent("TunnelEvent", id, monotonicMs, payload)
            emit("TunnelEvent", payload.toString())
          }
          // 3A01 has one sEMG channel, so the second channel is passed as 0.
          val activation = addActivationSample(id, legacy.semg, 0, monotonicMs)
          summary
            .put("active", activationByDevice[id]?.active == true)
            .put("activationSignal", activation.signal)
        }
        else -> {
          // ADTX packets are decoded with the wall clock. Each subtype fills its own fields, and
          // Invalid throws into the outer catch.
          when (val packet = PacketDecoder.adtx(bytes, wallClockMs)) {
            is AdtxPacket.Emg -> {
              val ch1 = SemgProcessor.compute(packet.data.rawCh1)
              val ch2 = SemgProcessor.compute(packet.data.rawCh2)
              val activation = activationByDevice.getOrPut(id) { ActivationDetector() }
              // The first sample pair goes straight to the detector. The remaining pairs go
              // through addActivationSample, which records and emits activation events. The loop
              // stops at the shorter channel.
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
              // Scalar fields use the newest sample of the batch, or 0.0 when an axis is empty.
              // The estimator below still sees the whole batch.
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
              // ADTX orientations are stored for calibration like IHPSS ones. startCalibration,
              // however, accepts only IHPSS pairs.
              recordOrientationForCalibration(id, angles, monotonicMs)

              if (recorder.isRecording) {
                // Each raw sample becomes an [x, y, z] triple taken by index from the three axis
                // arrays, for both sensors.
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
                    referenceFrame = "ihpss_sensor",
                    estimate = estimate,
                  )
                  recorder.recordDeviceImu(
                    deviceId = id,
                    source = "ADTX_IMU",
                    deviceTimestamp = data.index.toLong(),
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
                  // A failed write aborts the recording. The packet itself is still summarised and
                  // emitted.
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
                .put("quaternionXYWZ", JSONArray(estimate.quaternionXyzw))
                .put("poseReceivedAtMs", wallClockMs)
                .put("poseReceivedMonoMs", monotonicMs)
                .put("deviceTimestamp", data.index)
            }
            is AdtxPacket.Status -> {
              // Status packets carry only power and validity, with no signal values.
              summary
                .put("status", "device_status")
                .put("power", packet.data.power)
                .put("valid", packet.data.valid)
            }
            AdtxPacket.Invalid -> error("Unrecognized packet on characteristic $uuid")
          }
        }
      }
      // Non-JOYCON2 summaries get calibrationStatus and, when possible, relative deltas.
      if (!isJoycon2) summary.addCalibrationSummary()
      // quality is set to available on every summary that reaches this point. Failed packets never
      // get here.
      summary.put("quality", "available")
      if (!isJoycon2) {
        // Keys returned by deriveRecorded overwrite same-named summary keys.
        sdk.deriveRecorded(frame, summary)?.let { derived ->
          derived.keys().forEach { key -> summary.put(key, derived.get(key)) }
        }
      }
      // Every 3A01 frame whose motion sample matches is handed to the live fitness counter.
      if (uuid == BleSafety.semgImu) {
        // The counter is read once, so the frame and the lane task refer to the same instance.
        val counter = liveCounter
        if (counter != null) {
          val motion = latestMotionSamples[id]
          // The frame is built only when the newest motion sample belongs to this packet,
          // according to FitnessPacketIdentity.
          if (motion != null && FitnessPacketIdentity.matches(summary, motion.sourcePacketId)) {
            // The frame time comes from the aligned sample time. Alignment uncertainty is
            // converted from ns to ms, for example 2_500_000 ns gives 2.5 ms, or null when
            // unknown.
            val fitnessFrame = OnlineFitnessCounter.Frame(
              deviceId = id,
              monoMs = motion.sampleMonotonicNs / 1_000_000L,
              q = motion.quaternionXyzw,
              semgAdc = if (summary.has("semg")) summary.optDouble("semg") else null,
              alignmentUncertaintyMs = motion.timeAlignmentErrorNs?.div(1_000_000.0),
              orientationGap = motion.orientationHadGap,
              gyroBiasReady = motion.gyroBiasReady,
            )
            if (
              !fitnessLane.post {
                // A counter replaced or stopped after posting is detected by identity, and the
                // frame is dropped.
                if (liveCounter !== counter) return@post
                liveCounterLog?.takeIf { it.sessionId == counter.sessionId }?.frame(fitnessFrame, monotonicMs)
                runCatching { counter.offer(fitnessFrame).forEach(::publishFitnessEvent) }
                  .onFailure { Log.e(TAG, "FITNESS_COUNTER_FRAME_FAILED", it) }
              }
            ) {
              // A refused post is logged on the 1st, 501st, 1001st and each later 500th drop, so a
              // full lane does not flood the log.
              val dropped = fitnessLane.droppedTasks
              if (dropped % 500L == 1L) Log.w(TAG, "FITNESS_LANE_FULL dropped=$dropped")
            }
          }
        }
      }
      // latest and the hub receive every packet. Only the JS emits below are throttled.
      latest = summary
      hub.publishLocal(id, uuid, bytes, summary)
      // React events are throttled to one per 33 ms per device.
      val lastEmit = lastSignalEmitByDevice[id]
      // Example: with lastEmit 1_000, a packet at 1_020 returns here because 20 < 33, and one at
      // 1_033 is emitted and becomes the new lastEmit.
      if (lastEmit != null && monotonicMs - lastEmit < UI_SIGNAL_INTERVAL_MS) return
      lastSignalEmitByDevice[id] = monotonicMs
      // Only summaries with accX, which are IMU-bearing packets, produce an OrientationSample.
      if (summary.has("accX")) publishOrientationSample(id, summary, monotonicMs)
      emit("SignalUpdate", summary.toString())
      emit("SignalQuality", JSONObject().put("deviceId", id).put("quality", "available").toString())
    } catch (error: Throwable) {
      // Errors without a message are reported as decoder_error to JS and as
      // decoder_or_consumer_error to the sdk. A failing sdk report is ignored.
      val payload = JSONObject().put("deviceId", id).put("message", error.message ?: "decoder_error")
      runCatching { sdk.packetFailed(frame, error.message ?: "decoder_or_consumer_error") }
      Log.e(TAG, "PACKET_PROCESS_FAILED device=$id characteristic=$uuid bytes=${bytes.size}", error)
      emit("NativeError", payload.toString())
    }
  }

  /**
   * Builds the orientation quality JSON stored with device IMU records. yawAvailable is always
   * false here, and extra fields depend on the sample source and on whether an estimate was
   * passed.
   */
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
        // IHPSS samples give their own quaternion, alignment and gyro-bias fields. Other sources
        // fall back to the attitude estimate's quaternion and confidence.
        if (motionSample?.source == "IHPSS_3A01") {
          it.put("poseAlgorithm", motionSample.poseAlgorithm ?: "ihpss-pose-v1")
            .put("quaternionXYWZ", JSONArray(motionSample.quaternionXyzw.toList()))
            .put("sourcePacketId", motionSample.sourcePacketId)
            .put("sampleMonoNs", motionSample.sampleMonotonicNs.toString())
            .put("orientationHadGap", motionSample.orientationHadGap)
            .put("accelConfidence", motionSample.accelConfidence)
            .put("gyroBiasReady", motionSample.gyroBiasReady)
            .put("timeAlignment", ihpssTimeAlignment(motionSample))
        } else if (estimate != null) {
          it.put("quaternionXYWZ", JSONArray(estimate.quaternionXyzw)).put(
            "accelConfidence",
            estimate.accelConfidence,
          )
        }
      }
      .also {
        // Any motion sample, whatever its source, adds world yaw and motion phase fields.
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
   * Time alignment block for IHPSS records. Nanosecond error and latency values are written as
   * strings, so a JS reader must parse them. Missing values are JSON null and status defaults to
   * UNAVAILABLE.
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

  /**
   * Publishes one tracked motion sample. It updates latestMotionSamples and fitness preparation,
   * adds a motion block to the summary, records any rotation stroke, and for a finished gesture
   * records, publishes and emits a MotionDirectionEvent.
   */
  private fun attachMotionToSummary(
    summary: JSONObject,
    sample: TrackedMotionSample,
    monotonicMs: Long,
    wallClockMs: Long,
  ) {
    // Keyed by the sample's own deviceId, so phone samples land under phone.
    latestMotionSamples[sample.deviceId] = sample
    // Sample time is converted from ns to ms, for example 2_000_000_000 ns gives 2_000 ms.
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
    // A rotation stroke is attached to the motion block and recorded. A failed write aborts the
    // recording.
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

    // Without a gesture the method ends here. The summary already has its motion block.
    val gesture = sample.motion.gesture ?: return
    val beganAtMs = gesture.beganAtNs / 1_000_000L
    val endedAtMs = gesture.endedAtNs / 1_000_000L
    val durationMs = gesture.durationMs
    // Every gesture is offered to the comparison tracker before it is recorded, so a paired
    // comparison can be added to the event.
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
    // The gesture goes into the summary, to the hub and to JS as MotionDirectionEvent.
    summary.put("motionGesture", gestureJson)
    hub.publishEvent(
      type = "MotionDirectionEvent",
      deviceId = sample.deviceId,
      monotonicMs = monotonicMs,
      payload = gestureJson,
    )
    emit("MotionDirectionEvent", gestureJson.toString())
  }

  /**
   * Logs a connection event to the sdk and the recorder, then emits ConnectionEvent. An sdk
   * failure is only logged, while a recorder failure aborts the recording through
   * recordingFailure.
   */
  internal fun persistConnectionEvent(deviceId: String, event: String, detail: String? = null) {
    try {
      sdk.connection(deviceId, event, SystemClock.elapsedRealtime(), System.currentTimeMillis())
    } catch (error: Throwable) {
      Log.e(TAG, "CONNECTION_EVENT_LOG_FAILED", error)
    }
    runCatching {
      recorder.recordConnectionEvent(
        deviceId = deviceId,
        event = event,
        monotonicMs = SystemClock.elapsedRealtime(),
        detail = detail,
      )
    }.onFailure(::recordingFailure)
    // A null detail is sent as JSON null. nativeRecorderOwned is always true.
    emit("ConnectionEvent", JSONObject().put("deviceId", deviceId).put("event", event).put("detail", detail ?: JSONObject.NULL).put("nativeRecorderOwned", true).toString())
  }

  /**
   * Aborts the active recording with the error message in the reason, tells the sensor service
   * that recording stopped, and reports RECORDING_WRITE to JS. Called for each write failure.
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

  /**
   * Feeds one sample pair to the device's activation detector and turns ACTIVATED or RELEASED into
   * a recorded muscle event, a hub event and a JS event. NONE produces nothing.
   */
  private fun addActivationSample(
    deviceId: String,
    semgA: Int,
    semgB: Int,
    monotonicMs: Long,
  ): ActivationUpdate {
    // putIfAbsent keeps only the first detector when two threads create one at once, and both then
    // use that instance.
    val detector =
      activationByDevice[deviceId]
        ?: ActivationDetector().let { candidate ->
          activationByDevice.putIfAbsent(deviceId, candidate) ?: candidate
        }
    val update = detector.add(semgA, semgB)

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
      // The hub payload has signal and slope only. The JS payload also carries the device id,
      // threshold and receive time.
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

  /**
   * Events are dropped silently when no React instance is active, so every caller may emit at any
   * time.
   */
  internal fun emit(name: String, payload: String) {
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
    // The log line carries the suffix, for example dev01x9 gives 01X9. JS receives the full id.
    Log.w(
      TAG,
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

  override fun getName(): String = NAME

  /**
   * Builds one device's JSON from a live snapshot. Bindings are loaded on each call to find a
   * custom name, which falls back to the advertised name.
   */
  private fun deviceJson(device: BleDeviceSnapshot): JSONObject {
    val bound = bindings.load().find { it.deviceId == device.deviceId }
    return JSONObject()
      .put("deviceId", device.deviceId)
      .put("name", device.name)
      .put("advertisementName", device.name)
      .put("customName", bound?.customName ?: device.name)
      .put("protocol", device.protocol?.name)
      .put("state", device.state.name)
      .put("packetsReceived", device.packetsReceived)
      .put("packetRateHz", device.packetRateHz)
      .put("rssi", device.rssi ?: JSONObject.NULL)
      .put("lastPacketGapMs", device.lastPacketGapMs ?: JSONObject.NULL)
      .put("lastPacketAtMs", device.lastPacketAtMs)
      .put("error", device.error)
      .put("subscribedCharacteristics", JSONArray(device.subscribedCharacteristics))
      .put("characteristicPacketCounts", JSONObject(device.characteristicPacketCounts))
  }

  /**
   * Used for getConnectionState. The list holds only devices the session client knows.
   */
  private fun devicesJson(): String = JSONArray(ble.snapshot().map { deviceJson(it) }).toString()

  /**
   * Lists every bound device with its live state when one exists. Bound devices without a snapshot
   * show DISCONNECTED with zero counters, and lastPacketAtMs is left out because put with null
   * drops the key.
   */
  private fun boundDevicesJson(): String {
    val snapshots = ble.snapshot().associateBy { it.deviceId }
    return JSONArray(
       bindings.load().map { bound ->
         val snapshot = snapshots[bound.deviceId]
         boundJson(bound).apply {
           put("state", snapshot?.state?.name ?: "DISCONNECTED")
           put("packetsReceived", snapshot?.packetsReceived ?: 0L)
           put("packetRateHz", snapshot?.packetRateHz ?: 0.0)
           put("lastPacketAtMs", snapshot?.lastPacketAtMs)
         }
       }
     ).toString()
  }

  /**
   * Binding record as JSON. A missing body location becomes JSON null.
   */
  internal fun boundJson(device: BoundDevice): JSONObject =
    JSONObject()
      .put("deviceId", device.deviceId)
      .put("advertisementName", device.advertisementName)
      .put("customName", device.customName)
      .put("bodyLocation", device.bodyLocation ?: JSONObject.NULL)
      .put("protocol", device.protocol)
      .put("pairGroup", device.pairGroup)
      .put("boundAtMs", device.boundAtMs)
      .put("lastConnectedAtMs", device.lastConnectedAtMs)
      .put("autoReconnect", device.autoReconnect)

  /**
   * Scans and resolves with the found devices. The finally block runs after success and failure
   * alike, scheduling bound reconnects when enabled and starting the delayed idle stop.
   */
  override fun scanDevices(promise: Promise) {
    scope.launch {
      try {
        promise.resolve(JSONArray(ble.scan().map { deviceJson(it) }).toString())
      } catch (error: Throwable) {
        promise.reject("BLE_SCAN", error)
      } finally {
        if (bindings.autoReconnectEnabled()) ble.scheduleBoundReconnects()
        // The delayed idle stop runs in its own coroutine; under the SupervisorJob its failure does
        // not cancel the other coroutines in this scope.
        scope.launch { scanDelayStopService() }
      }
    }
  }

  /**
   * Rejects devices held by the compat test. Otherwise it clears the manual flag synchronously,
   * then connects in a coroutine.
   */
  override fun connect(deviceId: String, promise: Promise) {
    if (unityCompatDeviceIds.contains(deviceId)) {
      promise.reject("BLE_UNITY_TEST_ACTIVE", "Stop the Unity compatibility test before using the native BLE connection")
      return
    }
    manuallyDisconnected.remove(deviceId)
    scope.launch {
      try {
        // Connecting a bound device turns its per-device auto-reconnect back on.
        if (bindings.load().any { it.deviceId == deviceId }) {
          bindings.setDeviceAutoReconnect(deviceId, true)
        }
        // After a successful connect the service is started, the binding is marked connected, and
        // the event is persisted before JS hears of it.
        val snapshot = ble.connect(deviceId)
        startSensorConnectionService()
        bindings.markConnected(deviceId)
        persistConnectionEvent(deviceId, snapshot.state.name)
        val payload = deviceJson(snapshot).toString()
        emit("ConnectionState", payload)
        emit("DeviceReady", deviceId)
        promise.resolve(deviceJson(snapshot).toString())
      } catch (error: Throwable) {
        // A failed connect raises one attention alert per device until packets resume, and
        // schedules a retry after 1_000 ms before rejecting.
        val reason = error.message ?: "connect_failed"
        if (nativeAttentionDevices.add(deviceId)) {
          emitBleAttention(deviceId, active = true, reason = "connection_failure", detail = reason)
        }
        ble.scheduleReconnect(deviceId, 1_000L)
        promise.reject("BLE_CONNECT", error)
      }
    }
  }

  /**
   * The manual flag and the cancelled reconnect are set before the coroutine, so an automatic
   * reconnect cannot start in between.
   */
  override fun disconnect(deviceId: String, promise: Promise) {
    manuallyDisconnected.add(deviceId)
    ble.cancelReconnect(deviceId)
    scope.launch {
      try {
        // Bound devices lose per-device auto-reconnect on a manual disconnect.
        if (bindings.load().any { it.deviceId == deviceId }) {
          bindings.setDeviceAutoReconnect(deviceId, false)
        }
        // After the link is closed, per-device estimators and detectors are cleared as on an
        // unexpected disconnect, and the IHPSS gyro bias is kept.
        ble.disconnect(deviceId)
        attitudeEstimator.reset(deviceId)
        latestMotionSamples.remove(deviceId)
        threeTapDetectors.remove(deviceId)?.reset()
        tunnelDetectors.remove(deviceId)?.reset()
        gripByDevice.remove(deviceId)?.reset()
        joyconMotionSources.remove(deviceId)?.reset()
        // Keep the learned gyro bias so a later reconnect can reuse it.
        ihpssMotionSources.remove(deviceId)?.let { source ->
          source.gyroBiasState()?.let { ihpssGyroBiasByDevice[deviceId] = it }
          source.reset()
        }
        wornCalibrationByDevice.remove(deviceId)
        sdk.disconnected(deviceId, "manual_disconnect")
        NativeSignalBus.shared.clear(deviceId)
        persistConnectionEvent(deviceId, "DISCONNECTED", "manual")
        emit("DeviceDisconnected", deviceId)
        // The service stops only when nothing else keeps it busy. See
        // stopSensorConnectionServiceIfIdle.
        stopSensorConnectionServiceIfIdle()
        promise.resolve(null)
      } catch (error: Throwable) {
        promise.reject("BLE_DISCONNECT", error)
      }
    }
  }

  override fun getConnectionState(promise: Promise) {
    promise.resolve(devicesJson())
  }

  override fun getLatestSignal(promise: Promise) {
    // With no packet yet, the promise resolves with the string null.
    promise.resolve(latest?.toString() ?: "null")
  }

  /**
   * Captures an instantaneous relative pose for the pair group of the requested binding. It needs
   * exactly two READY LEGACY_IHPSS members with orientations at most 1 s old. Failures are emitted
   * as a FAILED CalibrationState and rejected.
   */
  override fun startCalibration(deviceId: String, promise: Promise) {
    scope.launch {
      runCatching {
        val activeDevices = ble.snapshot().filter { it.state == BleConnectionState.READY }
          .associateBy { it.deviceId }
        val bindings = this@BioSignalModule.bindings.load()
        val requestedBinding = bindings.firstOrNull { it.deviceId == deviceId }
          ?: error("Bind the two knee sensors as a pair before calibration")
        // Only pair members that are currently READY count toward the two required sensors.
        val pair = bindings.filter {
          it.pairGroup == requestedBinding.pairGroup &&
            activeDevices.containsKey(it.deviceId)
        }
        require(pair.size == 2) { "Both bound knee sensors must be connected before calibration" }
        require(pair.all { activeDevices[it.deviceId]?.protocol == BleProtocol.LEGACY_IHPSS }) {
          "Instantaneous relative calibration supports paired IHPSS sensors; ADTX uses a different pose algorithm"
        }
        val now = SystemClock.elapsedRealtime()
        // linkedMapOf keeps the pair's binding order in the readings passed to the repository.
        val angles = linkedMapOf<String, OrientationAngles>()
        pair.forEach { binding ->
          val sample = latestOrientationByDevice[binding.deviceId]
            ?: error("Waiting for a current orientation from ${binding.deviceId}")
          // Example: a reading received at 4_000 ms is rejected at 5_200 ms, since 1_200 exceeds
          // the 1_000 ms limit.
          require(now - sample.receivedMonoMs <= MAX_CALIBRATION_ORIENTATION_AGE_MS) {
            "Orientation from ${binding.deviceId} is stale; wait for a live packet and tap again"
          }
          angles[binding.deviceId] = sample.angles
        }
        val state = calibration.saveInstantaneousPose(
          deviceIds = pair.map { it.deviceId },
          readings = angles,
          capturedAtMs = System.currentTimeMillis(),
        )
        emit("CalibrationState", state.toJson().toString())
        promise.resolve(state.toJson().toString())
      }.onFailure {
        emit(
          "CalibrationState",
          JSONObject()
            .put("status", "FAILED")
            .put("message", it.message ?: "Calibration failed")
            .toString(),
        )
        promise.reject("CALIBRATION_FAILED", it)
      }
    }
  }

  override fun getCalibrationState(promise: Promise) {
    promise.resolve(calibration.stateJson().toString())
  }

  /**
   * Runs synchronously. The cleared state is emitted before the promise resolves.
   */
  override fun clearCalibration(promise: Promise) {
    runCatching {
      calibration.clear()
      emit("CalibrationState", calibration.stateJson().toString())
      promise.resolve(null)
    }.onFailure { promise.reject("CALIBRATION_CLEAR", it) }
  }

  override fun startRecording(sessionId: String, promise: Promise) {
    // Plain startRecording uses phone as the reference source and no device filter.
    startRecordingWithSource(sessionId, "phone", null, promise)
  }

  override fun startRecordingWithSource(sessionId: String, referenceSource: String, onlyDeviceId: String?, promise: Promise) {
    scope.launch {
      startRecordingWithSourceAndResolve(referenceSource, onlyDeviceId, sessionId, promise)
    }
  }

  /**
   * Phone capture is stopped first in both paths. A missing active recording counts as a failure,
   * and the failure path aborts the recorder and tells the service that recording stopped.
   */
  override fun stopRecording(promise: Promise) {
    scope.launch {
      runCatching {
        stopPhoneImuCapture()
        val file = ble.stopRecording(SystemClock.elapsedRealtime())
          ?: error("No recording is active")
        recordingReferenceSource = null
        emit("ConnectionState", JSONObject().put("recording", false).toString())
        promise.resolve(
          JSONObject()
            .put("path", file.absolutePath)
            .put("exists", file.isFile)
            .toString(),
        )
      }.onFailure { error ->
        stopPhoneImuCapture()
        recorder.abort("recording_stop_failed")
        startSensorConnectionService("com.zennono.nativeapp.RECORDING_STOPPED")
        recordingReferenceSource = null
        promise.reject("RECORDING_STOP", error)
      }
    }
  }

  /**
   * Starts phone IMU capture on its own HandlerThread. Accelerometer and gyroscope are required
   * and must register, while the rotation vector is used only when present. check throws when
   * registerListener returns false.
   */
  internal fun startPhoneImuCapture() {
    check(phoneSensorThread == null) { "Phone IMU capture is already active" }
    val accelerometer = checkNotNull(
      phoneSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
    ) { "Phone accelerometer is unavailable" }
    val gyroscope = checkNotNull(
      phoneSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE),
    ) { "Phone gyroscope is unavailable" }
    val rotationVector = phoneSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
    val thread = HandlerThread("zennono-phone-imu").also(HandlerThread::start)
    val handler = Handler(thread.looper)
    try {
      check(
        phoneSensorManager.registerListener(
          phoneSensorListener,
          accelerometer,
          SensorManager.SENSOR_DELAY_GAME,
          handler,
        ),
      )
      check(
        phoneSensorManager.registerListener(
          phoneSensorListener,
          gyroscope,
          SensorManager.SENSOR_DELAY_GAME,
          handler,
        ),
      )
      // The rotation vector is optional; a failed registration is not fatal.
      rotationVector?.let {
        phoneSensorManager.registerListener(
          phoneSensorListener,
          it,
          SensorManager.SENSOR_DELAY_GAME,
          handler,
        )
      }
      // The start event records which sensors were registered, for example
      // accelerometer+gyroscope+rotation_vector.
      phoneSensorThread = thread
      recorder.recordConnectionEvent(
        "phone",
        "IMU_CAPTURE_STARTED",
        SystemClock.elapsedRealtime(),
        detail = buildString {
          append("accelerometer+gyroscope")
          if (rotationVector != null) append("+rotation_vector")
        },
      )
    } catch (error: Throwable) {
      phoneSensorManager.unregisterListener(phoneSensorListener)
      thread.quitSafely()
      throw error
    }
  }

  /**
   * Does nothing when capture is not running. Otherwise it unregisters, waits up to 2 s for the
   * thread, and records a stop event whose failure is ignored.
   */
  private fun stopPhoneImuCapture() {
    val thread = phoneSensorThread ?: return
    phoneSensorManager.unregisterListener(phoneSensorListener)
    thread.quitSafely()
    runCatching { thread.join(2_000) }
    phoneSensorThread = null
    runCatching { recorder.recordConnectionEvent("phone", "IMU_CAPTURE_STOPPED", SystemClock.elapsedRealtime()) }
  }

  override fun exportRecording(sessionId: String, promise: Promise) {
    scope.launch {
      runCatching {
        // export returns null for an unknown session, and requireNotNull turns that into a
        // rejection. The pair holds the file and a completeness flag.
        val result = requireNotNull(recorder.export(sessionId)) {
          "Recording $sessionId does not exist"
        }
        promise.resolve(
          JSONObject()
            .put("sessionId", sessionId)
            .put("path", result.first.absolutePath)
            .put("exists", result.first.isFile)
            .put("sizeBytes", result.first.length())
            .put("complete", result.second)
            .put("schemaVersion", 1)
            .toString(),
        )
      }.onFailure { promise.reject("RECORDING_EXPORT", it) }
    }
  }

  override fun getBoundDevices(promise: Promise) {
    promise.resolve(boundDevicesJson())
  }

    /**
     * Binds devices that the session client has seen. Duplicate ids collapse, non-string ids and
     * unseen ids reject, and JOYCON2 devices are refused before anything is stored.
     */
    override fun bindDevices(deviceIds: ReadableArray, promise: Promise) {
        try {
            val requestedIds = deviceIds.toArrayList().map { value ->
                value as? String ?: throw IllegalArgumentException("Device IDs must be strings")
            }.distinct()
            val discovered = requestedIds.map { deviceId ->
                ble.snapshot().firstOrNull { it.deviceId == deviceId }
                    ?: throw IllegalArgumentException("Device $deviceId has not been seen")
            }
            require(discovered.none { it.protocol == BleProtocol.JOYCON2 }) {
                "Joy-Con 2 is a recording reference, not an IHPSS binding"
            }
            val bound = bindings.bind(discovered)
            // The hub's slots are refreshed after a successful bind, and the bound ids lose their
            // manual flags.
            hub.refreshBoundSlots()
            manuallyDisconnected.removeAll(requestedIds.toSet())
            promise.resolve(JSONArray(bound.map(::boundJson)).toString())
        } catch (error: Throwable) {
            promise.reject("BIND_DEVICES", error)
        }
    }

    override fun renameDevice(deviceId: String, customName: String, promise: Promise) {
        try {
            val renamed = bindings.rename(deviceId, customName).map(::boundJson)
            promise.resolve(JSONArray(renamed).toString())
        } catch (error: Throwable) {
            promise.reject("RENAME_DEVICE", error)
        }
    }

    /**
     * Every bound id is marked manually disconnected before bindings are cleared, so reconnect
     * paths skip them. Reconnects are cancelled, and the sdk is told to invalidate calibration
     * with reason unbound.
     */
    override fun unbindDevices(promise: Promise) {
        try {
            bindings.load().forEach { manuallyDisconnected.add(it.deviceId) }
            ble.cancelReconnects()
            bindings.clear()
            sdk.command(
                JSONObject()
                    .put("method", "calibration.invalidate")
                    .put("params", JSONObject().put("reason", "unbound")),
            )
            promise.resolve(null)
        } catch (error: Throwable) {
            promise.reject("UNBIND_DEVICES", error)
        }
    }

    override fun reconnectBoundDevices(promise: Promise) {
        // Clears every manual flag before the manual reconnect coroutine starts.
        manuallyDisconnected.clear()
        scope.launch { reconnectBoundDevicesAndResolve(promise) }
    }

    /**
     * Hands a device from the native session to the compat test. It cancels its reconnect, notes
     * whether to resume native use later, disconnects, waits 350 ms, and starts the test on the
     * main thread. Any failure undoes both markers.
     */
    override fun startUnityCompatTest(
        deviceId: String,
        deviceName: String,
        promise: Promise,
    ) {
        scope.launch {
            try {
                ble.checkReady()
                check(!unityCompatDeviceIds.contains(deviceId)) {
                    "Unity compatibility test for $deviceId is already active"
                }
                ble.cancelReconnect(deviceId)
                val binding = bindings.load().firstOrNull { it.deviceId == deviceId }
                // Hand the device back to the native session afterwards only if it would auto-reconnect.
                val shouldResumeNative = binding != null &&
                    bindings.autoReconnectEnabled() &&
                    binding.autoReconnect &&
                    !manuallyDisconnected.contains(deviceId)
                unityCompatResumeNative[deviceId] = shouldResumeNative
                unityCompatDeviceIds.add(deviceId)
                Log.i(TAG, "UNITY_COMPAT_BEGIN device=$deviceId resumeNative=$shouldResumeNative")
                ble.disconnect(deviceId)
                delay(350)
                val activity = context.currentActivity
                    ?: error("Keep the app in foreground to run the Unity compatibility test")
                // The Unity plugin is driven from the main thread.
                val state = withContext(Dispatchers.Main.immediate) {
                    startUnityCompatTestState(activity, deviceId, deviceName)
                }
                promise.resolve(state.toString())
            } catch (error: Throwable) {
                unityCompatDeviceIds.remove(deviceId)
                unityCompatResumeNative.remove(deviceId)
                Log.e(TAG, "UNITY_COMPAT_START_FAILED device=$deviceId message=${error.message}", error)
                promise.reject("BLE_UNITY_TEST_START", error)
            }
        }
    }

    /**
     * Scans with the compat test on the main thread. It needs a ready adapter and a foreground
     * activity.
     */
    override fun scanUnityCompatDevices(promise: Promise) {
        scope.launch {
            try {
                ble.checkReady()
                val activity = context.currentActivity
                    ?: error("Keep the app in foreground to scan with the Unity JAR")
                Log.i(TAG, "UNITY_COMPAT_SCAN_BEGIN activeDevices=${unityCompatDeviceIds.sorted()}")
                val state = withContext(Dispatchers.Main.immediate) {
                    unityCompatScanState(activity)
                }
                promise.resolve(state.toString())
            } catch (error: Throwable) {
                promise.reject("BLE_UNITY_TEST_SCAN", error)
            }
        }
    }

    override fun stopUnityCompatScan(promise: Promise) {
        scope.launch {
            try {
                val activity = context.currentActivity
                    ?: error("Keep the app in foreground to stop the Unity JAR scan")
                val state = withContext(Dispatchers.Main.immediate) {
                    stopUnityCompatScanState(activity)
                }
                promise.resolve(state.toString())
            } catch (error: Throwable) {
                promise.reject("BLE_UNITY_TEST_SCAN_STOP", error)
            }
        }
    }

    override fun getUnityCompatTestState(promise: Promise) {
        promise.resolve(unityCompatTest.state().toString())
    }

    /**
     * Stops the compat test on the main thread, then releases every device that was held. Only
     * devices flagged for resume get a reconnect scheduled.
     */
    override fun stopUnityCompatTest(promise: Promise) {
        scope.launch {
            try {
                // The ids are copied before stopping, so the loop works on the set held when the
                // stop began.
                val ids = unityCompatDeviceIds.toList()
                val result = withContext(Dispatchers.Main.immediate) { unityCompatTest.stop(context.currentActivity) }
                for (deviceId in ids) {
                    unityCompatDeviceIds.remove(deviceId)
                    val shouldResume = unityCompatResumeNative.remove(deviceId) == true
                    Log.i(TAG, "UNITY_COMPAT_END device=$deviceId resumeNative=$shouldResume")
                    if (shouldResume) {
                        ble.scheduleReconnect(deviceId)
                    }
                }
                promise.resolve(result.toString())
            } catch (error: Throwable) {
                promise.reject("BLE_UNITY_TEST_STOP", error)
            }
        }
    }

    /**
     * Saves the global flag, then cancels all reconnects when off or schedules bound reconnects
     * when on.
     */
    override fun setAutoReconnect(enabled: Boolean, promise: Promise) {
        try {
            bindings.setAutoReconnect(enabled)
            if (!enabled) ble.cancelReconnects() else ble.scheduleBoundReconnects()
            promise.resolve(null)
        } catch (error: Throwable) {
            promise.reject("AUTO_RECONNECT", error)
        }
    }

    override fun getDiagnostics(promise: Promise) {
        promise.resolve(
            JSONObject()
                .put("adapterEnabled", ble.isBluetoothEnabled())
                .put("hasBlePermission", ble.hasBlePermission())
                .put("autoReconnectEnabled", bindings.autoReconnectEnabled())
                .put("boundDeviceCount", bindings.load().size)
                .put("recording", recorder.isRecording)
                .put("recordingSessionId", recorder.activeSessionId())
                .put("bleRuntimeSettings", bleRuntimeSettings.current().toJson())
                .put("devices", JSONArray(ble.snapshot().map { deviceJson(it) }))
                .toString()
        )
    }

    /**
     * Reconnects bound devices one after another. Without permission or an enabled adapter it
     * returns the bound list unchanged. Manual requests ignore manual flags, clear them, and turn
     * per-device auto-reconnect on when the global flag is on.
     */
    internal suspend fun reconnectBoundDevicesInternal(manual: Boolean = false): String {
        if (!ble.hasBlePermission() || !ble.isBluetoothEnabled()) return boundDevicesJson()
        val autoRequested = bindings.autoReconnectEnabled()
        // ReconnectPolicy decides per binding. Automatic runs also skip manually disconnected
        // devices, and every run skips compat-test devices.
        val targets = bindings.load()
            .filter { ReconnectPolicy.shouldAttempt(autoRequested, it.autoReconnect, manual) }
            .filter { manual || !manuallyDisconnected.contains(it.deviceId) }
            .filterNot { unityCompatDeviceIds.contains(it.deviceId) }
        if (manual) {
            targets.forEach {
                manuallyDisconnected.remove(it.deviceId)
                if (autoRequested && !it.autoReconnect) bindings.setDeviceAutoReconnect(it.deviceId, true)
            }
            Log.i(
                TAG,
                "RECONNECT_MANUAL_REQUEST devices=${targets.joinToString(",") { it.deviceId }} " +
                    "autoReconnectEnabled=$autoRequested"
            )
        }
        // Each target is reconnected in turn. The result array holds device JSON for successes and
        // FAILED entries for errors.
        return JSONArray(targets.map { reconnectOne(it.deviceId) }).toString()
    }

    /**
     * Computes pitch and roll from a summary's acceleration under the shared processor's lock and
     * emits OrientationSample. Errors become NativeError, and success updates the background
     * service status.
     */
    private fun publishOrientationSample(deviceId: String, summary: JSONObject, monotonicMs: Long) {
        var orientationAccepted = false
        try {
            val orientationUpdate = synchronized(orientation) {
                orientation.calculate(summary.getDouble("accX"), summary.getDouble("accY"), summary.getDouble("accZ"), deviceId)
            }
            orientationUpdate.let {
                orientationAccepted = true
                emit("OrientationSample", JSONObject().put("deviceId", deviceId).put("pitch", it.pitch).put("roll", it.roll).put("monotonicMs", monotonicMs).toString())
            }
        } catch (error: Throwable) {
            emit(
                "NativeError",
                JSONObject()
                    .put("source", "OrientationProcessor")
                    .put("deviceId", deviceId)
                    .put("message", error.message ?: "orientation_failed")
                    .toString()
            )
        }

        // The flag is set before the emit call, so the service status still updates if it throws
        // afterwards.
        if (orientationAccepted) {
            // The status update runs on each accepted sample, as often as SignalUpdate is emitted.
            BackgroundServiceActions.update(context, "메인 장비 자세 수신 중")
        }
    }

    private fun recordOrientationForCalibration(deviceId: String, angles: OrientationAngles, monotonicMs: Long) {
        latestOrientationByDevice[deviceId] = LiveOrientation(angles = angles, receivedMonoMs = monotonicMs)
    }

    /**
     * Adds calibrationStatus and, when both profile devices are READY with orientations at most 1
     * s old, the relative pitch and roll deltas. Any failed condition leaves only the status.
     * Example: root 500 ms old and side 1_200 ms old gives no deltas.
     */
    private fun JSONObject.addCalibrationSummary() {
        val profile = calibration.getProfile()
        if (profile == null) {
            put("calibrationStatus", "UNCALIBRATED")
            return
        }
        put("calibrationStatus", "CALIBRATED")
        val rootDeviceId = profile.deviceIds.getOrNull(0) ?: return
        val sideDeviceId = profile.deviceIds.getOrNull(1) ?: return
        val readyIds = ble.snapshot()
            .filter { it.state == BleConnectionState.READY }
            .mapTo(HashSet()) { it.deviceId }
        if (!readyIds.containsAll(profile.deviceIds)) return
        val root = latestOrientationByDevice[rootDeviceId] ?: return
        val side = latestOrientationByDevice[sideDeviceId] ?: return
        val nowMs = SystemClock.elapsedRealtime()
        if (nowMs - root.receivedMonoMs > MAX_CALIBRATION_ORIENTATION_AGE_MS || nowMs - side.receivedMonoMs > MAX_CALIBRATION_ORIENTATION_AGE_MS) return
        profile.relativePitchDelta(
            rootDeviceId,
            root.angles.pitch,
            sideDeviceId,
            side.angles.pitch
        )?.let { put("relativePitchDeltaDegrees", it) }
        profile.relativeRollDelta(
            rootDeviceId,
            root.angles.roll,
            sideDeviceId,
            side.angles.roll
        )?.let { put("relativeRollDeltaDegrees", it) }
    }

    /**
     * Reconnects one device. Compat-test devices are skipped with state UNITY_COMPAT_TEST. On
     * failure it schedules a retry after 1_000 ms, emits NativeError, and returns a FAILED entry
     * instead of throwing.
     */
    private suspend fun reconnectOne(deviceId: String): JSONObject {
        if (unityCompatDeviceIds.contains(deviceId)) {
            Log.i(TAG, "RECONNECT_SKIP device=$deviceId reason=unity_compat_test_active")
            return JSONObject().put("deviceId", deviceId).put("state", "UNITY_COMPAT_TEST")
        }
        return runCatching {
            val snapshot = ble.connect(deviceId)
            startSensorConnectionService()
            bindings.markConnected(deviceId)
            persistConnectionEvent(deviceId, snapshot.state.name, "auto_reconnect")
            emit("DeviceReady", deviceId)
            deviceJson(snapshot)
        }.getOrElse {
            ble.scheduleReconnect(deviceId, 1_000L)
            emit("NativeError", JSONObject().put("deviceId", deviceId).put("message", it.message ?: "reconnect_failed").toString())
            JSONObject().put("deviceId", deviceId).put("state", "FAILED").put("error", it.message)
        }
    }

    /**
     * Only the adapter turning off is handled, by cancelling reconnects and telling JS. Turning on
     * is left to other reconnect paths.
     */
    private fun onAdapterStateChanged(enabled: Boolean) {
        if (!enabled) {
            ble.cancelReconnects()
            emit("ConnectionState", JSONObject().put("adapterEnabled", false).toString())
        }
    }

    override fun getNodeId(promise: Promise) = promise.resolve(hub.nodeId)

    /**
     * A successful LAN connect starts the sensor service, as a BLE connect does.
     */
    override fun connectLanSender(qrPayload: String, promise: Promise) {
        scope.launch {
            try {
                val result = transport.connectSender(qrPayload, hub.nodeId)
                startSensorConnectionService()
                promise.resolve(result.toString())
            } catch (error: Throwable) {
                promise.reject("LAN_CONNECT", error)
            }
        }
    }

    override fun connectLanSenderWithPin(pin: String, promise: Promise) {
        scope.launch {
            try {
                val state = transport.connectSenderWithPin(pin, hub.nodeId)
                startSensorConnectionService()
                promise.resolve(state.toString())
            } catch (error: Throwable) {
                promise.reject("LAN_PIN_CONNECT", error)
            }
        }
    }

    /**
     * Runs synchronously. The service is stopped only if no BLE link, reconnect or recording still
     * needs it.
     */
    override fun stopLan(promise: Promise) {
        transport.stop()
        stopSensorConnectionServiceIfIdle()
        promise.resolve(null)
    }

    override fun getLanStatus(promise: Promise) {
        promise.resolve(transport.state().toString())
    }

    /**
     * Generic JSON commands are handled by runNativeCommand on the IO scope.
     */
    override fun command(requestJson: String, promise: Promise) {
        scope.launch {
            runNativeCommand(requestJson, this@BioSignalModule, promise)
        }
    }

    /**
     * Starts the sensor service with an optional action and session id. From API 26 it starts as a
     * foreground service. A start failure is reported to JS and not thrown.
     */
    internal fun startSensorConnectionService(action: String? = null, sessionId: String? = null) {
        val intent = Intent(context, SensorConnectionService::class.java)
        action?.let(intent::setAction)
        sessionId?.let { intent.putExtra("sessionId", it) }
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }.onFailure { error ->
            emit(
                "NativeError",
                JSONObject().put("message", "sensor_service_start_failed: ${error.message}").toString(),
            )
        }
    }

    /**
     * Stops the service only when all four are false: recording, any READY device, a LAN sender
     * connection, and pending reconnects.
     */
    internal fun stopSensorConnectionServiceIfIdle() {
        val anyReady = ble.snapshot().any { it.state == BleConnectionState.READY }
        val lanConnected = transport.state().optBoolean("senderConnected")
        val hasReconnects = ble.hasReconnects()
        if (!recorder.isRecording && !anyReady && !lanConnected && !hasReconnects) {
            context.stopService(Intent(context, SensorConnectionService::class.java))
        }
    }

    /**
     * Tears the module down. The fitness counter is stopped on its lane first, then the lane
     * closes. BLE, audio, phone sensors, the recorder, the compat test, the coroutine scope, the
     * receiver, the transport and the hub follow, each step independent of the next.
     */
    override fun invalidate() {
        runCatching {
            // call runs the stop on the lane, so it cannot interleave with queued frame tasks.
            // Final events are still published before the counter is dropped.
            fitnessLane.call {
                liveCounter?.stop(SystemClock.elapsedRealtime())?.forEach(::publishFitnessEvent)
                liveCounter = null
                closeCounterLog("bridge_invalidated")
            }
        }.onFailure { Log.w(TAG, "FITNESS_STOP_ON_INVALIDATE_FAILED", it) }
        fitnessLane.close()
        ble.close()
        // gunAudio is released only if it was ever created, so teardown does not create the audio
        // engine.
        if (gunAudioDelegate.isInitialized()) gunAudio.release()
        runCatching { stopPhoneImuCapture() }
        // An active recording is only marked incomplete here. It is neither stopped nor aborted.
        if (recorder.isRecording) recorder.markIncomplete("react_native_bridge_detached")
        runCatching { stopPhonePoseMonitor() }
        runCatching { unityCompatTest.close() }
        unityCompatDeviceIds.clear()
        unityCompatResumeNative.clear()
        // Cancelling the scope ends the fitness ticker and any promise coroutines still running.
        scope.cancel()
        // Unregistering throws if the receiver is not registered, so the call is wrapped.
        runCatching { context.unregisterReceiver(lifecycleReceiver) }
        lastSignalEmitByDevice.clear()
        transport.close()
        hub.close()
        super.invalidate()
    }

    // No-op: required by the event emitter spec.
    override fun addListener(eventName: String) {}

    // No-op: required by the event emitter spec.
    override fun removeListeners(count: Double) {}

    /**
     * Orientation snapshot with the monotonic receive time that calibration staleness checks
     * compare against.
     */
    private data class LiveOrientation(val angles: OrientationAngles, val receivedMonoMs: Long)
}
