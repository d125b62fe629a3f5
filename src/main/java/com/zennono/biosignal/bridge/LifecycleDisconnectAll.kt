/*
 * Shuts down all BLE activity with reason "app_exit": scanning, sensor links and the transport
 * stop first, then each sensor that had been READY is reported and cleared, and the connection
 * service stops last.
 */
package com.zennono.biosignal.bridge

import android.content.Intent
import com.zennono.biosignal.ble.BleConnectionState
import com.zennono.biosignal.signal.NativeSignalBus
import com.zennono.nativeapp.SensorConnectionService

/** Stop scanning, disconnect every sensor and the transport, then stop the connection service. */
internal suspend fun BioSignalModule.lifecycleDisconnectAll() {
    ble.stopScan()
    // Collected before disconnectAll runs, so the list holds the sensors that were READY
    // beforehand; only these get the per-device cleanup below.
    val disconnectedIds = ble.snapshot()
        .filter { it.state == BleConnectionState.READY }
        .map { it.deviceId }
    ble.disconnectAll()
    transport.stop()
    disconnectedIds.forEach { deviceId ->
        sdk.disconnected(deviceId, "app_exit")
        NativeSignalBus.shared.clear(deviceId)
        persistConnectionEvent(deviceId, "DISCONNECTED", "app_exit")
        emit("DeviceDisconnected", deviceId)
    }
    context.stopService(Intent(context, SensorConnectionService::class.java))
}
