package com.zennono.biosignal.ble

import java.util.UUID
import org.json.JSONException

/** Callback contract for attaching observers to the live BLE session runtime. */
interface BleSessionObserver {
    /** Handle an incoming notification packet. */
    @Throws(JSONException::class)
    fun onPacket(
        deviceId: String,
        uuid: UUID,
        bytes: ByteArray,
        monotonicMs: Long,
        wallClockMs: Long,
        receivedMonoNs: Long,
    )

    /** Respond to a Bluetooth adapter availability change. */
    fun onAdapterStateChanged(enabled: Boolean)

    /** Respond to an unexpected disconnect for a device. */
    fun onUnexpectedDisconnect(deviceId: String, reason: String)

    /** Surface a device that stopped producing packets for [idleMs]. */
    fun onPacketStall(deviceId: String, idleMs: Long)

    /** Surface notification queue drops for one characteristic. */
    fun onPacketQueueDrops(
        deviceId: String,
        characteristic: String,
        droppedPackets: Long,
        reason: String,
        pending: Int,
    )

    /** Notify the UI host that a service-level reconnect is ready. */
    fun onServiceReconnectReady(device: BleDeviceSnapshot)

    /** Notify the UI host that a service-level reconnect failed. */
    fun onServiceReconnectFailed(deviceId: String, reason: String)
}
