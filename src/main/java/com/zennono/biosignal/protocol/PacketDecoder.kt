/*
 * Turns raw sensor packets into typed records. Two legacy formats are decoded by IhpssProtocol,
 * and their fields are copied into Legacy3A01 and Legacy3A11. ADTX packets are parsed here from a
 * byte header whose type byte selects EMG, IMU or status decoding; any failed check yields
 * AdtxPacket.Invalid. adtxStartSensing builds a fixed command packet with the same four-letter
 * header.
 */
package com.zennono.biosignal.protocol

import com.zennono.ihpss.protocol.IhpssProtocol

object PacketDecoder {
    /**
     * Copies the decoded fields and splits the three-element acceleration and angular-velocity
     * arrays into per-axis values; the device time is narrowed from Long to Int.
     */
    fun legacy3a01(packet: ByteArray): Legacy3A01 = with(IhpssProtocol.decode3A01(packet)) {
        Legacy3A01(
            deviceTime = deviceTimeMs.toInt(),
            semg = semgAdc,
            accX = accelerationMps2[0],
            accY = accelerationMps2[1],
            accZ = accelerationMps2[2],
            gyroX = angularVelocityDegreesPerSecond[0],
            gyroY = angularVelocityDegreesPerSecond[1],
            gyroZ = angularVelocityDegreesPerSecond[2],
            accRaw = accelerationRaw,
            gyroRaw = angularVelocityRaw,
            extraRawValue = extraRawValue,
        )
    }

    fun legacy3a11(packet: ByteArray): Legacy3A11 = with(IhpssProtocol.decode3A11(packet)) {
        Legacy3A11(
            deviceTime = deviceTimeMs.toInt(),
            semgValues = semgSamples,
        )
    }

