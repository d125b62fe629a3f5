/*
 * Turns a stream of timestamped world-frame linear acceleration into discrete directional gestures
 * using an IDLE, ACTIVE and COOLDOWN phase machine driven by update. Each sample is low-passed
 * into smoother. A slowly learned baseline is subtracted from it, and that baseline adapts only
 * while the device looks still. Once enough still samples accumulate, warmup completes, and two
 * consecutive samples above the onset threshold start a burst. During a burst the high-passed
 * acceleration is integrated into velocity and displacement until it stays quiet long enough or
 * the burst runs too long; finish then classifies the peak velocity against the interaction
 * heading and a cooldown follows. Every public method is synchronized on the instance, so all
 * fields are shared state guarded by that one lock.
 */
package com.zennono.biosignal.signal.motion

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max

/** Detects short directional motion bursts from world-frame linear acceleration. */
class ShortMotionEstimator(private val cfg: MotionConfig = MotionConfig()) {
    private var phase = MotionPhase.IDLE
    private var timestampNs: Long? = null
    /**
     * Long.MIN_VALUE means no deadline; it is read only while phase is COOLDOWN, and entering
     * COOLDOWN always sets a real deadline first.
     */
    private var cooldownUntilNs = Long.MIN_VALUE
    private var smoother = Vec3.ZERO
    /**
     * Resting offset of smoother; it moves only while not ACTIVE and the sample is stationary, and
     * it survives timing gaps, being cleared only by reset.
     */
    private var baseline = Vec3.ZERO
    private var filterReady = false
    private var stationaryCount = 0
    /**
     * Sticky once stationaryCount reaches the configured count; only a timing gap or reset clears
     * it.
     */
    private var warmupComplete = false
    /**
     * Counts consecutive ready samples at or above the onset threshold while IDLE; any other IDLE
     * sample zeroes it.
     */
    private var candidateCount = 0
    private var headingDeg = 0.0
    private var beginNs = 0L
    private var velocity = Vec3.ZERO
    private var displacement = Vec3.ZERO
    private var maxSpeed = 0.0
    private var maxVelocity = Vec3.ZERO
    private var maxAcceleration = 0.0
    /**
     * Burst time spent below the release threshold; a louder sample puts it back to zero.
     */
    private var quietNs = 0L

    /**
     * Exports the vertical baseline learned while the detector is at rest.
     * Returns null until warmup is complete, while a burst or cooldown is in
     * progress, or when too few stationary samples have been seen.
     */
    @Synchronized
    fun stationaryCalibration(): MotionRestCalibration? {
        // Only the z component is exported, so the x and y parts of the learned baseline do not
        // appear in the snapshot.
        if (!warmupComplete || phase != MotionPhase.IDLE || stationaryCount < cfg.initialStationarySampleCount) {
            return null
        }
        return MotionRestCalibration(
            gravityAxisBiasMps2 = baseline.z,
            stableSamples = stationaryCount,
        )
    }

    /**
     * Installs a previously observed stationary bias. The snapshot must carry
     * at least the warmup sample count and a finite bias below the release
     * threshold; the estimator is reset and starts out warmed up.
     */
    @Synchronized
    fun restoreStationaryCalibration(calibration: MotionRestCalibration) {
        require(calibration.stableSamples >= cfg.initialStationarySampleCount)
        // A NaN, infinite or too-large bias throws IllegalArgumentException before any state
        // changes.
        require(calibration.gravityAxisBiasMps2.isFinite() && abs(calibration.gravityAxisBiasMps2) < cfg.releaseAccelMps2)
        reset()
        // reset runs first so it cannot wipe the restored values; the x and y parts of the
        // baseline start at zero.
        baseline = Vec3(0.0, 0.0, calibration.gravityAxisBiasMps2)
        stationaryCount = calibration.stableSamples
        warmupComplete = true
    }

    @Synchronized
    fun reset() {
        phase = MotionPhase.IDLE; timestampNs = null; cooldownUntilNs = Long.MIN_VALUE
        smoother = Vec3.ZERO; baseline = Vec3.ZERO; filterReady = false
        stationaryCount = 0; warmupComplete = false; candidateCount = 0
        headingDeg = 0.0; clearBurst()
    }

    /** Sets the yaw used to classify directions; cancels any burst in progress. */
    @Synchronized
    fun setInteractionHeadingDegrees(yawDegrees: Double) {
        require(yawDegrees.isFinite())
        headingDeg = yawDegrees
        // The aborted burst yields no gesture, and a cooldown already running is left as it is.
        if (phase == MotionPhase.ACTIVE) { phase = MotionPhase.IDLE; clearBurst() }
    }

    @Synchronized
    fun getInteractionHeadingDegrees() = headingDeg

