/*
 * Decodes notification packets from two characteristics of one Bluetooth service into frame
 * objects, and refuses the 3A12 characteristic. 3A01 packets have a fixed big-endian layout. 3A11
 * packets are little-endian: a timestamp followed by any number of 16-bit samples.
 */
package com.zennono.ihpss.protocol

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

object IhpssProtocol {
    /**
     * Masking the widened int makes it an unsigned 32-bit time, so a raw -1 becomes 4294967295.
     */
    private const val UINT32_MASK = 0xFFFF_FFFFL

    val serviceUuid: UUID = UUID.fromString("00003a00-0000-1000-8000-00805f9b34fb")
    val semgImuUuid: UUID = UUID.fromString("00003a01-0000-1000-8000-00805f9b34fb")
    val rawSemgUuid: UUID = UUID.fromString("00003a11-0000-1000-8000-00805f9b34fb")
    val forbiddenImuUuid: UUID = UUID.fromString("00003a12-0000-1000-8000-00805f9b34fb")

    val notificationAllowlist = setOf(semgImuUuid, rawSemgUuid)

    fun decode3A01(packet: ByteArray): Ihpss3A01Frame {
        // Eighteen bytes hold the time (4), sEMG (2), three acceleration axes (6) and three
        // angular velocity axes (6). Bytes 18–19 are an optional extra value.
        require(packet.size >= 18) { "3A01 requires at least 18 bytes" }
        val buf = ByteBuffer.wrap(packet).order(ByteOrder.BIG_ENDIAN)
        // The fields are read in argument order, which is the packet order, because each read
        // advances the buffer.
        return Ihpss3A01Frame(
            deviceTimeMs = buf.int.toLong() and UINT32_MASK,
            semgAdc = buf.short.toInt(),
            accelerationRaw = List(3) { buf.short.toInt() },
            angularVelocityRaw = List(3) { buf.short.toInt() },
            extraRawValue = if (packet.size >= 20) buf.short.toInt() else null,
        )
    }

    fun decode3A11(packet: ByteArray): Ihpss3A11Frame {
        // A packet too short for a timestamp yields time 0 and no samples instead of throwing.
        if (packet.size < 4) {
            return Ihpss3A11Frame(deviceTimeMs = 0, semgSamples = emptyList())
        }
        val buf = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN)
        val time = buf.int.toLong() and UINT32_MASK
        val samples = ArrayList<Int>((packet.size - 4) / 2)
        // A trailing odd byte is ignored, so a 9-byte packet gives two samples.
        while (buf.remaining() >= 2) {
            samples.add(buf.short.toInt())
        }
        return Ihpss3A11Frame(time, samples)
    }

    fun assertMaySubscribe(characteristic: UUID) {
        require(characteristic != forbiddenImuUuid) {
            "3A12 Notification forbidden: may freeze production devices"
        }
    }
}
