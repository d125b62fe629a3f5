package com.zennono.biosignal.signal.motion

import com.zennono.biosignal.protocol.Joycon2Protocol

/**
 * Decodes Joy-Con 2 IMU reports into raw accelerometer and gyro counts
 * via [Joycon2Protocol.decodeImu].
 */
object JoyCon2ImuDecoder {
    // ±2000 deg/s full scale over 16 signed bits, in rad/s and deg/s per count.
    const val JOYCON_GYRO_RAD_S_PER_COUNT = 0.0010652644360316951
    /**
     * 4000 deg/s over 65536 counts gives 0.06103515625. Times π/180 this gives the rad/s value
     * above.
     */
    const val JOYCON_GYRO_DEG_S_PER_COUNT = 0.06103515625
    // ±8 g full scale over 16 signed bits.
    const val JOYCON_ACCEL_MPS2_PER_COUNT = 0.00239420166015625

    /** Accepts 62- and 63-byte reports; any other length gives null. */
    fun decode(report: ByteArray): JoyCon2RawSample? {
        if (report.size != 62 &&
            report.size != Joycon2Protocol.INPUT_REPORT_BYTES
        ) return null
        // The length check comes first, so decodeImu only receives 62- or 63-byte reports.
        val packet = Joycon2Protocol.decodeImu(report)
        return JoyCon2RawSample(
            packetId24 = packet.packetId,
            accelRaw = packet.accelerationRaw.toIntArray(),
            gyroRaw = packet.angularVelocityRaw.toIntArray(),
        )
    }
}