    /** Feed linear acceleration in the world frame. */
    @Synchronized
    fun update(
        timestampNs: Long,
        linearAccWorldMps2: Vec3,
        gyroWorldRadPerSec: Vec3 = Vec3.ZERO,
        poseGap: Boolean = false,
        enabled: Boolean = true,
    ): MotionUpdate {
        require(linearAccWorldMps2.finite() && gyroWorldRadPerSec.finite())
        val previous = this.timestampNs
        this.timestampNs = timestampNs
        // Only the first sample after construction or reset lands here; it just seeds the
        // smoother, since there is no interval to filter or integrate over.
        if (previous == null) { smoother = linearAccWorldMps2; filterReady = true; return result(false, Vec3.ZERO) }
        val dtNs = timestampNs - previous
        // The new timestamp is already stored, so the next sample measures from this one. After a
        // pose gap, a non-increasing timestamp or an over-long interval, the burst is dropped
        // without a gesture and warmup must be earned again, while the baseline is kept.
        if (poseGap || dtNs <= 0L || dtNs > cfg.maximumGapMs * 1_000_000L) {
            phase = MotionPhase.IDLE; candidateCount = 0; stationaryCount = 0; warmupComplete = false
            clearBurst(); smoother = linearAccWorldMps2
            return result(false, Vec3.ZERO)
        }
        val dt = dtNs.toDouble() / 1_000_000_000.0
        // The smoothing factor scales with the real interval; for example, a 10 ms step against a
        // 20 ms smoothing time gives 1 - e^-0.5 ≈ 0.39. The floor keeps a zero time constant from
        // dividing by zero.
        val lowAlpha = 1.0 - exp(-dtNs.toDouble() / 1_000_000.0 / cfg.smoothingTimeMs.coerceAtLeast(1e-6))
        smoother += (linearAccWorldMps2 - smoother) * lowAlpha
        val highPassed = smoother - baseline
        val accelerationMagnitude = highPassed.norm()
        val gyroMagnitude = gyroWorldRadPerSec.norm()
        // Stillness needs both the high-passed acceleration below the release threshold and the
        // gyro magnitude below 0.16.
        val stationary = accelerationMagnitude < cfg.releaseAccelMps2 && gyroMagnitude < 0.16
        if (phase != MotionPhase.ACTIVE && stationary) {
            // Capped at 10,000 so a long rest cannot overflow the counter.
            stationaryCount = (stationaryCount + 1).coerceAtMost(10_000)
            // Adapt the baseline only outside movement.
            val rateAlpha = 1.0 - exp(-dtNs.toDouble() / 1_000_000.0 / cfg.biasLearningTimeMs)
            baseline += (smoother - baseline) * rateAlpha
        } else if (phase != MotionPhase.ACTIVE) stationaryCount = 0
        if (stationaryCount >= cfg.initialStationarySampleCount) warmupComplete = true
        val ready = enabled && warmupComplete

        // A disabled sample cancels any burst and never reports readiness.
        if (!enabled) {
            phase = MotionPhase.IDLE; clearBurst(); candidateCount = 0
            return result(false, highPassed)
        }

        // An expired cooldown falls through to the IDLE branch within the same sample.
        if (phase == MotionPhase.COOLDOWN && timestampNs >= cooldownUntilNs) phase = MotionPhase.IDLE
        if (phase == MotionPhase.COOLDOWN) return result(ready, highPassed)
        if (phase == MotionPhase.IDLE) {
            if (ready && accelerationMagnitude >= cfg.onsetAccelMps2) {
                candidateCount += 1
                // Two consecutive onset samples are needed, so a single-sample spike cannot start
                // a burst; subtracting dtNs backdates the start to the first of the pair.
                if (candidateCount >= 2) {
                    phase = MotionPhase.ACTIVE; beginNs = timestampNs - dtNs; candidateCount = 0
                    // The first step integrates from zero velocity: 2 m/s² over 0.01 s gives
                    // velocity 0.02 m/s and, by the trapezoid rule, displacement 0.0001 m.
                    velocity = highPassed * dt; displacement = velocity * (dt / 2.0)
                    maxSpeed = velocity.norm(); maxVelocity = velocity; maxAcceleration = accelerationMagnitude; quietNs = 0L
                }
            } else candidateCount = 0
            return result(ready, highPassed)
        }

        // Velocity takes a forward Euler step, while displacement uses the trapezoid of old and
        // new velocity.
        val previousVelocity = velocity; velocity += highPassed * dt
        displacement += (previousVelocity + velocity) * (dt / 2.0)
        if (velocity.norm() > maxSpeed) { maxSpeed = velocity.norm(); maxVelocity = velocity }
        maxAcceleration = max(maxAcceleration, accelerationMagnitude)
        // Quiet time must be continuous; one sample above the release threshold restarts it.
        quietNs = if (accelerationMagnitude < cfg.releaseAccelMps2) quietNs + dtNs else 0L
        val durationMs = (timestampNs - beginNs) / 1_000_000L
        val settled = quietNs >= cfg.settleTimeMs * 1_000_000L
        val timeout = durationMs >= cfg.maximumDurationMs
        // When both conditions hold, timeout is reported as the reason.
        if (settled || timeout) {
            val gesture = finish(timestampNs, if (timeout) "timeout" else "settled")
            // The cooldown counts from the ending sample. clearBurst runs only after finish
            // because finish reads the burst fields.
            phase = MotionPhase.COOLDOWN; cooldownUntilNs = timestampNs + cfg.cooldownMs * 1_000_000L
            clearBurst()
            return result(ready, highPassed, gesture)
        }
        return result(ready, highPassed)
    }

