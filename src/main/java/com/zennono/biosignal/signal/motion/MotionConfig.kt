/*
 * Bundles thresholds and timings for motion detection, and construction fails fast on inconsistent
 * values.
 */
package com.zennono.biosignal.signal.motion

data class MotionConfig(
    val onsetAccelMps2: Double = 1.35,
    val releaseAccelMps2: Double = 0.65,
    val minimumPeakSpeedMps: Double = 0.085,
    val minimumDominantAxisRatio: Double = 0.73,
    val minimumDurationMs: Long = 65,
    val maximumDurationMs: Long = 850,
    val settleTimeMs: Long = 115,
    val cooldownMs: Long = 120,
    val smoothingTimeMs: Double = 25.0,
    val biasLearningTimeMs: Double = 1800.0,
    val maximumGapMs: Long = 150,
    val initialStationarySampleCount: Int = 40,
) {
    init {
        // The onset threshold must exceed the release threshold, as the defaults 1.35 and 0.65 do;
        // any failed require throws IllegalArgumentException.
        require(onsetAccelMps2 > releaseAccelMps2 && releaseAccelMps2 >= 0.0)
        require(minimumPeakSpeedMps > 0.0 && minimumDominantAxisRatio in 0.5..1.0)
        require(minimumDurationMs > 0 && maximumDurationMs > minimumDurationMs)
        require(settleTimeMs > 0 && cooldownMs >= 0 && maximumGapMs > 0)
        require(smoothingTimeMs >= 0.0 && biasLearningTimeMs > 0.0)
        require(initialStationarySampleCount >= 1)
    }
}
