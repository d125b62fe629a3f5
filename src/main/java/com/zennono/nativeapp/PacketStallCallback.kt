package com.zennono.nativeapp

import com.zennono.biosignal.ble.BleSessionRuntime

/**
 * Forwards a device's packet stall time to the BleSessionRuntime instance.
 */
internal class PacketStallCallback(
    private val runtime: BleSessionRuntime,
) : (String, Long) -> Unit {
    override fun invoke(deviceId: String, idleMs: Long) {
        runtime.packetStall(deviceId, idleMs)
    }
}