    private fun finish(endNs: Long, reason: String): MotionGesture {
        // The velocity at peak speed, not the final velocity, is rotated by the negated heading
        // before its largest axis is picked.
        val interactionVelocity = Quat.yaw(-headingDeg).rotate(maxVelocity)
        val axes = listOf(abs(interactionVelocity.x), abs(interactionVelocity.y), abs(interactionVelocity.z))
        val peak = axes.maxOrNull() ?: 0.0
        val dominant = if (maxSpeed > 1e-9) peak / maxSpeed else 0.0
        val direction = if (dominant < cfg.minimumDominantAxisRatio) MotionDirection.AMBIGUOUS else
            when (axes.indexOf(peak)) {
                0 -> if (interactionVelocity.x >= 0.0) MotionDirection.RIGHT else MotionDirection.LEFT
                1 -> if (interactionVelocity.y >= 0.0) MotionDirection.FORWARD else MotionDirection.BACKWARD
                else -> if (interactionVelocity.z >= 0.0) MotionDirection.UP else MotionDirection.DOWN
            }
        val duration = (endNs - beginNs) / 1_000_000L
        val accepted = duration >= cfg.minimumDurationMs && maxSpeed >= cfg.minimumPeakSpeedMps &&
            direction != MotionDirection.AMBIGUOUS
        // Dominance is weighted 0.65 and speed 0.35, with speed saturating at 0.32 m/s; for
        // example, dominance 0.9 with a 0.16 m/s peak gives 0.585 + 0.175 = 0.76.
        val confidence = (dominant * 0.65 + (maxSpeed / 0.32).coerceIn(0.0, 1.0) * 0.35).coerceIn(0.0, 1.0)
        return MotionGesture(direction, beginNs, endNs, maxVelocity, interactionVelocity, maxSpeed,
            maxAcceleration, displacement, dominant, confidence, accepted, reason)
    }

    private fun result(
        ready: Boolean,
        linear: Vec3,
        gesture: MotionGesture? = null,
    ): MotionUpdate {
        // Outside ACTIVE the reported velocity and displacement are zero, so the update that
        // returns a finished gesture, already in COOLDOWN, carries zeros beside it.
        val liveDirection = if (phase == MotionPhase.ACTIVE && velocity.norm() >= cfg.minimumPeakSpeedMps)
            classifyPreview(Quat.yaw(-headingDeg).rotate(velocity)) else null
        return MotionUpdate(phase, liveDirection, linear,
            if (phase == MotionPhase.ACTIVE) velocity else Vec3.ZERO, stationaryCount, ready, gesture,
            if (phase == MotionPhase.ACTIVE) displacement else Vec3.ZERO)
    }

    private fun classifyPreview(interactionVelocity: Vec3): MotionDirection {
        val ax = abs(interactionVelocity.x); val ay = abs(interactionVelocity.y); val az = abs(interactionVelocity.z); val n = interactionVelocity.norm()
        // Here ties go x, then y, then z through the >= chains, and a zero component counts as
        // negative.
        if (n < 1e-9 || max(ax, max(ay, az)) / n < cfg.minimumDominantAxisRatio) return MotionDirection.AMBIGUOUS
        return if (ax >= ay && ax >= az) if (interactionVelocity.x > 0.0) MotionDirection.RIGHT else MotionDirection.LEFT
        else if (ay >= ax && ay >= az) if (interactionVelocity.y > 0.0) MotionDirection.FORWARD else MotionDirection.BACKWARD
        else if (interactionVelocity.z > 0.0) MotionDirection.UP else MotionDirection.DOWN
    }

    private fun clearBurst() {
        // phase and candidateCount are not touched here; callers set them alongside.
        beginNs = 0L; velocity = Vec3.ZERO; displacement = Vec3.ZERO; maxSpeed = 0.0; maxVelocity = Vec3.ZERO
        maxAcceleration = 0.0; quietNs = 0L
    }
}
