/*
 * Checks PacketDecoder and the Joy-Con 2 decoders against hand-built byte frames. The ADTX helper
 * prepends a 4-byte ASCII magic, a type byte, a scale byte and an index byte to a body; type 1 is
 * EMG, 2 is IMU and 3 is status. Valid frames must decode to the expected counts and unit values,
 * while bad magic, bad scale, short bodies and unknown types must all give the single Invalid
 * object. Legacy 3A01 and 3A11 IHPSS frames and Joy-Con 2 reports are checked for byte order, sign
 * and length handling.
 */
package com.zennono.biosignal.protocol

import com.zennono.biosignal.signal.motion.JoyCon2ImuDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class PacketDecoderTest {
    /**
     * The third header byte is the index that the decoded data reports back, as in the 9 and 3
     * asserted below.
     */
    private fun adtx(type: Int, scale: Int, minute: Int, body: ByteArray) =
        byteArrayOf('I'.code.toByte(), 'T'.code.toByte(), 'R'.code.toByte(), 'I'.code.toByte(), type.toByte(), scale.toByte(), minute.toByte()) + body

    @Test
    fun decodesAdtxEmgImuAndStatus() {
        // Twenty samples of two 3-byte big-endian channels; sample 1 is 0xFFFFFF (-1) on channel 1.
        val emgBody = ByteArray(120)
        emgBody[0] = 0; emgBody[1] = 0x03; emgBody[2] = 0xE8.toByte()
        emgBody[3] = 0; emgBody[4] = 0; emgBody[5] = 7
        emgBody.fill(0xFF.toByte(), 6, 9)
        // 0x03E8 is 1000 on channel 1; the 24-bit 0xFFFFFF is sign-extended to -1.
        val emg = PacketDecoder.adtx(adtx(1, 0x7f, 9, emgBody), 1234L) as AdtxPacket.Emg
        assertEquals(9, emg.data.index)
        assertEquals(1234L, emg.data.receivedAtMs)
        assertEquals(listOf(1000, -1), emg.data.rawCh1.take(2))
        assertEquals(7, emg.data.rawCh2[0])
        assertEquals(20, emg.data.rawCh2.size)
        // Scale 0x7f maps 1000 counts to 2.885e-4 V, which is 2.885e-7 V per count.
        assertEquals(2.885e-4, emg.data.ch1Volts[0], 1e-7)

        // Ten samples of six big-endian shorts: acc x, y, z then gyro x, y, z.
        val imuBody = ByteBuffer.allocate(120).order(ByteOrder.BIG_ENDIAN)
        repeat(10) { listOf(1000, -1000, 16384, 100, 200, -300).forEach { v -> imuBody.putShort(v.toShort()) } }
        val imu = PacketDecoder.adtx(adtx(2, 0, 3, imuBody.array()), 5L) as AdtxPacket.Imu
        assertEquals(3, imu.data.index)
        assertEquals(10, imu.data.accXmg.size)
        // 1000 counts give 61 mg, so 0.061 mg per count; -1000 in the last sample gives -61.
        assertEquals(61.0, imu.data.accXmg[0], 1e-9)
        assertEquals(-61.0, imu.data.accYmg[9], 1e-9)
        assertEquals(16384, imu.data.accZRaw[0])
        // -300 counts give -21 dps, so 0.07 dps per count; the raw lists keep the counts as sent.
        assertEquals(-21.0, imu.data.gyroZdps[0], 1e-9)
        assertEquals(200, imu.data.gyroYRaw[0])

        val status = PacketDecoder.adtx(adtx(3, 0, 2, byteArrayOf(11, 80, 1, 4, 0, 50)), 7L) as AdtxPacket.Status
        // The first six fields follow the received time and index in order, while the last byte,
        // 50, is expected as 100.
        assertEquals(AdtxStatus(7L, 2, 11, 80, 1, 4, 0, 100), status.data)
    }

    @Test
    fun rejectsMalformedAdtxPackets() {
        val emgBody = ByteArray(120)
        assertSame(AdtxPacket.Invalid, PacketDecoder.adtx(byteArrayOf(1, 2, 3), 0L))
        // Same 127-byte length as a valid frame, with only the first magic byte changed.
        assertSame(AdtxPacket.Invalid, PacketDecoder.adtx(byteArrayOf('X'.code.toByte()) + adtx(1, 0x7f, 0, emgBody).copyOfRange(1, 127), 0L))
        // Wrong scale index, truncated EMG body and unknown packet type.
        assertSame(AdtxPacket.Invalid, PacketDecoder.adtx(adtx(1, 0x10, 0, emgBody), 0L))
        // One byte short of the 120 bytes twenty two-channel samples need.
        assertSame(AdtxPacket.Invalid, PacketDecoder.adtx(adtx(1, 0x7f, 0, ByteArray(119)), 0L))
        assertSame(AdtxPacket.Invalid, PacketDecoder.adtx(adtx(9, 0x7f, 0, emgBody), 0L))
        // Legacy 3A01 frames need 18 bytes; Joy-Con 2 reports must be 62 or 63 bytes.
        assertTrue(runCatching { PacketDecoder.legacy3a01(ByteArray(17)) }.exceptionOrNull() is IllegalArgumentException)
        assertNull(JoyCon2ImuDecoder.decode(ByteArray(64)))
    }

    @Test
    fun decodesIhpss3A01And3A11() {
        // 20 bytes: the 18-byte frame plus a trailing short holding an extra raw value.
        val a01 = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN)
            .putInt(0xFFFFFFF0.toInt()).putShort(-12)
            .putShort(4096).putShort(0).putShort(-4096)
            .putShort(1000).putShort(-1000).putShort(0)
            .putShort(77).array()
        val legacy = PacketDecoder.legacy3a01(a01)
        // 0xFFFFFFF0 read unsigned is 4294967280, not -16.
        assertEquals(4294967280L, legacy.deviceTimeUnsignedMs)
        assertEquals(-12, legacy.semg)
        // 4096 counts are 9.81 m/s², and a gyroscope count of 1000 is 70 dps.
        assertEquals(9.81, legacy.accX, 1e-9)
        assertEquals(0.0, legacy.accY, 1e-9)
        assertEquals(-9.81, legacy.accZ, 1e-9)
        assertEquals(70.0, legacy.gyroX, 1e-9)
        assertEquals(-70.0, legacy.gyroY, 1e-9)
        assertEquals(listOf(4096, 0, -4096), legacy.accRaw)
        assertEquals(77, legacy.extraRawValue)
        // Without the trailing two bytes there is no extra raw value.
        assertNull(PacketDecoder.legacy3a01(a01.copyOf(18)).extraRawValue)

        // 3A11 is little-endian; a trailing odd byte is dropped.
        val a11 = ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN).putInt(500).putShort(-3).putShort(300).put(1).array()
        val semg = PacketDecoder.legacy3a11(a11)
        assertEquals(500L, semg.deviceTimeUnsignedMs)
        assertEquals(listOf(-3, 300), semg.semgValues)
    }

    @Test
    fun decodesJoyCon2Imu() {
        val report = ByteBuffer.allocate(63).order(ByteOrder.LITTLE_ENDIAN)
        // The first three bytes form the packet id read low byte first: 0x03, 0x02, 0x01 give
        // 0x010203.
        report.put(0, 0x03).put(1, 0x02).put(2, 0x01)
        // Six little-endian shorts from offset 0x30: acceleration x, y, z, then angular velocity
        // x, y, z.
        listOf(2048, -4096, 0, 100, -200, 300).forEachIndexed { i, v -> report.putShort(0x30 + i * 2, v.toShort()) }
        val frame = Joycon2Protocol.decodeImu(report.array())
        assertEquals(0x010203, frame.packetId)
        // 2048 counts are half of 9.80665, which is 4.903325 m/s².
        assertEquals(4.903325, frame.accelerationMps2[0], 1e-9)
        assertEquals(listOf(100, -200, 300), frame.angularVelocityRaw)
        // -200 counts give -12.20703125 dps, which is 2000/32768 dps per count.
        assertEquals(-12.20703125, frame.angularVelocityDps[1], 1e-9)
        val raw = JoyCon2ImuDecoder.decode(report.array())!!
        assertEquals(listOf(2048, -4096, 0), raw.accelRaw.toList())
        assertEquals("Joy-Con 2 L", Joycon2Protocol.displayName(byteArrayOf(0, 0, 0, 0, 0, 0x67, 0x20)))
    }
}
