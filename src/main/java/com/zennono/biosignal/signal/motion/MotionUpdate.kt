/*
 * Carries one processed sample's phase, estimates and readiness; gesture stays null and
 * displacement zero unless supplied.
 */
package com.zennono.biosignal.signal.motion

data class MotionUpdate(
    val phase: MotionPhase,
    val previewDirection: MotionDirection?,
    val linearAccelerationWorldMps2: Vec3,
    val estimatedVelocityWorldMps: Vec3,
    val stationarySampleCount: Int,
    val ready: Boolean,
    val gesture: MotionGesture? = null,
    val estimatedDisplacementWorldM: Vec3 = Vec3.ZERO,
)
