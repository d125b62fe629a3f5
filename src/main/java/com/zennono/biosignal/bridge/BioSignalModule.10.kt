package com.zennono.biosignal.bridge

import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.util.Log
import com.zennono.biosignal.ble.BleConnectionState
import com.zennono.biosignal.signal.OrientationAngles
import com.zennono.nativeapp.SensorConnectionService
import com.facebook.react.bridge.Promise
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject

// This file shows part 10 of the BioSignalModule class: its bridge lifecycle handling,
// the LAN connect and status calls, the command dispatch, the sensor service start and
// stop logic, and the teardown on invalidate. The class uses these members declared in
// other parts:
//   fun closeCounterLog(reason: String)
//   fun publishFitnessEvent(event: OnlineFitnessCounter.Event)
//   fun stopPhonePoseMonitor()
//   val transport: LanBioSignalTransport
//   val gunAudio: GunAudio
//   fun emit(name: String, value: String)
//   private fun stopPhoneImuCapture()
// and these properties, initialized with the class elsewhere:
//   context, scope, ble, hub, recorder, fitnessLane, liveCounter, gunAudioDelegate,
//   unityCompatTest, unityCompatDeviceIds, unityCompatResumeNative,
//   lastSignalEmitByDevice, lifecycleReceiver
class BioSignalModule : NativeBioSignalSpec {
    override fun connectLanSenderWithPin(pin: String, promise: Promise) {
        scope.launch {
            try {
                val state = transport.connectSenderWithPin(pin, hub.nodeId)
                // The service is started only after the PIN connect succeeds. A failed connect
                // rejects with LAN_PIN_CONNECT and starts nothing.
                startSensorConnectionService()
                promise.resolve(state.toString())
            } catch (error: Throwable) {
                promise.reject("LAN_PIN_CONNECT", error)
            }
        }
    }

    override fun stopLan(promise: Promise) {
        // The transport is stopped before the idle check, so the check sees its post-stop state.
        transport.stop()
        stopSensorConnectionServiceIfIdle()
        promise.resolve(null)
    }

    override fun getLanStatus(promise: Promise) {
        promise.resolve(transport.state().toString())
    }

    override fun command(requestJson: String, promise: Promise) {
        scope.launch {
            runCommand(requestJson, this@BioSignalModule, promise)
        }
    }

    private fun startSensorConnectionService(action: String? = null, sessionId: String? = null) {
        val intent = Intent(context, SensorConnectionService::class.java)
        action?.let(intent::setAction)
        sessionId?.let { intent.putExtra("sessionId", it) }
        // A failed start is reported as a NativeError event instead of being thrown to the caller.
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android 8 (API 26), a background start must use startForegroundService;
                // older versions only have startService.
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

    internal fun stopSensorConnectionServiceIfIdle() {
        val anyReady = ble.snapshot().any { it.state == BleConnectionState.READY }
        val lanConnected = transport.state().optBoolean("senderConnected")
        val hasReconnects = ble.hasReconnects()
        // The service stops only when all four are false: nothing is recording, no device is
        // READY, no LAN sender is connected and no reconnect is pending. optBoolean reads a
        // missing key as false.
        if (!recorder.isRecording && !anyReady && !lanConnected && !hasReconnects) {
            context.stopService(Intent(context, SensorConnectionService::class.java))
        }
    }

    override fun invalidate() {
        runCatching {
            // The live counter is stopped on its own lane before that lane is closed. A failure
            // here is only logged, so the rest of the teardown still runs.
            fitnessLane.call {
                liveCounter?.stop(SystemClock.elapsedRealtime())?.forEach(::publishFitnessEvent)
                liveCounter = null
                closeCounterLog("bridge_invalidated")
            }
        }.onFailure { Log.w("ZennoNoBle", "FITNESS_STOP_ON_INVALIDATE_FAILED", it) }
        fitnessLane.close()
        ble.close()
        if (gunAudioDelegate.isInitialized()) gunAudio.release()
        runCatching { stopPhoneImuCapture() }
        if (recorder.isRecording) recorder.markIncomplete("react_native_bridge_detached")
        runCatching { stopPhonePoseMonitor() }
        runCatching { unityCompatTest.close() }
        unityCompatDeviceIds.clear()
        unityCompatResumeNative.clear()
        scope.cancel()
        // unregisterReceiver throws if the receiver is not registered, so the call is wrapped.
        runCatching { context.unregisterReceiver(lifecycleReceiver) }
        lastSignalEmitByDevice.clear()
        transport.close()
        hub.close()
        // The base class invalidate runs last, after all owned resources are released.
        super.invalidate()
    }

    // No-op: required by the event emitter spec.
    override fun addListener(eventName: String) {}

    // No-op: required by the event emitter spec.
    override fun removeListeners(count: Double) {}

    private data class LiveOrientation(val angles: OrientationAngles, val receivedMonoMs: Long)

    companion object
}
