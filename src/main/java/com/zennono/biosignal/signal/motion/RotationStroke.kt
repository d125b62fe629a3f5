package com.zennono.biosignal.signal.motion

/**
 * One completed rotation stroke, with its timing, signed angle, peak rate and whether it was accepted.
 */
data class RotationStroke(
    val direction: RotationDirection,
    val beganAtNs: Long,
    val endedAtNs: Long,
    val signedAngleDegrees: Double,
    val angularDisplacementInteractionDegrees: Vec3,
    val peakRateDegPerSec: Double,
    val dominantAxisRatio: Double,
    val accepted: Boolean,
    val endReason: String
)
