package com.zennono.biosignal.ble

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import com.zennono.nativeapp.SensorConnectionService
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Facade over the process-wide BleSessionRuntime; this instance tracks only the observer it
 * attached, the device states and events it has seen and the reconnects it has scheduled.
 */
internal class BleSessionClient(context: Context) {
  private val appContext = context.applicationContext
  @Volatile private var attachedObserver: BleSessionObserver? = null
  private val watchScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  private val lastEvents = ConcurrentHashMap<String, String>()
  // Reconnects scheduled through this client per device since it was last READY.
  private val reconnectAttempts = ConcurrentHashMap<String, Int>()

  /** Called with a device and its new state each time a device's state changes. */
  @Volatile var onStateChanged: ((BleDeviceSnapshot, BleConnectionState) -> Unit)? = null

  /** Called with the device id and the state it dropped from when a READY device drops. */
  @Volatile var onUnexpectedDisconnect: ((String, BleConnectionState) -> Unit)? = null

  init {
    // Follows whichever manager the service installs, comparing each device's state with the
    // last one seen.
    watchScope.launch {
      val states = HashMap<String, BleConnectionState>()
      BleSessionRuntime.managers().collectLatest { manager ->
        manager?.devices?.collect { devices ->
          devices.values.forEach { device ->
            if (states.put(device.deviceId, device.state) == device.state) return@forEach
            lastEvents[device.deviceId] = device.error ?: device.state.name
            if (device.state == BleConnectionState.READY) reconnectAttempts.remove(device.deviceId)
            onStateChanged?.invoke(device, device.state)
          }
        }
      }
    }
  }

  fun attach(observer: BleSessionObserver) {
    // The runtime reports drops only from READY (SessionCallback), so that is the state passed on.
    val attached = object : BleSessionObserver by observer {
      override fun onUnexpectedDisconnect(deviceId: String, reason: String) {
        lastEvents[deviceId] = reason
        observer.onUnexpectedDisconnect(deviceId, reason)
        onUnexpectedDisconnect?.invoke(deviceId, BleConnectionState.READY)
      }
    }
    attachedObserver = attached
    BleSessionRuntime.attach(attached)
  }

  /** The last connection event seen for the device: its error, drop reason or state name. */
  fun lastEvent(deviceId: String): String? = lastEvents[deviceId]

  /**
   * Calls that need a manager wait in awaitManager; query calls use currentManager and do nothing
   * when it is null.
   */
  suspend fun scan(durationMs: Long = 10_000L): List<BleDeviceSnapshot> =
    BleSessionRuntime.awaitManager(appContext).scan(durationMs)

  fun stopScan() {
    BleSessionRuntime.currentManager()?.stopScan()
  }

  suspend fun connect(deviceId: String): BleDeviceSnapshot =
    BleSessionRuntime.awaitManager(appContext).connect(deviceId)

  suspend fun disconnect(deviceId: String) {
    BleSessionRuntime.awaitManager(appContext).disconnect(deviceId)
  }

  suspend fun disconnectAll() {
    BleSessionRuntime.awaitManager(appContext).disconnectAll()
  }

  fun checkReady() {
    // When a manager exists, its checks replace the local fallback below.
    BleSessionRuntime.currentManager()?.let {
      it.checkReady()
      return
    }
    // Permission is checked before adapter state, so a missing permission is reported first.
    if (!hasBlePermission()) throw IllegalStateException("BLE permission missing")
    if (!isBluetoothEnabled()) throw IllegalStateException("Bluetooth adapter off")
  }

  fun isBluetoothEnabled(): Boolean {
    BleSessionRuntime.currentManager()?.let { return it.isBluetoothEnabled() }
    val manager = appContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    // A null adapter, meaning no Bluetooth hardware, counts as disabled.
    return manager.adapter?.isEnabled == true
  }

  /**
   * From Android 12 (S), BLE needs the scan and connect runtime permissions; earlier versions gate
   * scanning on fine location.
   */
  fun hasBlePermission(): Boolean =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      appContext.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
        appContext.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
    } else {
      appContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

  fun snapshot(): List<BleDeviceSnapshot> = BleSessionRuntime.snapshots()

  fun protocolOf(deviceId: String): BleProtocol? = BleSessionRuntime.protocolOf(deviceId)

  fun applyPreferredPhyToConnected(preferredPhy: String) {
    BleSessionRuntime.currentManager()?.applyPreferredPhyToConnected(preferredPhy)
  }

  /** Returns how many reconnects this client has scheduled for the device since it was READY. */
  fun scheduleReconnect(deviceId: String, minimumDelayMs: Long = 0L): Int {
    BleSessionRuntime.scheduleReconnect(deviceId, minimumDelayMs)
    return reconnectAttempts.merge(deviceId, 1, Int::plus) ?: 1
  }

  fun scheduleBoundReconnects() {
    // No manager yet: make sure the sensor connection service is running.
    if (BleSessionRuntime.currentManager() == null) {
      val intent = Intent(appContext, SensorConnectionService::class.java)
        .setAction("com.zennono.nativeapp.SENSOR_LINK_ENSURE_RUNNING")
      // From Android O, starting a service from the background requires startForegroundService.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) appContext.startForegroundService(intent)
      else appContext.startService(intent)
      // No reconnects are scheduled in this call when no manager exists.
      return
    }
    BleSessionRuntime.scheduleBoundReconnects()
  }

  fun cancelReconnects() {
    BleSessionRuntime.cancelReconnects()
  }

  fun cancelReconnect(deviceId: String) {
    BleSessionRuntime.cancelReconnect(deviceId)
  }

  fun hasReconnects() = BleSessionRuntime.hasReconnects()

  suspend fun startRecording(
    sessionId: String,
    monotonicMs: Long,
    wallTimeMs: Long,
    onlyDeviceId: String? = null,
  ): File = BleSessionRuntime.startRecording(sessionId, monotonicMs, wallTimeMs, onlyDeviceId)

  suspend fun stopRecording(monotonicMs: Long): File? =
    BleSessionRuntime.stopRecording(monotonicMs)

  fun isRecording() = BleSessionRuntime.isRecording()

  /**
   * Only detaches the observer and stops watching states; connections, reconnects and any
   * recording keep running.
   */
  fun close() {
    attachedObserver?.let { BleSessionRuntime.detach(it) }
    attachedObserver = null
    watchScope.cancel()
  }
}
