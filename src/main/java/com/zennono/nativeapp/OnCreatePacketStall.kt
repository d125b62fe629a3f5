package com.zennono.nativeapp

import com.zennono.biosignal.ble.BleSessionRuntime

/**
 * Forwards a device's packet stall value to the BleSessionRuntime instance.
 */
internal class OnCreatePacketStall(
    private val worker: BleSessionRuntime,
) : (String, Long) -> Unit {
    override fun invoke(deviceId: String, value: Long) {
        worker.packetStall(deviceId, value)
    }
}
