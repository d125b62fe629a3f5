/*
 * Feeds phone IMU samples or externally supplied poses into one pose pipeline, labelled with a
 * fixed source tag and the device id; each method is synchronized on the instance, so calls on the
 * shared pipeline never interleave.
 */
package com.zennono.biosignal.signal.motion

/**
 * Android-phone motion source. It feeds physical IMU samples or externally fused poses
 * through a [PoseMotionPipeline].
 */
class PhoneMotionSource(
    private val deviceId: String = "android-phone",
) {
    private val pipeline = PoseMotionPipeline()

    @Synchronized
    fun onSynchronizedPhoneSample(timestampNs: Long, accMps2: Vec3, gyroRadPerSec: Vec3): TrackedMotionSample =
        pipeline.updatePhysical("ANDROID_PHONE", deviceId, PhysicalImu(timestampNs, accMps2, gyroRadPerSec))

    /**
     * Here the caller supplies the orientation q; the trailing arguments are fixed at 1.0 and
     * false.
     */
    @Synchronized
    fun onExternalPose(
        timestampNs: Long,
        q: DoubleArray,
        accMps2: Vec3,
        gyroRadPerSec: Vec3,
    ): TrackedMotionSample = pipeline.updateExternalPose("ANDROID_PHONE", deviceId, timestampNs, q, accMps2, gyroRadPerSec, 1.0, false)

    @Synchronized
    fun reset() = pipeline.reset()

    @Synchronized
    fun setInteractionHeadingDegrees(deg: Double) = pipeline.setInteractionHeadingDegrees(deg)

    @Synchronized
    fun recenterHeadingToCurrentPose(worn: Boolean = false): Double = pipeline.recenterHeadingToCurrentPose(worn)
}
