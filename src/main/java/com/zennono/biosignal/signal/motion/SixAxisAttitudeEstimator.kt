/*
 * Tracks device orientation as a quaternion by integrating gyroscope rates, nudged toward the
 * gravity direction sensed by the accelerometer. The first sample seeds the attitude from
 * acceleration. Each later sample adds a correction to the gyro rate, scaled by kp and by trust in
 * the accelerometer, before one integration step. Every call returns a frame with acceleration and
 * gyro rotated by the current quaternion and one gravity removed along UP.
 */
package com.zennono.biosignal.signal.motion

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.pow

/** Six-axis quaternion attitude filter. */
class SixAxisAttitudeEstimator(private val cfg: AttitudeConfig = AttitudeConfig()) {
    private var initialized = false
    private var timestampNs: Long? = null
    private var quaternion = Quat.IDENTITY

    @Synchronized
    fun reset() { quaternion = Quat.IDENTITY; timestampNs = null; initialized = false }

    @Synchronized
    fun update(input: PhysicalImu): AttitudeFrame {
        require(input.accelerationMps2.finite() && input.gyroscopeRadPerSec.finite())
        val acceleration = input.accelerationMps2
        val gyroscope = input.gyroscopeRadPerSec
        val previous = this.timestampNs
        this.timestampNs = input.timestampNs
        if (!initialized) {
            quaternion = Quat.fromGravity(acceleration)
            initialized = true
            return asFrame(input, trust(acceleration), false)
        }
        // initialized is set only after a timestamp has been stored, so previous is non-null here.
        val dtNs = input.timestampNs - previous!!
        // A bad interval leaves the attitude unchanged and reports zero trust with gap set; the
        // timestamp has already advanced.
        if (dtNs <= 0L || dtNs > cfg.maxSampleGapNs) {
            return asFrame(input, 0.0, true)
        }
        val gate = trust(acceleration)
        val accelerationCorrection =
            acceleration.unitOrZero().cross(quaternion.inverseRotate(Vec3.UP)) * (cfg.kp * gate)
        val correctedGyro = gyroscope + accelerationCorrection
        quaternion = (quaternion * Quat.fromAngularStep(correctedGyro * (dtNs.toDouble() / 1_000_000_000.0))).normalized()
        return asFrame(input, gate, false)
    }

    private fun trust(acceleration: Vec3): Double {
        val error = abs(acceleration.norm() - Vec3.GRAVITY) / Vec3.GRAVITY
        // For example, with a 0.1 rejection a 10.78 m/s² reading is 9.9% off and gets
        // exp(-0.5·0.99²) ≈ 0.61; readings more than 25% off, or near zero, get 0.
        if (acceleration.norm() < 1e-6 || error > cfg.accelerationRejectionG * 2.5) return 0.0
        return exp(-0.5 * (error / cfg.accelerationRejectionG).pow(2))
    }

    private fun asFrame(input: PhysicalImu, trust: Double, gap: Boolean): AttitudeFrame {
        val worldAcceleration = quaternion.rotate(input.accelerationMps2)
        val linear = worldAcceleration - (Vec3.UP * Vec3.GRAVITY)
        val worldGyroscope = quaternion.rotate(input.gyroscopeRadPerSec)
        return AttitudeFrame(input.timestampNs, quaternion, worldAcceleration, linear,
            worldGyroscope, trust, gap)
    }
}
