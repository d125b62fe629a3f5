package com.zennono.nativeapp

import java.util.UUID

/**
 * Function-object adapter that forwards all six packet arguments unchanged to the service's
 * enqueuePacket.
 */
internal class OnCreateEnqueuePacket(
    private val worker: SensorConnectionService,
) : (String, UUID, ByteArray, Long, Long, Long) -> Unit {
    override fun invoke(
        deviceId: String,
        characteristic: UUID,
        payload: ByteArray,
        firstValue: Long,
        secondValue: Long,
        thirdValue: Long,
    ) {
        worker.enqueuePacket(deviceId, characteristic, payload, firstValue, secondValue, thirdValue)
    }
}
