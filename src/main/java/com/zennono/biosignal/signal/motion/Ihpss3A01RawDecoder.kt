/*
 * Decodes a payload of at least 18 bytes into an IhpssRawSample via IhpssProtocol.decode3A01;
 * shorter payloads give null.
 */
package com.zennono.biosignal.signal.motion

import com.zennono.ihpss.protocol.IhpssProtocol

object Ihpss3A01RawDecoder {
    fun decode(value: ByteArray): IhpssRawSample? {
        if (value.size < 18) return null
        val frame = IhpssProtocol.decode3A01(value)
        return IhpssRawSample(
            frame.deviceTimeMs,
            frame.semgAdc,
            frame.accelerationRaw.toIntArray(),
            frame.angularVelocityRaw.toIntArray(),
        )
    }
}
