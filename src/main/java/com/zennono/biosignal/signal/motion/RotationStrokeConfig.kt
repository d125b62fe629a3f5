/*
 * Holds the thresholds used to segment rotation strokes and checks them on construction, so an
 * inconsistent set fails at once with IllegalArgumentException.
 */
package com.zennono.biosignal.signal.motion

/**
 * Hysteresis thresholds and limits for segmenting rotation strokes.
 */
data class RotationStrokeConfig(
    val onsetDegPerSec: Double = 20.0,
    val releaseDegPerSec: Double = 8.0,
    val confirmationMs: Long = 40L,
    val settleMs: Long = 150L,
    val reverseAngleDegrees: Double = 5.0,
    val minimumAngleDegrees: Double = 12.0,
    val minimumDurationMs: Long = 120L,
    val maximumDurationMs: Long = 6_000L,
    val minimumDominance: Double = 0.75,
    val maximumGapMs: Long = 150L
) {
    init {
        // Onset must exceed release to leave a hysteresis band, as with the defaults of 20 and 8
        // deg/s.
        require(onsetDegPerSec > releaseDegPerSec && releaseDegPerSec >= 0.0)
        require(confirmationMs > 0L && settleMs > 0L && maximumGapMs > 0L)
        // The minimum stroke angle must exceed the reverse angle.
        require(reverseAngleDegrees > 0.0 && minimumAngleDegrees > reverseAngleDegrees)
        require(minimumDurationMs > 0L && maximumDurationMs > minimumDurationMs)
        // Dominance is limited to the range 0.5 to 1.0.
        require(minimumDominance in 0.5..1.0)
    }
}
