/*
 * Holds one recognised gesture's timing, peak and integrated measurements; its two derived
 * properties compute duration and confidence from those fields.
 */
package com.zennono.biosignal.signal.motion

/** Recognised motion gesture with its peak and integrated measurements. */
data class MotionGesture(
    val direction: MotionDirection,
    val beganAtNs: Long,
    val endedAtNs: Long,
    val peakVelocityWorldMps: Vec3,
    val peakVelocityInteractionMps: Vec3,
    val peakSpeedMps: Double,
    val peakAccelerationMps2: Double,
    val integratedDisplacementM: Vec3,
    val dominantAxisRatio: Double,
    val qualityScore: Double,
    val accepted: Boolean,
    val endReason: String,
) {
    /**
     * Integer division truncates, so a 1,999,999 ns span gives 1 ms.
     */
    val durationMs: Long get() = (endedAtNs - beganAtNs) / 1_000_000L
    /**
     * Returns qualityScore unchanged.
     */
    val confidence: Double get() = qualityScore
}
