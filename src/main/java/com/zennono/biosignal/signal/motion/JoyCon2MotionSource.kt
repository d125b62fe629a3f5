package com.zennono.biosignal.signal.motion

/**
 * Feeds Joy-Con 2 IMU notifications, mapped into the shared mount frame and
 * corrected by a stationary gyro bias, into the motion pipeline.
 */
class JoyCon2MotionSource(
    private val deviceId: String,
    private val mount: SensorMountRotation = SensorMountRotation.IDENTITY,
    private val gyroScaleRadPerSecPerCount: Double =
        JoyCon2ImuDecoder.JOYCON_GYRO_RAD_S_PER_COUNT,
    private val accelScaleMps2PerCount: Double =
        JoyCon2ImuDecoder.JOYCON_ACCEL_MPS2_PER_COUNT,
    private val requireStationaryCalibration: Boolean = true,
    private val pipeline: PoseMotionPipeline = PoseMotionPipeline(),
) {
    init {
        // A zero or negative scale fails construction with IllegalArgumentException.
        require(gyroScaleRadPerSecPerCount > 0.0 && accelScaleMps2PerCount > 0.0)
    }

    private val gyroBias = StationaryGyroBias()
    private var previousPacketId: Int? = null
    private var lastAcceptedMonoNs: Long? = null

    @Synchronized fun reset() {
        gyroBias.reset()
        pipeline.reset()
        previousPacketId = null
        // Clearing the packet ID and timestamp lets the first packet after a reset through
        // unchanged.
        lastAcceptedMonoNs = null
    }

    @Synchronized fun setInteractionHeadingDegrees(deg: Double) =
        pipeline.setInteractionHeadingDegrees(deg)

    @Synchronized fun recenterHeadingToCurrentPose(worn: Boolean = false): Double =
        pipeline.recenterHeadingToCurrentPose(worn)

    @Synchronized fun onNotification(
        packetBytes: ByteArray,
        receivedMonoNs: Long,
    ): TrackedMotionSample? {
        // Undecodable reports return before the packet ID is stored, so they never count as the
        // previous packet.
        val sample = JoyCon2ImuDecoder.decode(packetBytes) ?: return null
        // A repeated packet ID is a duplicate copy and is dropped.
        if (previousPacketId == sample.packetId24) return null
        // Only the immediately preceding ID is kept, so a copy that arrives after a different
        // packet passes.
        previousPacketId = sample.packetId24
        // A host timestamp at or before the previous accepted one is moved 15 ms past it to keep
        // samples ordered.
        val monoNs = lastAcceptedMonoNs
            ?.let { last -> if (receivedMonoNs <= last) last + 15_000_000L else receivedMonoNs }
            ?: receivedMonoNs
        lastAcceptedMonoNs = monoNs
        // Scaling happens before the mount rotation, so the bias is estimated in the mount frame.
        val accel = mount.map(
            sample.accelRaw.triple() * accelScaleMps2PerCount,
        )
        val gyro = mount.map(
            sample.gyroRaw.triple() * gyroScaleRadPerSecPerCount,
        )
        val wasCalibrated = gyroBias.calibrated
        gyroBias.add(accel, gyro)
        // When the bias first becomes ready, pipeline state built from uncorrected gyro data is
        // discarded. This sample then starts fresh.
        if (!wasCalibrated && gyroBias.calibrated) pipeline.reset()

        return pipeline.updatePhysical(
            source = "JOYCON2",
            id = deviceId,
            imu = PhysicalImu(
                timestampNs = monoNs,
                accelerationMps2 = accel,
                gyroscopeRadPerSec = gyro - gyroBias.biasRadPerSec,
            ),
            enabled = !requireStationaryCalibration || gyroBias.calibrated,
        ).copy(gyroBiasReady = gyroBias.calibrated)
    }
}
