package com.zennono.biosignal.bridge

import android.hardware.Sensor
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import com.zennono.biosignal.api.BioSignalHub
import com.zennono.biosignal.audio.GunAudio
import com.zennono.biosignal.network.LanBioSignalTransport
import com.zennono.biosignal.recording.NativeRecorder
import com.zennono.biosignal.sdk.NativeSdk
import com.zennono.biosignal.signal.fitness.FitnessSessionLog
import com.zennono.biosignal.signal.fitness.OnlineFitnessCounter
import com.zennono.biosignal.signal.motion.PhoneMotionSource
import com.zennono.biosignal.signal.motion.TrackedMotionSample
import com.zennono.biosignal.signal.motion.TunnelDetector
import com.zennono.biosignal.signal.motion.Vec3
import com.facebook.react.bridge.ReactApplicationContext
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.Volatile
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

class BioSignalModule internal constructor(
    reactContext: ReactApplicationContext,
    internal val recorder: NativeRecorder,
    private val phoneSensorManager: SensorManager,
    private val phonePoseListener: SensorEventListener,
    transportDelegate: Lazy<LanBioSignalTransport>,
    internal val hub: BioSignalHub,
    sdkDelegate: Lazy<NativeSdk>,
    internal val phoneMotionSource: PhoneMotionSource,
    internal val latestMotionSamples: ConcurrentHashMap<String, TrackedMotionSample>,
    internal val gunAudioDelegate: Lazy<GunAudio>
) : NativeBioSignalSpec(reactContext) {

    companion object {
        private const val TAG = "ZennoNoBle"
    }

    internal val transport: LanBioSignalTransport by transportDelegate
    internal val sdk: NativeSdk by sdkDelegate
    @Volatile private var phonePoseThread: HandlerThread? = null
    private var monitorAcceleration: Pair<Long, Vec3>? = null
    private var monitorGyroscope: Pair<Long, Vec3>? = null
    internal val gunAudio: GunAudio by gunAudioDelegate
    @Volatile internal var liveCounterLog: FitnessSessionLog? = null

    internal fun closeCounterLog(reason: String) {
        val log = liveCounterLog ?: return
        // The field is cleared before closing, so even a failing close leaves no live log. Close
        // errors are logged, not thrown.
        liveCounterLog = null
        runCatching { log.close(reason) }
            .onFailure { Log.w(TAG, "FITNESS_LOG_CLOSE_FAILED", it) }
    }

    internal fun publishFitnessEvent(event: OnlineFitnessCounter.Event) {
        // The event reaches the session log only when its sessionId matches the open log's.
        liveCounterLog?.takeIf { it.sessionId == event.data["sessionId"] }?.event(event)
        val summary = JSONObject(event.data)
            .put("type", event.type)
            .put("monoMs", event.monoMs)
            .put("emittedAtMs", android.os.SystemClock.elapsedRealtime())
        emit("OnlineFitnessEvent", summary.toString())
        hub.publishEvent(event.type, "fitness", event.monoMs, summary)
        // A recording failure is only logged; the event has already reached JS and the hub.
        runCatching {
            if (recorder.isRecording()) {
                recorder.recordConnectionEvent(
                    "fitness", event.type, event.monoMs, System.currentTimeMillis(), summary.toString()
                )
            }
        }.onFailure { Log.w(TAG, "FITNESS_EVENT_RECORD_FAILED", it) }
    }

    private fun emitPhonePose(rotationVector: FloatArray, timestampNs: Long) {
        // Any failure drops this update and logs it; nothing is emitted.
        runCatching {
            val quaternion = FloatArray(4)
            android.hardware.SensorManager.getQuaternionFromVector(quaternion, rotationVector)
            val rotationMatrix = FloatArray(9)
            android.hardware.SensorManager.getRotationMatrixFromVector(rotationMatrix, rotationVector)
            val orientation = FloatArray(3)
            android.hardware.SensorManager.getOrientation(rotationMatrix, orientation)
            // Sensor timestamps are in nanoseconds. The wall-clock shift below assumes they share
            // the elapsedRealtime clock. Example: monoMs 5_000, elapsedRealtime 5_020 and
            // currentTimeMillis 1_000_000 give wallMs 999_980.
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
            val acceleration = monitorAcceleration
            val gyroscope = monitorGyroscope
            // Only fuse motion when both inertial readings are within 80 ms of the pose.
            if (acceleration != null && gyroscope != null &&
                abs(timestampNs - acceleration.first) < 80_000_000L &&
                abs(timestampNs - gyroscope.first) < 80_000_000L
            ) {
                val motion = phoneMotionSource.onExternalPose(
                    timestampNs = timestampNs,
                    quaternionXYZW = doubleArrayOf(
                        quaternion[1].toDouble(),
                        quaternion[2].toDouble(),
                        quaternion[3].toDouble(),
                        quaternion[0].toDouble()
                    ),
                    userAccelerationMps2 = acceleration.second,
                    gyroscopeRadPerSec = gyroscope.second,
                )
                attachMotionToSummary(summary, motion, monoMs, wallMs)
            }
            emit("PhonePoseUpdate", summary.toString())
        }.onFailure { Log.e(TAG, "PHONE_POSE_UPDATE_FAILED", it) }
    }

    internal fun startPhonePoseMonitor() {
        if (phonePoseThread != null) return
        val manager = phoneSensorManager
        val sensor = manager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
            ?: error("Phone rotation-vector sensor is unavailable")
        val thread = HandlerThread("zennono-phone-pose").apply { start() }
        try {
            // Only the rotation vector is required. A failed registration throws here, while the
            // accelerometer and gyroscope below are optional and their failures are ignored.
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
            // This is set only after registration succeeds, so a failed start leaves nothing for
            // stop to tear down.
            phonePoseThread = thread
        } catch (error: Throwable) {
            // This drops every sensor registered so far for the listener, stops the thread, then
            // rethrows.
            manager.unregisterListener(phonePoseListener)
            thread.quitSafely(); throw error
        }
    }

    internal fun stopPhonePoseMonitor() {
        val thread = phonePoseThread ?: return
        // Unregister before quitting so no events are posted to a looper that is shutting down.
        // The join waits at most 2 s, and an interrupt is ignored.
        phoneSensorManager.unregisterListener(phonePoseListener)
        thread.quitSafely(); runCatching { thread.join(2_000) }
        phonePoseThread = null
        // Clearing the cached readings keeps the next start from fusing a new pose with readings
        // from this session.
        monitorAcceleration = null
        monitorGyroscope = null
        phoneMotionSource.reset()
        latestMotionSamples.remove("phone")
    }

    private fun newTunnelDetector(id: String): TunnelDetector =
        TunnelDetector { state: String, signedAngleDegrees: Double, monoMs: Long ->
            val summary = JSONObject()
                .put("deviceId", id)
                .put("state", state)
                .put("signedAngleDegrees", signedAngleDegrees)
                .put("monoMs", monoMs)
                .put("receivedAtMs", System.currentTimeMillis())
            // Recording errors are swallowed so the emit below always runs.
            runCatching {
                recorder.recordConnectionEvent(id, "TUNNEL_$state", monoMs, payloadJson = summary.toString())
            }
            emit("TunnelStateEvent", summary.toString())
        }

}
