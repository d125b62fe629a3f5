/*
 * Carries one timestamped orientation sample along with its world-frame vectors.
 */
package com.zennono.biosignal.signal.motion

data class AttitudeFrame(val timestampNs: Long, val bodyToWorld: Quat, val accelerationWorldMps2: Vec3, val linearAccelerationWorldMps2: Vec3, val gyroWorldRadPerSec: Vec3, val accelTrust: Double, val gap: Boolean) {
    /**
     * Converts z from radians to degrees: π/2 rad/s gives 90.0.
     */
    val worldYawRateDegPerSec: Double get() = gyroWorldRadPerSec.z * 180.0 / Math.PI
}
