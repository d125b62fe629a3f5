/*
 * Holds one tracked motion sample: orientation as an xyzw quaternion, world-frame acceleration and
 * gyro, calibration and stillness state, and optional time-alignment details. The yaw angle and
 * yaw rate are computed again on each read and are never stored.
 */
package com.zennono.biosignal.signal.motion

/**
 * The generated equals and hashCode compare quaternionXyzw by array identity, so samples built
 * from separate but equal arrays are not equal.
 */
data class TrackedMotionSample(
    val source: String,
    val deviceId: String,
    val sampleMonotonicNs: Long,
    val quaternionXyzw: DoubleArray,
    val linearAccelerationWorldMps2: Vec3,
    val gyroWorldRadPerSec: Vec3,
    val orientationAccelTrust: Double,
    val orientationHadGap: Boolean,
    val gyroBiasReady: Boolean,
    val motion: MotionUpdate,
    val rotationStroke: RotationStroke? = null,
    val rotationFrameCalibrated: Boolean = false,
    val gyroBiasWarmupSamples: Int = 0,
    val gyroBiasWindowUnstable: Boolean = false,
    val stillnessDurationMs: Long = 0L,
    val stillnessSampleCount: Int = 0,
    val sourcePacketId: String? = null,
    val poseAlgorithm: String? = null,
    val pitchDegrees: Double? = null,
    val rollDegrees: Double? = null,
    val accelConfidence: Double? = null,
    val deviceTimeRaw: Long? = null,
    val deviceTimeUnwrappedMs: Long? = null,
    val receivedMonoNs: Long? = null,
    val timeEpochId: String? = null,
    val timeAlignmentOffsetNs: Long? = null,
    val timeAlignmentScale: Double? = null,
    val timeAlignmentErrorNs: Long? = null,
    val bleLatencyP95Ns: Long? = null,
    val timeAlignmentStatus: String? = null,
) {
    /**
     * Builds a Quat from the stored array on every access and returns its world twist angle in
     * degrees.
     */
    val worldYawDegrees: Double
        get() = Quat.fromXyzw(quaternionXyzw).worldTwistDegrees()

    /**
     * Converts only the world z gyro component to degrees per second, for example 0.5 rad/s ×
     * 180/π ≈ 28.65 deg/s.
     */
    val worldYawRateDegPerSec: Double
        get() = gyroWorldRadPerSec.z * 180.0 / Math.PI
}
