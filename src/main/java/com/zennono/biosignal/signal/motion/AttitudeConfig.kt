/*
 * Holds three tuning values and rejects invalid ones when constructed.
 */
package com.zennono.biosignal.signal.motion

data class AttitudeConfig(
    val kp: Double = 1.7,
    val accelerationRejectionG: Double = 0.15,
    val maxSampleGapNs: Long = 150_000_000L,
) {
    init {
        // kp may be zero, but NaN or infinity throws IllegalArgumentException.
        require(kp >= 0.0 && kp.isFinite())
        require(accelerationRejectionG > 0.0 && accelerationRejectionG.isFinite())
        require(maxSampleGapNs > 0L)
    }
}
