/*
 * Pairs a gravity-axis acceleration bias with a stable-sample count.
 */
package com.zennono.biosignal.signal.motion

data class MotionRestCalibration(
    val gravityAxisBiasMps2: Double,
    val stableSamples: Int,
)