    /**
     * Bytes 0-3 hold the ASCII header 'ITRI', byte 4 the packet type, byte 5 a scale index and
     * byte 6 a minute index, and the payload starts at byte 7. receivedAtMs is copied unchanged
     * into the result.
     */
    fun adtx(packet: ByteArray, receivedAtMs: Long): AdtxPacket {
        // Seven bytes is the smallest packet that holds the header, type and minute index read
        // below.
        if (packet.size < 7) return AdtxPacket.Invalid
        if (!packet.copyOfRange(0, 4).contentEquals(byteArrayOf('I'.code.toByte(), 'T'.code.toByte(), 'R'.code.toByte(), 'I'.code.toByte()))) {
            return AdtxPacket.Invalid
        }
        val minuteIndex = packet.unsigned(6)
        when (packet.unsigned(4)) {
            1 -> {
                // 20 samples of 6 bytes starting at offset 7 end exactly at byte 127.
                if (packet.size < 127) return AdtxPacket.Invalid
                val scaleIndex = packet.unsigned(5)
                // Only scale index 0x7f is accepted; any other value discards the packet.
                if (scaleIndex != 0x7f) return AdtxPacket.Invalid
                val direct = ArrayList<Int>(20)
                val reactive = ArrayList<Int>(20)
                repeat(20) { sample ->
                    val base = 7 + sample * 6
                    direct.add(signedBigEndian(packet, base, 3))
                    reactive.add(signedBigEndian(packet, base + 3, 3))
                }
                // Both channels are scaled by the same factor, and the raw counts are kept
                // alongside the scaled lists.
                val sensitivity = 2.8848651510316313e-07
                return AdtxPacket.Emg(
                    AdtxEmg(
                        index = minuteIndex,
                        receivedAtMs = receivedAtMs,
                        rawCh1 = direct,
                        rawCh2 = reactive,
                        ch1Volts = direct.map { it * sensitivity },
                        ch2Volts = reactive.map { it * sensitivity },
                    ),
                )
            }
            2 -> {
                // The last axis of sample 9 starts at 9*12+7+5*2 = 125, so its two bytes end at
                // 127.
                if (packet.size < 127) return AdtxPacket.Invalid
                val accRaw = listOf(ArrayList<Int>(10), ArrayList<Int>(10), ArrayList<Int>(10))
                val gyroRaw = listOf(ArrayList<Int>(10), ArrayList<Int>(10), ArrayList<Int>(10))
                // 10 samples of six 16-bit axes: three accelerometer axes followed by three gyroscope axes
                repeat(10) { sample ->
                    repeat(6) { axis ->
                        val value = signedBigEndian(packet, sample * 12 + 7 + axis * 2, 2)
                        if (axis < 3) accRaw[axis].add(value) else gyroRaw[axis - 3].add(value)
                    }
                }
                // Raw counts are multiplied by these factors, so a raw 1000 gives 61.0 for an
                // accelerometer axis and 70.0 for a gyroscope axis.
                val accSensitivity = 0.061
                val gyroSensitivity = 0.07
                val acc = accRaw.map { axis -> axis.map { it * accSensitivity } }
                val gyro = gyroRaw.map { axis -> axis.map { it * gyroSensitivity } }
                return AdtxPacket.Imu(
                    AdtxImu(
                        index = minuteIndex,
                        receivedAtMs = receivedAtMs,
                        accXmg = acc[0],
                        accYmg = acc[1],
                        accZmg = acc[2],
                        gyroXdps = gyro[0],
                        gyroYdps = gyro[1],
                        gyroZdps = gyro[2],
                        accXRaw = accRaw[0],
                        accYRaw = accRaw[1],
                        accZRaw = accRaw[2],
                        gyroXRaw = gyroRaw[0],
                        gyroYRaw = gyroRaw[1],
                        gyroZRaw = gyroRaw[2],
                    ),
                )
            }
            3 -> {
                // Only the seven-byte check guards this branch: bytes 7 to 11 fall back to 0 when
                // absent, and byte 12 is doubled, so 50 becomes 100.
                val status = AdtxStatus(
                    receivedAtMs,
                    packet.unsigned(6),
                    packet.getOrNull(7)?.toUByte()?.toInt() ?: 0,
                    packet.getOrNull(8)?.toUByte()?.toInt() ?: 0,
                    packet.getOrNull(9)?.toUByte()?.toInt() ?: 0,
                    packet.getOrNull(10)?.toUByte()?.toInt() ?: 0,
                    packet.getOrNull(11)?.toUByte()?.toInt() ?: 0,
                    (packet.getOrNull(12)?.toUByte()?.toInt() ?: 0) * 2,
                )
                return AdtxPacket.Status(status)
            }
            else -> return AdtxPacket.Invalid
        }
    }

    /**
     * A fixed 17-byte command carrying the same 'ITRI' header as incoming packets.
     */
    fun adtxStartSensing(): ByteArray = byteArrayOf(
        'I'.code.toByte(),
        'T'.code.toByte(),
        'R'.code.toByte(),
        'I'.code.toByte(),
        0,
        0x01,
        0x32,
        0xff.toByte(),
        0x01,
        0x00,
        0x01,
        0,
        0,
        0,
        0,
        0,
        0,
    )

    /**
     * Reads a byte as 0..255 rather than Kotlin's signed -128..127.
     */
    private fun ByteArray.unsigned(index: Int): Int = this[index].toUByte().toInt()

    // Reads a big-endian value of the given byte width and sign-extends it to 32 bits.
    private fun signedBigEndian(bytes: ByteArray, offset: Int, width: Int): Int {
        var value = 0
        for (i in 0 until width) {
            value = (value shl 8) or (bytes[offset + i].toInt() and 0xff)
        }
        // Shifting the value up to bit 31 and back with an arithmetic shift copies its top bit
        // into the high bits; for width 3, bytes FF FF FE give 0xFFFFFE, shift 8, result -2.
        val shift = 32 - width * 8
        return (value shl shift) shr shift
    }
}
