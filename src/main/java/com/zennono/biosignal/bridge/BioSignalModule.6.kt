package com.zennono.biosignal.bridge

import com.zennono.biosignal.ble.BindingRepository
import com.zennono.biosignal.ble.BleDeviceSnapshot
import com.zennono.biosignal.ble.BleSessionClient
import com.zennono.biosignal.ble.BoundDevice
import com.zennono.biosignal.signal.GripDetector
import com.zennono.biosignal.signal.IhpssAttitudeEstimator
import com.zennono.biosignal.signal.NativeSignalBus
import com.zennono.biosignal.signal.motion.IhpssDeviceGyroBias
import com.zennono.biosignal.signal.motion.IhpssMotionSource
import com.zennono.biosignal.signal.motion.JoyCon2MotionSource
import com.zennono.biosignal.signal.motion.ThreeTapDetector
import com.zennono.biosignal.signal.motion.TrackedMotionSample
import com.zennono.biosignal.signal.motion.TunnelDetector
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class BioSignalModule(reactContext: ReactApplicationContext) :
  NativeBioSignalSpec(reactContext) {
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
  internal val bindings = BindingRepository(reactContext)
  internal val ble = BleSessionClient(reactContext)
  private val attitudeEstimator = IhpssAttitudeEstimator()
  internal val joyconMotionSources = ConcurrentHashMap<String, JoyCon2MotionSource>()
  internal val ihpssMotionSources = ConcurrentHashMap<String, IhpssMotionSource>()
  internal val ihpssGyroBiasByDevice = ConcurrentHashMap<String, IhpssDeviceGyroBias>()
  internal val latestMotionSamples = ConcurrentHashMap<String, TrackedMotionSample>()
  internal val threeTapDetectors = ConcurrentHashMap<String, ThreeTapDetector>()
  internal val tunnelDetectors = ConcurrentHashMap<String, TunnelDetector>()
  internal val gripByDevice = ConcurrentHashMap<String, GripDetector>()
  internal val manuallyDisconnected = ConcurrentHashMap.newKeySet<String>()
  private val nativeAttentionDevices = ConcurrentHashMap.newKeySet<String>()
  private val unityCompatDeviceIds = ConcurrentHashMap.newKeySet<String>()
  internal val wornCalibrationByDevice = ConcurrentHashMap<String, String>()

  private fun deviceJson(device: BleDeviceSnapshot): JSONObject {
    // An unbound device has no custom name, so it falls back to the advertised name.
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

  private fun devicesJson(): String = JSONArray(ble.snapshot().map { deviceJson(it) }).toString()

  private fun boundDevicesJson(): String {
    val snapshots = ble.snapshot().associateBy { it.deviceId }
    return JSONArray(
       bindings.load().map { bound ->
         val snapshot = snapshots[bound.deviceId]
         boundJson(bound).apply {
           // A bound device with no live snapshot is reported as DISCONNECTED with zero packets
           // and rate.
           put("state", snapshot?.state?.name ?: "DISCONNECTED")
           put("packetsReceived", snapshot?.packetsReceived ?: 0L)
           put("packetRateHz", snapshot?.packetRateHz ?: 0.0)
           put("lastPacketAtMs", snapshot?.lastPacketAtMs)
         }
       }
     ).toString()
  }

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

  override fun scanDevices(promise: Promise) {
    scope.launch {
      try {
        promise.resolve(JSONArray(ble.scan().map { deviceJson(it) }).toString())
      } catch (error: Throwable) {
        promise.reject("BLE_SCAN", error)
      } finally {
        if (bindings.autoReconnectEnabled()) ble.scheduleBoundReconnects()
        // Discovery runs in its own coroutine; under the SupervisorJob its failure does not cancel
        // the other coroutines in this scope.
        scope.launch { startDiscoveryServices() }
      }
    }
  }

  override fun connect(deviceId: String, promise: Promise) {
    // While a device is in the Unity compatibility test, the native connection is refused and no
    // connect attempt is made.
    if (unityCompatDeviceIds.contains(deviceId)) {
      promise.reject("BLE_UNITY_TEST_ACTIVE", "Stop the Unity compatibility test before using the native BLE connection")
      return
    }
    // A manual connect clears the flag that a manual disconnect sets.
    manuallyDisconnected.remove(deviceId)
    scope.launch {
      try {
        // Only devices that are already bound get auto-reconnect turned back on.
        if (bindings.load().any { it.deviceId == deviceId }) {
          bindings.setDeviceAutoReconnect(deviceId, true)
        }
        val snapshot = ble.connect(deviceId)
        startSensorConnectionService()
        bindings.markConnected(deviceId)
        persistConnectionEvent(deviceId, snapshot.state.name)
        val payload = deviceJson(snapshot).toString()
        emit("ConnectionState", payload)
        emit("DeviceReady", deviceId)
        promise.resolve(deviceJson(snapshot).toString())
      } catch (error: Throwable) {
        val reason = error.message ?: "connect_failed"
        // The set's add returns false when the device is already present, so repeated failures
        // raise the attention event only once while the device stays in the set.
        if (nativeAttentionDevices.add(deviceId)) {
          emitBleAttention(deviceId, active = true, reason = "connection_failure", detail = reason)
        }
        // After a failed connect, a retry is scheduled one second later even though the promise is
        // rejected.
        ble.scheduleReconnect(deviceId, 1_000L)
        promise.reject("BLE_CONNECT", error)
      }
    }
  }

  override fun disconnect(deviceId: String, promise: Promise) {
    // The flag is set and any pending reconnect is cancelled before the coroutine starts, so they
    // take effect even while the disconnect work is still queued.
    manuallyDisconnected.add(deviceId)
    ble.cancelReconnect(deviceId)
    scope.launch {
      try {
        if (bindings.load().any { it.deviceId == deviceId }) {
          bindings.setDeviceAutoReconnect(deviceId, false)
        }
        ble.disconnect(deviceId)
        // All per-device motion, tap, tunnel and grip state is dropped so a reconnect starts
        // fresh.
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
        // The sensor service stops only when no other device still needs it.
        stopSensorConnectionServiceIfIdle()
        promise.resolve(null)
      } catch (error: Throwable) {
        promise.reject("BLE_DISCONNECT", error)
      }
    }
  }

}
