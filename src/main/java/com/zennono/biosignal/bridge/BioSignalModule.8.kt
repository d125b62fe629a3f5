package com.zennono.biosignal.bridge

import android.util.Log
import com.zennono.biosignal.ble.BindingRepository
import com.zennono.biosignal.ble.BleProtocol
import com.zennono.biosignal.ble.BleSessionClient
import com.zennono.biosignal.ble.UnityBleCompatTest
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class BioSignalModule(private val context: ReactApplicationContext) :
    NativeBioSignalSpec(context) {
    /**
     * SupervisorJob keeps one failed launch from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val bindings = BindingRepository(context.filesDir)
    private val manuallyDisconnected = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()
    private val unityCompatDeviceIds = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()
    private val unityCompatResumeNative = java.util.concurrent.ConcurrentHashMap<String, Boolean>()
    private val unityCompatTest: UnityBleCompatTest
    private val ble: BleSessionClient

    override fun bindDevices(deviceIds: ReadableArray, promise: Promise) {
        try {
            // Non-string entries reject the call, and duplicates are dropped so each device is
            // bound once.
            val requestedIds = deviceIds.toArrayList().map { value ->
                value as? String ?: throw IllegalArgumentException("Device IDs must be strings")
            }.distinct()
            // Every ID must appear in the current scan snapshot. One unknown ID rejects the whole
            // call before anything is bound.
            val discovered = requestedIds.map { deviceId ->
                ble.snapshot().firstOrNull { it.deviceId == deviceId }
                    ?: throw IllegalArgumentException("Device $deviceId has not been seen")
            }
            // Checked before bind, so a single Joy-Con 2 in the list leaves the bindings
            // unchanged.
            require(discovered.none { it.protocol == BleProtocol.JOYCON2 }) {
                "Joy-Con 2 is a recording reference, not an IHPSS binding"
            }
            val bound = bindings.bind(discovered)
            // Rebinding lifts any manual disconnect for these IDs, so they count again for the
            // resume check in startUnityCompatTest.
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

    override fun unbindDevices(promise: Promise) {
        try {
            // Load the bound IDs before clearing them. Marking each one manually disconnected
            // keeps it from resuming the native session later.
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
        // Cleared before launching so every bound device is eligible in this run.
        manuallyDisconnected.clear()
        scope.launch { runReconnectBoundDevices(promise) }
    }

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
                // The pending reconnect is cancelled before disconnecting, so the native session
                // does not pick the device back up.
                ble.cancelReconnect(deviceId)
                val binding = bindings.load().firstOrNull { it.deviceId == deviceId }
                // Hand the device back to the native session afterwards only if it would auto-reconnect.
                val shouldResumeNative = binding != null &&
                    bindings.autoReconnectEnabled() &&
                    binding.autoReconnect &&
                    !manuallyDisconnected.contains(deviceId)
                // Recorded before the device is handed over, so the resume decision reflects
                // bindings at test start.
                unityCompatResumeNative[deviceId] = shouldResumeNative
                unityCompatDeviceIds.add(deviceId)
                Log.i("ZennoNoBle", "UNITY_COMPAT_BEGIN device=$deviceId resumeNative=$shouldResumeNative")
                ble.disconnect(deviceId)
                delay(350)
                // Without a foreground activity the start fails after the disconnect, and the
                // catch below clears the markers.
                val activity = context.currentActivity
                    ?: error("Keep the app in foreground to run the Unity compatibility test")
                // The scope already runs on Main, so immediate avoids a redispatch.
                val state = withContext(Dispatchers.Main.immediate) {
                    unityCompatStartState(activity, deviceId, deviceName)
                }
                promise.resolve(state.toString())
            } catch (error: Throwable) {
                // A failed start clears both markers, so the "already active" check does not block
                // a retry.
                unityCompatDeviceIds.remove(deviceId)
                unityCompatResumeNative.remove(deviceId)
                Log.e("ZennoNoBle", "UNITY_COMPAT_START_FAILED device=$deviceId message=${error.message}", error)
                promise.reject("BLE_UNITY_TEST_START", error)
            }
        }
    }

    override fun scanUnityCompatDevices(promise: Promise) {
        scope.launch {
            try {
                ble.checkReady()
                val activity = context.currentActivity
                    ?: error("Keep the app in foreground to scan with the Unity JAR")
                Log.i("ZennoNoBle", "UNITY_COMPAT_SCAN_BEGIN activeDevices=${unityCompatDeviceIds.sorted()}")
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
                    unityCompatStopState(activity)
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

}
