/*
 * Holds one pose sample as plain data: an x-y-z-w quaternion with pitch, roll and relative yaw,
 * body gravity, reference-frame rates, acceleration confidence, and gap and gyro-bias warm-up
 * flags.
 */
package com.zennono.biosignal.signal

data class IhpssPoseFrame(
    val quaternionXyzw: DoubleArray,
    val pitchDegrees: Double,
    val rollDegrees: Double,
    val yawRelativeDegrees: Double,
    val gravityBody: DoubleArray,
    val gyroReferenceDegPerSec: DoubleArray,
    val accelerationReferenceMps2: DoubleArray,
    val accelConfidence: Double,
    val skippedLargeGap: Boolean,
    val yawAbsoluteAvailable: Boolean = false,
    val gyroBiasReady: Boolean = false,
    val gyroBiasWarmupSamples: Int = 0,
    val gyroBiasWindowUnstable: Boolean = false
)
