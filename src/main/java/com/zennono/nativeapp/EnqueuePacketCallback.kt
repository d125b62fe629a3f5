/*
 * Adapts the service's packet enqueue into a six-argument function that passes the device id,
 * characteristic, payload and three timestamps on unchanged and in order.
 */
package com.zennono.nativeapp

import java.util.UUID

internal class EnqueuePacketCallback(
    private val service: SensorConnectionService,
) : (String, UUID, ByteArray, Long, Long, Long) -> Unit {
    override fun invoke(
        deviceId: String,
        characteristic: UUID,
        payload: ByteArray,
        monoMs: Long,
        wallMs: Long,
        receivedMonoNs: Long,
    ) {
        service.enqueuePacket(deviceId, characteristic, payload, monoMs, wallMs, receivedMonoNs)
    }
}
