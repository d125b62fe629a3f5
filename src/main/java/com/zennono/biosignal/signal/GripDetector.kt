/*
 * Detects grip onsets and releases from a stream of raw sEMG ADC samples. Each call to add
 * rectifies and smooths the sample, builds a 100 ms RMS envelope, fits a slope over the last five
 * envelopes and then steps a hold/release state machine against thresholds that depend on
 * difficulty. Baseline and noise come either from the first samples, from calibrateRelaxed or from
 * confirmGripCalibration. Once a grip envelope is stored, every threshold scales from its height
 * above baseline. All state is shared across @Synchronized calls, which must arrive with rising
 * timestamps.
 */
package com.zennono.biosignal.signal

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

class GripDetector(
    difficulty: Difficulty = Difficulty.LOW,
    gripCalibrationEnvelope: Double? = null,
) {
    enum class Difficulty(val multiplier: Double) {
        LOW(1.0),
        MEDIUM(1.75),
        HIGH(2.5),
    }

    /**
     * Snapshot returned by add. onsetMs, released, stabilizeAtMs and releaseStartedAtMs are set
     * only on the one sample where that transition happens.
     */
    data class Update(
        val ready: Boolean,
        val held: Boolean,
        val envelope: Double,
        val slope: Double,
        val baseline: Double,
        val noise: Double,
        val onThreshold: Double,
        val offThreshold: Double,
        val activation: Double,
        val onsetMs: Long? = null,
        val released: Boolean = false,
        // Start of the rise that led to the onset, at most 250 ms before the
        // candidate started.
        val stabilizeAtMs: Long? = null,
        val difficulty: String = "low",
        val lowThreshold: Double = onThreshold,
        val mediumThreshold: Double = onThreshold,
        val highThreshold: Double = onThreshold,
        val triggerArmed: Boolean = true,
        val releaseStartedAtMs: Long? = null,
        val releaseReason: String? = null,
        val calibratedGripEnvelope: Double? = null,
    )

    /**
     * The last five absolute ADC values, averaged into one smoothed sample.
     */
    private val rectified = ArrayDeque<Double>()
    /**
     * Smoothed samples from the last 100 ms, used for the RMS envelope.
     */
    private val samples = ArrayDeque<Pair<Long, Double>>()
    /**
     * Time a steep rise above the noise band began while armed and not held; feeds stabilizeAtMs.
     */
    private var riseAt: Long? = null
    /**
     * The last five envelope points, used for the least-squares slope.
     */
    private val envelopes = ArrayDeque<Pair<Long, Double>>()
    private val gripCaptureHistory = ArrayDeque<Pair<Long, Double>>()
    /**
     * Envelope values gathered before ready, consumed by the self-calibration.
     */
    private val calibration = mutableListOf<Double>()
    private var first: Long? = null
    private var previous: Long? = null
    private var triggerArmed = false
    private var rearmAt: Long? = null
    private var descentAt: Long? = null
    private var descentReference: Double = 0.0
    private var descentMinimum: Double = 0.0
    private var descentPositiveAt: Long? = null
    private var descentLastNegativeAt: Long? = null
    private var descentSamples: Int = 0
    private var descentNegativeSamples: Int = 0
    private var baseline = 0.0
    private var noise = 1.0
    private var ready = false
    private var held = false
    /**
     * Time of the steep rise now being tested as an onset.
     */
    private var candidate: Long? = null
    /**
     * When the envelope first reached thr for the current candidate; it must stay there for 40 ms.
     */
    private var amplitudeQualifiedAt: Long? = null
    private var slopeWasHigh = false
    private var releaseAt: Long? = null
    private val holdHistory = ArrayDeque<Pair<Long, Double>>()
    /**
     * Returned for out-of-order samples, with the per-event fields cleared so an event is not
     * reported twice.
     */
    private var last = Update(false, false, 0.0, 0.0, 0.0, 1.0, 20.0, 8.0, 0.0, triggerArmed = false)
    @Volatile var difficulty: Difficulty = difficulty
    private var gripCalibrationEnvelope: Double? = gripCalibrationEnvelope

    /**
     * Keeps difficulty and gripCalibrationEnvelope, so a stored grip calibration survives a reset
     * while baseline and noise go back to zero and one.
     */
    @Synchronized
    fun reset() {
        samples.clear()
        rectified.clear()
        riseAt = null
        envelopes.clear()
        gripCaptureHistory.clear()
        calibration.clear()
        holdHistory.clear()
        first = null
        previous = null
        triggerArmed = false
        rearmAt = null
        clearDescent()
        baseline = 0.0
        noise = 1.0
        ready = false
        held = false
        candidate = null
        amplitudeQualifiedAt = null
        slopeWasHigh = false
        releaseAt = null
        last = Update(false, false, 0.0, 0.0, 0.0, 1.0, 20.0, 8.0, 0.0, triggerArmed = false)
    }

    @Synchronized
    fun add(adc: Int, timeMs: Long): Update {
        val prior = previous
        // Samples that repeat or go back in time change no state.
        if (prior != null && timeMs <= prior) {
            return last.copy(onsetMs = null, released = false, releaseStartedAtMs = null, releaseReason = null)
        }
        // A gap over 250 ms wipes all state, including a baseline set by calibrateRelaxed, and
        // self-calibration starts again.
        if (prior != null && timeMs - prior > 250L) reset()
        previous = timeMs
        if (first == null) first = timeMs

        rectified.addLast(abs(adc.toDouble()))
        if (rectified.size > 5) rectified.removeFirst()
        val rectifiedSample = rectified.average()
        samples.addLast(timeMs to rectifiedSample)
        while (samples.size > 1 && timeMs - samples.first().first > 100L) samples.removeFirst()
        // RMS of the smoothed values in the 100 ms window; the window always keeps at least the
        // newest sample.
        val rms = sqrt(samples.sumOf { it.second * it.second } / samples.size)
        holdHistory.addLast(timeMs to rms)
        while (holdHistory.size > 1 && timeMs - holdHistory.first().first > 300L) holdHistory.removeFirst()
        // Longer envelope history used for grip capture peaks and grip calibration.
        gripCaptureHistory.addLast(timeMs to rms)
        while (gripCaptureHistory.size > 1 && timeMs - gripCaptureHistory.first().first > 1_500L) {
            gripCaptureHistory.removeFirst()
        }
        envelopes.addLast(timeMs to rms)
        while (envelopes.size > 5) envelopes.removeFirst()
        // Times are in seconds relative to now, so the slope is in envelope units per second; with
        // a single point den is zero and the slope is 0.
        val x = envelopes.map { (it.first - timeMs) / 1000.0 }
        val y = envelopes.map { it.second }
        val xm = x.average(); val ym = y.average()
        val den = x.sumOf { (it - xm).pow(2) }
        val slope = if (den > 1e-9) x.indices.sumOf { (x[it] - xm) * (y[it] - ym) } / den else 0.0

        if (!ready) {
            calibration += rms
            // Needs both 350 ms since the first sample and at least 12 envelope values.
            if (timeMs - first!! >= 350L && calibration.size >= 12) {
                baseline = median(calibration)
                // Noise is 1.4826 times the median absolute deviation, capped at max(2,
                // baseline*0.25) and floored at 1; for example, baseline 40 and deviation 10 give
                // 14.8, capped to 10.
                noise = max(1.0, min(1.4826 * median(calibration.map { abs(it - baseline) }), max(2.0, baseline * 0.25)))
                ready = true
                triggerArmed = true
            }
        }

        val defaultNoiseFloor = max(18.0, max(noise * 3.5, baseline * 0.65))
        // Only a stored grip envelope above the current baseline counts as a calibration.
        val captureMagnitude = gripCalibrationEnvelope?.takeIf { it > baseline }?.minus(baseline)
        // With baseline 40, noise 10 and no capture, the floor is 35, so low, medium and high come
        // to 180, 200 and 220; with capture 500 the magnitude is 460, giving 178, 247 and 316.
        val lowThreshold = if (captureMagnitude != null) {
            baseline + max(1.0, max(noise * 2.0, captureMagnitude * 0.30))
        } else {
            max(baseline + defaultNoiseFloor, 180.0)
        }
        val mediumThreshold = if (captureMagnitude != null) {
            baseline + max(1.2, max(noise * 2.5, captureMagnitude * 0.45))
        } else {
            max(baseline + defaultNoiseFloor * 1.75, max(8.0, noise * 2.0) + 180.0)
        }
        val highThreshold = if (captureMagnitude != null) {
            baseline + max(1.5, max(noise * 3.0, captureMagnitude * 0.60))
        } else {
            max(baseline + defaultNoiseFloor * 2.5, max(8.0, noise * 2.0) * 2.0 + 180.0)
        }
        val thr = when (difficulty) {
            Difficulty.LOW -> lowThreshold
            Difficulty.MEDIUM -> mediumThreshold
            Difficulty.HIGH -> highThreshold
        }
        // Same numbers: with the capture, off is 40+min(89.7, 46)=86; without it, off is 40+18=58.
        val off = if (captureMagnitude != null) {
            baseline + min((lowThreshold - baseline) * 0.65, max(0.8, max(noise * 1.5, captureMagnitude * 0.10)))
        } else {
            baseline + max(8.0, max(noise * 1.8, baseline * 0.25))
        }
        val slopeThreshold = if (captureMagnitude != null) max(1.0, noise * 2.0) else max(12.0, noise * 4.0)
        val slopeHigh = slope > slopeThreshold
        if (slopeHigh && ready && !held && triggerArmed &&
            rms > baseline + max(6.0, noise * 1.5)
        ) {
            val activeRise = riseAt
            // A newer rise replaces the old one only after 400 ms.
            if (activeRise == null || timeMs - activeRise > 400L) {
                riseAt = timeMs
            }
        }
        // Dropping back near baseline forgets the rise.
        if (!held && rms < baseline + max(4.0, noise)) riseAt = null
        var onsetMs: Long? = null; var released = false; var stableAt: Long? = null
        var releaseStartedAt: Long? = null
        var releaseReason: String? = null
        if (ready && !held) {
            // Re-arm only after the envelope stays below the relaxed band with a
            // flat slope for 80 ms.
            if (!triggerArmed) {
                // Needs the envelope under off with a flat slope; any sample outside that restarts
                // the 80 ms count.
                if (rms < off && kotlin.math.abs(slope) < slopeThreshold) {
                    if (rearmAt == null) rearmAt = timeMs
                    if (timeMs - rearmAt!! >= 80L) {
                        triggerArmed = true
                        rearmAt = null
                        riseAt = null
                    }
                } else {
                    rearmAt = null
                }
            }
            // A steep rise starts a candidate; without a grip calibration only
            // the first high-slope sample of a rise counts.
            if (triggerArmed && slopeHigh && (captureMagnitude != null || !slopeWasHigh)) {
                if (candidate == null) {
                    candidate = timeMs
                    amplitudeQualifiedAt = null
                }
            }
            candidate?.let { start ->
                val candidateAge = timeMs - start
                // A calibrated grip may take up to 2 s to reach thr; otherwise the rise must get
                // there within 450 ms.
                val admissionWindow = if (captureMagnitude != null) 2_000L else 450L
                when {
                    !triggerArmed || candidateAge > admissionWindow -> {
                        candidate = null; amplitudeQualifiedAt = null
                    }
                    // Drop a candidate whose envelope falls before it reaches
                    // the threshold.
                    amplitudeQualifiedAt == null && slope < -slopeThreshold -> {
                        candidate = null; amplitudeQualifiedAt = null
                    }
                    rms >= thr -> {
                        if (amplitudeQualifiedAt == null) amplitudeQualifiedAt = timeMs
                        // Any sample below thr before 40 ms passes clears amplitudeQualifiedAt
                        // through the else branch, so the hold must be unbroken.
                        if (timeMs - amplitudeQualifiedAt!! >= 40L) {
                        held = true; triggerArmed = false; onsetMs = candidate
                        stableAt = riseAt ?: onsetMs
                        // The stable start is never earlier than 250 ms before the candidate;
                        // candidate 1000 with riseAt 600 gives max(600, 750) = 750.
                        stableAt = max(stableAt!!, candidate!! - 250L)
                        candidate = null
                        amplitudeQualifiedAt = null
                        releaseAt = null; rearmAt = null
                        clearDescent()
                        }
                    }
                    else -> amplitudeQualifiedAt = null
                }
            }
            slopeWasHigh = slopeHigh
            // When quiet, the baseline drifts toward the envelope with a 12 s time constant; a 10
            // ms step moves it by about 0.08 percent of the gap.
            if (rms < off && kotlin.math.abs(slope) < slopeThreshold && prior != null) {
                val gamma = 1.0 - exp(-(timeMs - prior) / 12_000.0)
                baseline += (rms - baseline) * gamma
            }
        } else if (ready) {
            // A release starts on a falling slope below the relaxed band (`off`)
            // and ends the hold once the envelope has stayed below that band
            // for 120 ms.
            if (rms < off) {
                // The release timer starts only on a falling slope, but once started it runs while
                // the envelope stays under off; a sample at or above off clears it.
                if (releaseAt == null && slope < -slopeThreshold) releaseAt = timeMs
                releaseAt?.let {
                    if (timeMs - it >= 120L) {
                        held = false; releaseStartedAt = releaseAt; triggerArmed = true; rearmAt = null; released = true
                        releaseReason = "relaxed_band"
                        releaseAt = null; candidate = null; amplitudeQualifiedAt = null
                        riseAt = null; slopeWasHigh = false; clearDescent()
                    }
                }
            } else {
                releaseAt = null
            }
        }

        // Activation is the envelope's height above baseline as a fraction of spread, clamped to
        // 0..1; with a capture magnitude of 460, an envelope 230 above baseline gives 0.5.
        val spread = if (captureMagnitude != null) max(captureMagnitude, 1.0) else max(100.0, max(baseline * 3, noise * 12))
        val activation = min(1.0, max(0.0, (rms - baseline) / spread))
        last = Update(
            ready,
            held,
            rms,
            slope,
            baseline,
            noise,
            thr,
            off,
            activation,
            onsetMs,
            released,
            stableAt,
            difficulty.name.lowercase(),
            lowThreshold,
            mediumThreshold,
            highThreshold,
            triggerArmed,
            releaseStartedAt,
            releaseReason,
            gripCalibrationEnvelope,
        )
        return last
    }

    @Synchronized
    fun gripCapturePeak(windowMs: Long = 1_200L): Double? {
        // Returns null before any sample. The peak covers at most 1.5 s, the length of
        // gripCaptureHistory.
        val end = previous ?: return null
        return gripCaptureHistory
            .asSequence()
            .filter { end - it.first in 0L..windowMs }
            .maxOfOrNull { it.second }
    }

    /**
     * Sets the session baseline and noise from a relaxed sEMG interval that was
     * measured elsewhere, and clears any grip calibration.
     */
    @Synchronized
    fun calibrateRelaxed(rest: Double, spread: Double) {
        // Both values must be finite and lie within 0..32768.
        require(rest.isFinite() && rest >= 0.0 && rest <= 32_768.0) {
            "Invalid relaxed sEMG calibration"
        }
        require(spread.isFinite() && spread >= 0.0 && spread <= 32_768.0) {
            "Invalid relaxed sEMG calibration"
        }
        // Start from a clean state so no stale timers or grip envelope carry over.
        reset()
        baseline = rest
        // The spread is capped at max(2, rest*0.25) and floored at 1, as in self-calibration.
        noise = max(1.0, min(spread, max(2.0, rest * 0.25)))
        gripCalibrationEnvelope = null
        ready = true
        triggerArmed = true
    }

    /**
     * Confirms a grip from the envelope samples of the last 150 ms against the
     * relaxed baseline and noise, and stores their median as the calibrated grip
     * envelope.
     */
    @Synchronized
    fun confirmGripCalibration(rest: Double? = null, spread: Double? = null): Double {
        // Throws before any sample has arrived.
        val end = previous ?: throw IllegalStateException("Waiting for live sEMG")
        val recent = gripCaptureHistory
            .asSequence()
            .filter { end - it.first in 0L..150L }
            .map { it.second }
            .toList()
        // Needs at least three envelope points from the last 150 ms.
        require(recent.size >= 3) {
            "Keep gripping briefly to confirm the signal"
        }
        val captured = median(recent)
        // Without arguments the current baseline and noise are used.
        val effectiveRest = rest ?: baseline
        val effectiveSpread = spread ?: noise
        require(
            effectiveRest.isFinite() && effectiveRest >= 0.0 && effectiveRest <= 32_768.0 &&
                effectiveSpread.isFinite() && effectiveSpread >= 0.0 && effectiveSpread <= 32_768.0,
        ) { "Invalid calibration signal" }
        // With rest 40 and spread 10 the required rise is max(2, 40, 3.2) = 40, so the captured
        // median must be at least 80.
        val minimumRise = max(2.0, max(effectiveSpread * 4.0, effectiveRest * 0.08))
        require(ready && captured >= effectiveRest + minimumRise) {
            "Grip signal overlaps resting noise; relax then squeeze again"
        }
        baseline = effectiveRest
        // Noise here may drop to 0.5, below the floor of 1 used elsewhere.
        noise = max(0.5, effectiveSpread)
        gripCalibrationEnvelope = captured
        return captured
    }

    private fun clearDescent() {
        descentAt = null
        descentReference = 0.0
        descentMinimum = 0.0
        descentPositiveAt = null
        descentLastNegativeAt = null
        descentSamples = 0
        descentNegativeSamples = 0
    }

    /**
     * Callers pass non-empty lists; an even count averages the two middle values.
     */
    private fun median(values: List<Double>): Double {
        val sorted = values.sorted(); val n = sorted.size / 2
        return if (sorted.size % 2 == 0) (sorted[n - 1] + sorted[n]) / 2 else sorted[n]
    }
}
