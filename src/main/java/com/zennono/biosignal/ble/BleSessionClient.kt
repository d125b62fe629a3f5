package com.zennono.biosignal.ble

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import com.zennono.nativeapp.SensorConnectionService
import java.io.File

/**
 * Facade over the process-wide BleSessionRuntime; this instance tracks only the observer it
 * attached.
 */
internal class BleSessionClient(context: Context) {
  private val appContext = context.applicationContext
  @Volatile private var attachedObserver: BleSessionObserver? = null

  fun attach(observer: BleSessionObserver) {
    attachedObserver = observer
    BleSessionRuntime.attach(observer)
  }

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

  fun protocolOf(deviceId: String): BleProtocol = BleSessionRuntime.protocolOf(deviceId)

  fun applyPreferredPhyToConnected(preferredPhy: String) {
    BleSessionRuntime.currentManager()?.applyPreferredPhyToConnected(preferredPhy)
  }

  fun scheduleReconnect(deviceId: String, minimumDelayMs: Long = 0L) {
    BleSessionRuntime.scheduleReconnect(deviceId, minimumDelayMs)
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

  suspend fun stopRecording(monotonicMs: Long): File =
    BleSessionRuntime.stopRecording(monotonicMs)

  fun isRecording() = BleSessionRuntime.isRecording()

  /**
   * Only detaches the observer; connections, reconnects and any recording keep running.
   */
  fun close() {
    attachedObserver?.let { BleSessionRuntime.detach(it) }
    attachedObserver = null
  }
}
