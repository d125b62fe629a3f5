package com.zennono.biosignal.bridge

import android.os.SystemClock
import android.util.Log
import com.zennono.biosignal.api.BioSignalHub
import com.zennono.biosignal.ble.BindingRepository
import com.zennono.biosignal.ble.BleConnectionState
import com.zennono.biosignal.ble.BleDeviceSnapshot
import com.zennono.biosignal.ble.BleRuntimeSettings
import com.zennono.biosignal.ble.BleSessionClient
import com.zennono.biosignal.ble.ReconnectPolicy
import com.zennono.biosignal.ble.UnityBleCompatTest
import com.zennono.biosignal.recording.NativeRecorder
import com.zennono.biosignal.signal.KneeCalibrationRepository
import com.zennono.biosignal.signal.OrientationAngles
import com.zennono.biosignal.signal.OrientationProcessor
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// This file is one part of a larger class. It covers the unity compatibility test stop,
// reconnection of bound devices and of a single device, the calibration summary built from
// live orientation, adapter state changes, and the LAN connect call.
// Members declared in other parts of the class that this part uses:
//   internal fun getTransport(): LanBioSignalTransport
//   internal fun persistConnectionEvent(deviceId: String, state: String, detail: String)
//   internal fun emit(name: String, value: String)
//   private fun deviceJson(device: BleDeviceSnapshot): JSONObject
//   private fun boundDevicesJson(): String
//   internal fun startSensorConnectionService(deviceId: String? = null, detail: String? = null)
//   private class LiveOrientation
class BioSignalModule(
    private val context: ReactApplicationContext
) : NativeBioSignalSpec(context) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val bleRuntimeSettings = BleRuntimeSettings(context)
    private val bindings = BindingRepository(context)
    private val recorder = NativeRecorder(context)
    private val hub = BioSignalHub(
        context = context,
        scope = scope,
        protocolVersion = Clock.PROTOCOL_VERSION,
        schemaVersion = Clock.SCHEMA_VERSION,
        clock = ::elapsedRealtimeNanos
    )
    private val orientation = OrientationProcessor()
    private val calibration = KneeCalibrationRepository(context)
    private val latestOrientationByDevice = ConcurrentHashMap<String, LiveOrientation>()
    private val manuallyDisconnected = ConcurrentHashMap.newKeySet<String>()
    private val unityCompatDeviceIds = ConcurrentHashMap.newKeySet<String>()
    private val unityCompatResumeNative = ConcurrentHashMap<String, Boolean>()
    private val unityCompatTest = UnityBleCompatTest(context, scope)
    private val ble: BleSessionClient = BleSessionClient(
        context = context,
        scope = scope,
        elapsedRealtime = { android.os.SystemClock.elapsedRealtime() },
        elapsedRealtimeNanos = ::elapsedRealtimeNanos,
        settingsProvider = { bleRuntimeSettings.current() }
    ) { sample ->
        val recordedAtNanos = elapsedRealtimeNanos()
        // The raw sample is recorded and published before orientation runs, so an orientation
        // failure never drops it.
        recorderForNative().onSample(sample)
        hub.publish(sample)
        var orientationAccepted = false
        try {
            // Calls to process are serialized on the shared processor instance.
            val orientationUpdate = synchronized(orientation) { orientation.process(sample) }
            orientationUpdate?.let {
                orientationAccepted = true
                recordOrientationForCalibration(it.deviceId, it.angles, sample.monotonicMs)
                hub.publishOrientation(it, sample, recordedAtNanos)
                emit("OrientationSample", it.toJson().toString())
            }
        } catch (error: Throwable) {
            emit(
                "NativeError",
                JSONObject()
                    .put("source", "OrientationProcessor")
                    .put("deviceId", sample.deviceId)
                    .put("message", error.message ?: "orientation_failed")
                    .toString()
            )
        }

        // The flag is set before the publish and emit calls, so the service status still updates
        // if one of those throws afterwards.
        if (orientationAccepted) {
            BackgroundServiceActions.update(context, "메인 장비 자세 수신 중")
        }
    }.also { client ->
        client.onStateChanged = { device: BleDeviceSnapshot, state: BleConnectionState ->
            emit("ConnectionState", client.snapshot().joinToString(prefix = "[", postfix = "]") { deviceJson(it).toString() })
            emit("DeviceReady", device.toJson().toString())
            persistConnectionEvent(device.deviceId, state.name, client.lastEvent(device.deviceId))
            if (state == BleConnectionState.RECONNECTING) {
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
                // Only READY starts the sensor connection service, passing along the client's last
                // event for this device.
                BleConnectionState.READY -> startSensorConnectionService(device.deviceId, client.lastEvent(device.deviceId))
                // With the persist call above, these states each produce two records: the generic
                // one and this labelled one.
                BleConnectionState.PERMISSION_REQUIRED -> persistConnectionEvent(device.deviceId, state.name, "권한 확인 필요")
                BleConnectionState.DEVICE_OFF -> persistConnectionEvent(device.deviceId, state.name, "Bluetooth 꺼짐")
                BleConnectionState.DISCONNECTED -> persistConnectionEvent(device.deviceId, state.name, "연결 끊김")
                else -> {}
            }
        }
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
                autoReconnectEnabled = bindings.autoReconnectEnabled(),
                deviceAutoReconnect = bindings.deviceAutoReconnect(deviceId),
                manual = false
            )
            if (policyPassed) {
                // The returned attempt count is compared with the cap. The exhausted error is
                // emitted on top of the scheduling call, not instead of it.
                val attempts = ble.scheduleReconnect(deviceId)
                if (attempts >= ReconnectPolicy.MAX_AUTO_ATTEMPTS) {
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

    override fun stopUnityCompatTest(promise: Promise) {
        scope.launch {
            try {
                // Ids are copied before stop runs. Ids added while stop is running stay in the set
                // and are not resumed here.
                val ids = unityCompatDeviceIds.toList()
                val result = unityCompatTest.stop(context.currentActivity)
                for (deviceId in ids) {
                    unityCompatDeviceIds.remove(deviceId)
                    // A missing entry counts as false, so only devices flagged to resume native
                    // are reconnected.
                    val shouldResume = unityCompatResumeNative.remove(deviceId) == true
                    Log.i("ZennoNoBle", "UNITY_COMPAT_END device=$deviceId resumeNative=$shouldResume")
                    if (shouldResume) {
                        ble.scheduleReconnect(deviceId)
                    }
                }
                // The promise resolves only after every resumed device has been scheduled.
                promise.resolve(result.toString())
            } catch (error: Throwable) {
                promise.reject("BLE_UNITY_TEST_STOP", error)
            }
        }
    }

    override fun setAutoReconnect(enabled: Boolean, promise: Promise) {
        try {
            bindings.setAutoReconnect(enabled)
            // Disabling cancels pending reconnects. Enabling schedules every bound device at once.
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
                .put("recording", recorder.isRecording())
                .put("recordingSessionId", recorder.activeSessionId())
                .put("bleRuntimeSettings", bleRuntimeSettings.current().toJson())
                .put("devices", JSONArray(ble.snapshot().map { deviceJson(it) }))
                .toString()
        )
    }

    internal suspend fun reconnectBoundDevicesInternal(manual: Boolean = false): String {
        // Without permission or with the adapter off, no attempt is made and the current bound
        // list is returned as is.
        if (!ble.hasBlePermission() || !ble.isBluetoothEnabled()) return boundDevicesJson()
        val autoRequested = bindings.autoReconnectEnabled()
        val targets = bindings.load()
            .filter { ReconnectPolicy.shouldAttempt(autoRequested, it.autoReconnect, manual) }
            .filter { manual || !manuallyDisconnected.contains(it.deviceId) }
            .filterNot { unityCompatDeviceIds.contains(it.deviceId) }
        if (manual) {
            targets.forEach {
                manuallyDisconnected.remove(it.deviceId)
                // A manual reconnect turns the device's own auto-reconnect back on, but only when
                // the global switch is on.
                if (autoRequested && !it.autoReconnect) bindings.setDeviceAutoReconnect(it.deviceId, true)
            }
            Log.i(
                "ZennoNoBle",
                "RECONNECT_MANUAL_REQUEST devices=${targets.joinToString(",") { it.deviceId }} " +
                    "autoReconnectEnabled=$autoRequested"
            )
        }
        // Devices are reconnected one after another. The array keeps the order of targets.
        return JSONArray(targets.map { reconnectOne(it.deviceId) }).toString()
    }

    private fun recordOrientationForCalibration(deviceId: String, angles: OrientationAngles, monotonicMs: Long) {
        latestOrientationByDevice[deviceId] = LiveOrientation(angles = angles, receivedMonoMs = monotonicMs)
    }

    private fun JSONObject.addCalibrationSummary() {
        val profile = calibration.getProfile()
        if (profile == null) {
            put("calibrationStatus", "UNCALIBRATED")
            return
        }
        put("calibrationStatus", "CALIBRATED")
        // A profile with fewer than two device ids stays CALIBRATED but gets no delta fields.
        val rootDeviceId = profile.deviceIds.getOrNull(0) ?: return
        val sideDeviceId = profile.deviceIds.getOrNull(1) ?: return
        val readyIds = ble.snapshot()
            .filter { it.state == BleConnectionState.READY }
            .mapTo(HashSet()) { it.deviceId }
        // Deltas need every device in the profile to be READY, not only the first two.
        if (!readyIds.containsAll(profile.deviceIds)) return
        val root = latestOrientationByDevice[rootDeviceId] ?: return
        val side = latestOrientationByDevice[sideDeviceId] ?: return
        val nowMs = SystemClock.elapsedRealtime()
        // Samples older than 1_000 ms give no deltas. For example, root received at 5_000, now
        // 6_200: the gap is 1_200, so the summary stops here. The gap is measured against
        // elapsedRealtime, so receivedMonoMs has to share that time base.
        if (nowMs - root.receivedMonoMs > 1_000L || nowMs - side.receivedMonoMs > 1_000L) return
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

    private suspend fun reconnectOne(deviceId: String): JSONObject {
        // Devices in a unity compat test are reported with a placeholder state and never
        // connected.
        if (unityCompatDeviceIds.contains(deviceId)) {
            Log.i("ZennoNoBle", "RECONNECT_SKIP device=$deviceId reason=unity_compat_test_active")
            return JSONObject().put("deviceId", deviceId).put("state", "UNITY_COMPAT_TEST")
        }
        // Any throw from connect or the steps after it is handled below and leads to a retry
        // scheduled 1_000 ms later.
        return runCatching {
            val snapshot = ble.connect(deviceId)
            startSensorConnectionService()
            bindings.markConnected(deviceId)
            persistConnectionEvent(deviceId, snapshot.state.name, "auto_reconnect")
            // On this path DeviceReady carries the bare device id, while state changes send the
            // device JSON.
            emit("DeviceReady", deviceId)
            deviceJson(snapshot)
        }.getOrElse {
            ble.scheduleReconnect(deviceId, 1_000L)
            emit("NativeError", JSONObject().put("deviceId", deviceId).put("message", it.message ?: "reconnect_failed").toString())
            JSONObject().put("deviceId", deviceId).put("state", "FAILED").put("error", it.message)
        }
    }

    private fun onAdapterStateChanged(enabled: Boolean) {
        // Turning the adapter back on does nothing here. Only switching it off cancels reconnects
        // and notifies.
        if (!enabled) {
            ble.cancelReconnects()
            emit("ConnectionState", JSONObject().put("adapterEnabled", false).toString())
        }
    }

    override fun getNodeId(promise: Promise) = promise.resolve(hub.nodeId)

    override fun connectLanSender(qrPayload: String, promise: Promise) {
        scope.launch {
            try {
                val result = getTransport().connectSender(qrPayload, hub.nodeId)
                startSensorConnectionService()
                promise.resolve(result.toString())
            } catch (error: Throwable) {
                promise.reject("LAN_CONNECT", error)
            }
        }
    }

}
