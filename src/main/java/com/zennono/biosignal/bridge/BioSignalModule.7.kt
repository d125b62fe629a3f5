package com.zennono.biosignal.bridge

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import com.zennono.biosignal.ble.BindingRepository
import com.zennono.biosignal.ble.BleConnectionState
import com.zennono.biosignal.ble.BleProtocol
import com.zennono.biosignal.ble.BleSessionClient
import com.zennono.biosignal.ble.SensorInfo
import com.zennono.biosignal.recording.NativeRecorder
import com.zennono.biosignal.signal.KneeCalibrationRepository
import com.zennono.biosignal.signal.OrientationAngles
import com.zennono.biosignal.signal.OrientationProcessor
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

class BioSignalModule(context: ReactApplicationContext) :
  NativeBioSignalSpec(context) {
  @Volatile
  private var latest: JSONObject? = null

  @Volatile
  private var phoneSensorThread: HandlerThread? = null

  @Volatile
  internal var recordingReferenceSource: String? = null

  private val scope =
    CoroutineScope(
      SupervisorJob() + Dispatchers.IO +
        CoroutineExceptionHandler { _, t ->
          Log.e("BioSignalModule", "Unhandled BioSignal coroutine failure", t)
          // A null message leaves the key out of the JSON, because JSONObject.put with null
          // removes it.
          emit("ModuleError", JSONObject().put("message", t.message).toString())
        },
    )
  private val bindings = BindingRepository(context)
  private val recorder = NativeRecorder(context)
  private val phoneSensorManager = context.getSystemService(SensorManager::class.java)
    ?: error("Sensor service is unavailable")
  private val phoneSensorListener = object : SensorEventListener {
    override fun onSensorChanged(event: SensorEvent) {
      // Phone samples are dropped unless a reference source is set and the recorder has an active
      // session, so events that arrive before start or after stop are ignored.
      val session = recordingReferenceSource?.let { recorder.active } ?: return
      val sensorName = when (event.sensor.type) {
        Sensor.TYPE_ACCELEROMETER -> "phone_accel"
        Sensor.TYPE_GYROSCOPE -> "phone_gyro"
        Sensor.TYPE_ROTATION_VECTOR -> "phone_rv"
        else -> return
      }
      recorder.recordThirdAxis(
        sessionId = session.first,
        bleReceivedMonoMs = SystemClock.elapsedRealtime(),
        sensorIndex = 0,
        mappedValues = FloatArray(3) { index -> event.values.getOrElse(index) { 0f } },
        angles = null,
        sensorName = sensorName,
        eventWallMs = System.currentTimeMillis(),
      )
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
  }
  private val orientation = OrientationProcessor()
  private val calibration = KneeCalibrationRepository(context)
  private val latestOrientationByDevice = ConcurrentHashMap<String, LiveOrientation>()
  private val ble = BleSessionClient(context)

  override fun getConnectionState(promise: Promise) {
    promise.resolve(devicesJson())
  }

  override fun getLatestSignal(promise: Promise) {
    // Resolves the literal string "null" before any signal has been received.
    promise.resolve(latest?.toString() ?: "null")
  }

  override fun startCalibration(deviceId: String, promise: Promise) {
    scope.launch {
      runCatching {
        val activeDevices = ble.snapshot().filter { it.state == BleConnectionState.READY }
          .associateBy { it.deviceId }
        // Shadows the repository field; from here on, bindings means the loaded list.
        val bindings = this@BioSignalModule.bindings.load()
        val requestedBinding = bindings.firstOrNull { it.deviceId == deviceId }
          ?: error("Bind the two knee sensors as a pair before calibration")
        val pair = bindings.filter {
          it.pairGroup == requestedBinding.pairGroup &&
            activeDevices.containsKey(it.deviceId)
        }
        // Exactly two devices in the requested binding's pair group must be READY; if one is
        // missing, the calibration fails.
        require(pair.size == 2) { "Both bound knee sensors must be connected before calibration" }
        // Both sensors must use the IHPSS protocol; a pair that includes any other protocol is
        // rejected.
        require(pair.all { activeDevices[it.deviceId]?.protocol == BleProtocol.LEGACY_IHPSS }) {
          "Instantaneous relative calibration supports paired IHPSS sensors; ADTX uses a different pose algorithm"
        }
        val now = SystemClock.elapsedRealtime()
        // Insertion order follows the binding order, so the angles line up with the device ids
        // passed alongside them.
        val angles = linkedMapOf<String, OrientationAngles>()
        pair.forEach { binding ->
          val sample = latestOrientationByDevice[binding.deviceId]
            ?: error("Waiting for a current orientation from ${binding.deviceId}")
          // A sample counts only if it arrived within the last 1000 ms on the monotonic clock; for
          // example, one received 1200 ms ago rejects the whole calibration.
          require(now - sample.receivedMonoMs <= 1_000L) {
            "Orientation from ${binding.deviceId} is stale; wait for a live packet and tap again"
          }
          angles[binding.deviceId] = sample.angles
        }
        val state = calibration.saveInstantaneousPose(
          deviceIds = pair.map { it.deviceId },
          angles = angles,
          wallMs = System.currentTimeMillis(),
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

  override fun clearCalibration(promise: Promise) {
    runCatching {
      calibration.clear()
      val json = calibration.stateJson().toString()
      emit("CalibrationState", json)
      promise.resolve(null)
    }.onFailure { promise.reject("CALIBRATION_CLEAR", it) }
  }

  override fun startRecording(sessionId: String, promise: Promise) {
    startRecordingWithSource(sessionId, "phone", null, promise)
  }

  override fun startRecordingWithSource(sessionId: String, referenceSource: String, onlyDeviceId: String?, promise: Promise) {
    scope.launch {
      runCatching {
        // Validated before any sensor or recorder side effect, so an unknown source changes no
        // state.
        require(referenceSource in setOf("phone", "none")) { "Unsupported reference source: $referenceSource" }
        if (referenceSource == "phone") startPhoneImuCapture()
        try {
          recorder.start(
            sessionId = sessionId,
            rawRateHz = SensorInfo.SAMPLE_RATE_HZ.toDouble(),
            displayRateHz = OrientationProcessor.OUTPUT_HZ.toDouble(),
            wallMs = System.currentTimeMillis(),
            monoMs = SystemClock.elapsedRealtime(),
          )
          // The reference source is published only after the recorder has started, together with
          // the service intent on the main thread.
          kotlinx.coroutines.withContext(Dispatchers.Main) {
            recordingReferenceSource = referenceSource
            startSensorConnectionService("com.zennono.nativeapp.RECORDING_STARTED")
          }
          val active = recorder.active
            ?: error("NativeRecorder did not publish an active session")
          ble.attachRecorder(
            recorder = recorder,
            activeSession = active,
            referenceSource = referenceSource,
          ) ?: error("No READY device can become the recording reference")
          promise.resolve(
            JSONObject()
              .put("sessionId", sessionId)
              .put("status", "RECORDING")
              .put("rawRateHz", SensorInfo.SAMPLE_RATE_HZ)
              .put("requestedOnlyDeviceId", onlyDeviceId)
              .put("referenceSource", referenceSource)
              .put("referenceDeviceId", active.serverSequenceDeviceId)
              .toString(),
          )
          Unit
        } catch (error: Throwable) {
          stopPhoneImuCapture()
          recordingReferenceSource = null
          recorder.abort("recording_start_failed")
          kotlinx.coroutines.withContext(Dispatchers.Main) {
            startSensorConnectionService("com.zennono.nativeapp.RECORDING_STOPPED")
          }
          throw error
        }
      }.onFailure(promise::reject)
    }
  }

  override fun stopRecording(promise: Promise) {
    scope.launch {
      runCatching {
        stopPhoneImuCapture()
        val file = ble.stopRecording(SystemClock.elapsedRealtime())
          ?: error("No recording is active")
        // Cleared only after the file is returned; the failure path clears it as well.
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

  private fun startPhoneImuCapture() {
    // Only one capture at a time; the thread is stored only after both required registrations
    // succeed.
    check(phoneSensorThread == null) { "Phone IMU capture is already active" }
    val accelerometer = checkNotNull(
      phoneSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
    ) { "Phone accelerometer is unavailable" }
    val gyroscope = checkNotNull(
      phoneSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE),
    ) { "Phone gyroscope is unavailable" }
    // Optional: when it is absent, only accelerometer and gyroscope are captured and logged.
    val rotationVector = phoneSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
    // Sensor callbacks run on this dedicated looper rather than the main thread.
    val thread = HandlerThread("zennono-phone-imu").also(HandlerThread::start)
    val handler = Handler(thread.looper)
    try {
      // A false result from registration throws here, and the catch below unregisters this
      // listener from every sensor and ends the thread.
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

  private fun stopPhoneImuCapture() {
    val thread = phoneSensorThread ?: return
    phoneSensorManager.unregisterListener(phoneSensorListener)
    thread.quitSafely()
    // Waits at most 2 s for the thread to end; an interrupt is swallowed so cleanup always
    // continues.
    runCatching { thread.join(2_000) }
    phoneSensorThread = null
    // Best effort, since the recorder may already have no session during stop or rollback.
    runCatching { recorder.recordConnectionEvent("phone", "IMU_CAPTURE_STOPPED", SystemClock.elapsedRealtime()) }
  }

  override fun exportRecording(sessionId: String, promise: Promise) {
    scope.launch {
      runCatching {
        // A null result means the session is unknown; the second value reports whether the export
        // is complete.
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

  companion object
}
