/*
 * Turns a time-ordered stream of world-frame linear acceleration, gyro and orientation samples
 * into two-tap or three-tap gesture events. add keeps short rolling histories and high-pass
 * filters acceleration against a running median. While that signal stays above threshold, add
 * grows an Impact; once the Impact closes, finishImpact screens it and turns it into a Tap in the
 * pending sequence. evaluateAndClearSequence judges the sequence after a settle timeout, or when
 * flush is called. Public methods are synchronized on the detector, and malformed samples,
 * out-of-order timestamps, long gaps or a gap flag reset all state.
 */
package com.zennono.biosignal.signal.motion

import kotlin.collections.ArrayDeque
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.max

/** Detects 3-tap and 2-tap gestures from motion samples. */
class ThreeTapDetector(private val diagnostics: ((String) -> Unit)? = null) {
    /**
     * referenceAtNs and referenceQuaternionXyzw come from the last tap's reference pose, the
     * stored pose nearest to 80 ms before that tap's peak; tapCount defaults to the number of tap
     * times.
     */
    data class Event(val tapTimesNs: List<Long>, val referenceAtNs: Long, val referenceQuaternionXyzw: DoubleArray, val tapCount: Int = tapTimesNs.size)

    private data class Pose(val atNs: Long, val q: DoubleArray)
    private data class GyroSample(val atNs: Long, val magnitude: Double)
    private data class AccSample(val atNs: Long, val hpMagnitude: Double)
    /**
     * One open above-threshold burst: startNs is fixed at its first sample, the peak fields follow
     * the strongest sample along primaryVector, and lastAboveNs is the latest above-threshold
     * sample; bodyZ and bodyZFraction record the sample with the largest absolute body-Z high-pass
     * value.
     */
    private data class Impact(val startNs: Long, var peakAtNs: Long, var lastAboveNs: Long, var peakMagnitude: Double, var primaryVector: Vec3, var peakGyro: Double, var peakJerk: Double, var isolated: Boolean = false, var ringing: Boolean = true, var bodyZ: Double = 0.0, var bodyZFraction: Double = 0.0)
    /**
     * An accepted impact: atNs is the impact start, not its peak, and vector is the impact's
     * primary high-pass direction.
     */
    private data class Tap(val atNs: Long, val vector: Vec3, val pose: Pose, val isolated: Boolean, val magnitude: Double, val ringing: Boolean)

    /**
     * accelerationHistory is trimmed by count to nine raw samples for the median baseline; the
     * gyro and high-pass histories keep 500 ms and the pose history 1.5 s.
     */
    private val accelerationHistory = ArrayDeque<Vec3>()
    private val gyroHistory = ArrayDeque<GyroSample>()
    private val hpAccHistory = ArrayDeque<AccSample>()
    private val poseHistory = ArrayDeque<Pose>()
    private val sequence = mutableListOf<Tap>()

    /**
     * Non-null only while a candidate burst is open.
     */
    private var impact: Impact? = null
    private var prevLinearAcc: Vec3? = null
    private var lastSampleNs: Long? = null
    /**
     * Starting at zero means that with timestamps near zero the first 400 ms fall inside the
     * post-motion cooldown; for example, a burst at 100 ms gives 100 ms - 0 < 400 ms and cannot
     * start a sequence.
     */
    private var lastGrossMotionNs = 0L
    /**
     * Half of Long.MIN_VALUE means long ago, while differences such as timestampNs -
     * lastSequenceActivityNs stay in range for ordinary non-negative timestamps.
     */
    private var refractoryUntilNs = Long.MIN_VALUE / 2
    private var collisionShieldUntilNs = Long.MIN_VALUE / 2
    /**
     * Set when a well-separated tap points a different way; a contaminated sequence yields no
     * event.
     */
    private var sequenceContaminated = false
    private var lastSequenceActivityNs = Long.MIN_VALUE / 2

    private var consecutiveHighGyroCount = 0
    private var consecutiveHighAccCount = 0

    /**
     * Restores every field to its initial value; add calls it for invalid or discontinuous input.
     */
    @Synchronized
    fun reset() {
        accelerationHistory.clear(); gyroHistory.clear(); hpAccHistory.clear(); poseHistory.clear()
        sequence.clear(); impact = null; prevLinearAcc = null; lastSampleNs = null
        lastGrossMotionNs = 0L; refractoryUntilNs = Long.MIN_VALUE / 2; collisionShieldUntilNs = Long.MIN_VALUE / 2
        sequenceContaminated = false; lastSequenceActivityNs = Long.MIN_VALUE / 2
        consecutiveHighGyroCount = 0; consecutiveHighAccCount = 0
    }

    @Synchronized
    fun add(timestampNs: Long, linearAccelerationWorldMps2: Vec3, gyroWorldRadPerSec: Vec3, quaternionXyzw: DoubleArray, gap: Boolean): Event? {
        // Besides dropping the bad sample, the reset discards any pending sequence and open
        // impact.
        if (!linearAccelerationWorldMps2.finite() || !gyroWorldRadPerSec.finite() || quaternionXyzw.size != 4 || quaternionXyzw.any { !it.isFinite() }) { reset(); return null }
        val previousSampleNs = lastSampleNs
        if (gap || previousSampleNs?.let { timestampNs < it || timestampNs - it > MAX_SAMPLE_GAP_NS } == true) reset()
        lastSampleNs = timestampNs

        // The step is the norm of the sample-to-sample change, not divided by elapsed time, and is
        // 0.0 for the first sample after a reset.
        val jerk = prevLinearAcc?.let { previous -> linearAccelerationWorldMps2.minus(previous).norm() } ?: 0.0
        prevLinearAcc = linearAccelerationWorldMps2

        // The copy keeps later changes to the caller's array from altering stored poses.
        val pose = Pose(timestampNs, quaternionXyzw.copyOf())
        poseHistory.addLast(pose)
        // Keep only the last 1.5 s of poses.
        while (poseHistory.isNotEmpty() && timestampNs - poseHistory.first().atNs > POSE_HISTORY_NS) poseHistory.removeFirst()

        val gyroMagnitude = gyroWorldRadPerSec.norm()
        gyroHistory.addLast(GyroSample(timestampNs, gyroMagnitude))
        while (gyroHistory.isNotEmpty() && timestampNs - gyroHistory.first().atNs > GYRO_HISTORY_NS) gyroHistory.removeFirst()

        // Subtract the per-axis median of recent samples as a baseline to get a high-pass acceleration.
        val baseline = if (accelerationHistory.size >= MIN_BASELINE_SAMPLES) {
            val bx = median(accelerationHistory.map { it.x })
            val by = median(accelerationHistory.map { it.y })
            val bz = median(accelerationHistory.map { it.z })
            Vec3(bx, by, bz)
        } else {
            linearAccelerationWorldMps2
        }
        val hpVector = linearAccelerationWorldMps2.minus(baseline)
        val magnitude = hpVector.norm()
        // The body-frame version of the high-pass vector supplies the Z component used by the
        // body-Z test.
        val bodyHp = Quat.fromXyzw(quaternionXyzw).inverseRotate(hpVector)

        // impact is still the burst from earlier samples here; a burst opened by this sample
        // records its body-Z values in the constructor instead.
        impact?.let { currentImpact ->
            if (abs(bodyHp.z) > currentImpact.bodyZ) {
                currentImpact.bodyZ = abs(bodyHp.z)
                currentImpact.bodyZFraction = abs(bodyHp.z) / max(bodyHp.norm(), 1e-9)
            }
        }

        hpAccHistory.addLast(AccSample(timestampNs, magnitude))
        while (hpAccHistory.isNotEmpty() && timestampNs - hpAccHistory.first().atNs > GYRO_HISTORY_NS) hpAccHistory.removeFirst()

        // Several consecutive samples of strong rotation or acceleration count as gross motion and drop any pending sequence.

        if (gyroMagnitude >= 1.8 && timestampNs >= collisionShieldUntilNs) {
            consecutiveHighGyroCount++
            if (consecutiveHighGyroCount >= 3) {
                lastGrossMotionNs = timestampNs
                if (sequence.isNotEmpty()) sequence.clear()
            }
        } else consecutiveHighGyroCount = 0

        // An acceleration of at least 3 m/s² with a step below 2 on five consecutive samples is
        // sustained, smooth motion rather than a sharp impact.
        if (magnitude >= 3.0 && jerk < 2.0 && timestampNs >= collisionShieldUntilNs) {
            consecutiveHighAccCount++
            if (consecutiveHighAccCount >= 5) {
                lastGrossMotionNs = timestampNs
                if (sequence.isNotEmpty()) sequence.clear()
            }
        } else consecutiveHighAccCount = 0


        // A burst longer than 140 ms is closed forcibly, and the 180 ms refractory period applies
        // from its start whether or not it rings.
        impact?.let { current ->
            if (timestampNs - current.startNs >= MAX_IMPACT_DURATION_NS) {
                finishImpact(current)
                refractoryUntilNs = max(refractoryUntilNs, current.startNs + RING_REFRACTORY_NS)
                impact = null
            }
        }

        if (magnitude >= ACCELERATION_THRESHOLD_MPS2) {
            val current = impact
            if (current == null) {
                // A new candidate must rise along its high-pass direction and must not look like ringing of the previous tap.
                if (timestampNs >= refractoryUntilNs && jerk >= ACCELERATION_THRESHOLD_MPS2 && (sequence.isNotEmpty() || canStartSequence(timestampNs))) {
                    // Using the current sample as previous gives a zero delta, so the dot product
                    // below is not positive and no impact opens.
                    val previous = if (previousSampleNs == null) linearAccelerationWorldMps2 else accelerationHistory.lastOrNull() ?: linearAccelerationWorldMps2
                    val delta = linearAccelerationWorldMps2.minus(previous)
                    if (hpVector.dot(delta) > 0.0) {
                        val last = sequence.lastOrNull()
                        // Example: the last tap rang with a magnitude of 4.0, and a burst of 1.9
                        // arrives 400 ms later; 1.9 < 2.0, so it is taken as an echo and ignored.
                        // Within 180 ms, any burst below 1.4 is ignored even if the last tap did
                        // not ring.
                        val nearLater = last?.let {
                            (it.ringing && timestampNs - it.atNs < MAX_TAP_GAP_NS && magnitude < it.magnitude * 0.50) ||
                                (timestampNs - it.atNs < RING_REFRACTORY_NS && magnitude < it.magnitude * 0.35)
                        } == true
                        if (!nearLater) {
                            if (canStartSequence(timestampNs)) {
                                // The shield suppresses gross-motion counting for 180 ms after a
                                // burst that could begin a sequence.
                                collisionShieldUntilNs = timestampNs + RING_REFRACTORY_NS
                            }
                            val zAbs = abs(bodyHp.z)
                            val zFrac = abs(bodyHp.z) / max(bodyHp.norm(), 1e-9)
                            impact = Impact(timestampNs, timestampNs, timestampNs, magnitude, hpVector, gyroMagnitude, jerk, bodyZ = zAbs, bodyZFraction = zFrac)
                        }
                    }
                }
            } else {
                // lastAboveNs advances on every above-threshold sample, whatever its direction, so
                // the burst stays open.
                current.lastAboveNs = timestampNs
                val dotProduct = hpVector.dot(current.primaryVector)
                // A sample pointing along the primary direction may become the peak. In the first
                // 100 ms, a sample over 1.8 times the peak can take over the peak and re-aim
                // primaryVector even if it points the other way.
                if (dotProduct > 0.0 || (timestampNs - current.startNs <= 100_000_000L && magnitude > current.peakMagnitude * 1.8)) {
                    if (magnitude > current.peakMagnitude) {
                        current.peakMagnitude = magnitude
                        current.peakAtNs = timestampNs
                        current.primaryVector = hpVector
                    }
                }
                if (gyroMagnitude > current.peakGyro) current.peakGyro = gyroMagnitude
                if (jerk > current.peakJerk) current.peakJerk = jerk
            }
        } else impact?.let { current ->
            if (timestampNs - current.lastAboveNs >= IMPACT_MERGE_GAP_NS) {
                finishImpact(current)
                // Defer the next candidate until this event's ringing has had time to decay.
                refractoryUntilNs = max(refractoryUntilNs, current.startNs + if (current.ringing) RING_REFRACTORY_NS else MIN_TAP_GAP_NS)
                impact = null
            }
        }

        accelerationHistory.addLast(linearAccelerationWorldMps2)
        while (accelerationHistory.size > BASELINE_SAMPLES) accelerationHistory.removeFirst()
        // The settle timer runs from the last accepted tap's start and waits while a burst is
        // open.
        if (sequence.isNotEmpty() && impact == null && (timestampNs - lastSequenceActivityNs) >= SETTLE_TIMEOUT_NS) return evaluateAndClearSequence()
        return null
    }

    @Synchronized
    fun flush(): Event? {
        // Closes any open burst without setting a refractory period, then judges the sequence
        // without waiting for the settle timeout.
        impact?.let { finishImpact(it); impact = null }
        return evaluateAndClearSequence()
    }

    /**
     * Each failed check reports through diagnostics and drops the candidate. A survivor gets its
     * ringing flag written back, is classed as isolated or not, and then starts the sequence,
     * joins it, spoils it or is ignored, depending on its spacing and direction relative to the
     * last tap.
     */
    private fun finishImpact(candidate: Impact) {
        // Reject candidates without a sharp enough acceleration step.
        if (candidate.peakJerk < MIN_PEAK_JERK_MPS2) {
            diagnostics?.invoke("REJECT jerk ${candidate.startNs / 1_000_000}")
            return
        }

        // A tap must also show some rotation at or near its peak.
        val hasStrongGyro = candidate.peakGyro >= GYRO_THRESHOLD_RAD_PER_SEC ||
            gyroHistory.any { sample -> abs(sample.atNs - candidate.peakAtNs) <= GYRO_CONFIRM_WINDOW_NS && sample.magnitude >= GYRO_THRESHOLD_RAD_PER_SEC }
        if (!hasStrongGyro) {
            diagnostics?.invoke("REJECT gyro ${candidate.startNs / 1_000_000}")
            return
        }

        // The first tap of a sequence needs a cooldown after gross motion and a still lead-in.
        if (sequence.isEmpty()) {
            if (candidate.startNs - lastGrossMotionNs < POST_MOTION_COOLDOWN_NS) {
                diagnostics?.invoke("REJECT cooldown ${candidate.startNs / 1_000_000}")
                return
            }
            // The lead-in window runs from 180 ms to 30 ms before the burst start; unlike
            // canStartSequence, an empty window passes.
            val preGyro = gyroHistory.filter { it.atNs >= candidate.startNs - PRE_STILL_WINDOW_NS && it.atNs <= candidate.startNs - PRE_STILL_WINDOW_END_MARGIN_NS }
            if (preGyro.isNotEmpty()) {
                val meanGyro = preGyro.map { it.magnitude }.average()
                if (meanGyro > STILL_MAX_GYRO_RAD_PER_SEC) {
                    diagnostics?.invoke("REJECT pre_gyro ${candidate.startNs / 1_000_000} $meanGyro")
                    return
                }
            }
            val preHp = hpAccHistory.filter { it.atNs >= candidate.startNs - PRE_STILL_WINDOW_NS && it.atNs <= candidate.startNs - PRE_STILL_WINDOW_END_MARGIN_NS }
            if (preHp.isNotEmpty()) {
                val meanHpAcc = preHp.map { it.hpMagnitude }.average()
                if (meanHpAcc > STILL_MAX_HP_ACC_MPS2) {
                    diagnostics?.invoke("REJECT pre_acc ${candidate.startNs / 1_000_000} $meanHpAcc")
                    return
                }
            }
        }

        // The impact must act mostly along the device's body Z axis.
        val zFrac = candidate.bodyZFraction
        // The fraction comes from the sample with the largest absolute body Z, not necessarily the
        // peak; for example, a body vector of (0.9, 0, 0.5) gives 0.5 / 1.03 ≈ 0.49 and passes.
        if (zFrac < MIN_BODY_Z_FRACTION) {
            diagnostics?.invoke("REJECT not_z ${candidate.startNs / 1_000_000} $zFrac")
            return
        }

        val preferredPoseTime = candidate.peakAtNs - PRE_IMPACT_REFERENCE_NS
        // With no stored pose, the candidate is dropped without a diagnostic.
        val referencePose = poseHistory.minByOrNull { abs(it.atNs - preferredPoseTime) } ?: return
        // Narrow means the burst lasted at most 40 ms from start to its last above-threshold
        // sample.
        val narrowImpact = candidate.lastAboveNs - candidate.startNs <= 40_000_000L

        val pre = hpAccHistory.filter { it.atNs >= candidate.startNs - 100_000_000L && it.atNs <= candidate.startNs - 20_000_000L }.map { it.hpMagnitude }
        val preMedian = if (pre.isEmpty()) Double.NaN else median(pre)
        // Only samples already received count, so when closing happens 45 ms after lastAboveNs the
        // post window is partly filled; after flush it may be empty, giving NaN.
        val post = hpAccHistory.filter { it.atNs >= candidate.lastAboveNs + 20_000_000L && it.atNs <= candidate.lastAboveNs + 80_000_000L }.map { it.hpMagnitude }
        val postMedian = if (post.isEmpty()) Double.NaN else median(post)
        val pPre = poseHistory.minByOrNull { abs(it.atNs - (candidate.startNs - 60_000_000L)) }
        val pEnd = poseHistory.lastOrNull()
        // Rotation angle in degrees between the pose just before the impact and the latest pose.
        val poseDelta = if (pPre == null || pEnd == null) Double.POSITIVE_INFINITY else {
            val dot = pPre.q.indices.sumOf { pPre.q[it] * pEnd.q[it] }
            2.0 * acos(abs(dot).coerceIn(0.0, 1.0)) * 180.0 / PI
        }
        // Strongest high-pass acceleration shortly after the peak.
        val postRingingPeak = hpAccHistory.filter { it.atNs >= candidate.peakAtNs + 40_000_000L && it.atNs <= candidate.startNs + 120_000_000L }.maxOfOrNull { it.hpMagnitude } ?: 0.0
        // Wide pulses, or a strong after-peak, count as ringing.
        candidate.ringing = !narrowImpact || postRingingPeak >= max(0.6, candidate.peakMagnitude * 0.25)
        // A tap is isolated when it doesn't ring and the signal is quiet before and after it.
        val isolated = !candidate.ringing && abs(preMedian) <= Double.MAX_VALUE && abs(postMedian) <= Double.MAX_VALUE && ((narrowImpact && preMedian < 0.6 && postMedian < 0.8) || candidate.peakJerk >= 2.4 && poseDelta < 5.0 && preMedian < 1.0 && postMedian < 1.6)
        val candidateTap = Tap(candidate.startNs, candidate.primaryVector, referencePose, isolated, candidate.peakMagnitude, candidate.ringing)
        diagnostics?.invoke("CANDIDATE ${candidateTap.atNs / 1_000_000} hp=${candidate.peakMagnitude} step=${candidate.peakJerk} isolated=$isolated width=${(candidate.lastAboveNs - candidate.startNs) / 1e6} pre=$preMedian post=$postMedian delta=$poseDelta vec=${candidate.primaryVector}")

        // Set before the direction checks, so a tap that is ignored or spoils the sequence still
        // postpones settling.
        lastSequenceActivityNs = candidateTap.atNs

        // A fresh sequence clears any earlier contamination.
        if (sequence.isEmpty()) {
            sequenceContaminated = false
            sequence += candidateTap
            return
        }
        val dt = candidateTap.atNs - sequence.last().atNs
        val similarity = cosineSimilarity(sequence.last().vector, candidateTap.vector)
        diagnostics?.invoke("MATCH ${candidateTap.atNs / 1_000_000} dt=${dt / 1_000_000} sim=$similarity match=${directionsMatch(sequence.last(), candidateTap, MIN_CONSECUTIVE_SIMILARITY)}")
        // A tap closer than 65 ms to the last one matches no branch and is dropped.
        when {
            dt >= MIN_INTER_TAP_GAP_NS -> {
                // A well-separated tap must match the previous direction; otherwise the sequence is spoiled.
                if (directionsMatch(sequence.last(), candidateTap, MIN_CONSECUTIVE_SIMILARITY)) {
                    sequence += candidateTap
                } else {
                    sequenceContaminated = true
                }
            }

            dt >= MIN_TAP_GAP_NS -> {
                // A closely spaced tap is added only when it matches; a mismatch is ignored.
                if (directionsMatch(sequence.last(), candidateTap, MIN_CONSECUTIVE_SIMILARITY)) sequence += candidateTap
            }
        }
    }

    private fun evaluateAndClearSequence(): Event? {
        // Example: gaps of 500, 300 and 320 ms give 500 > 320 × 1.4 = 448, so the first tap is
        // dropped. Only sequences of exactly four taps are trimmed.
        if (sequence.size == 4) {
            // Drop a leading tap that is set apart from the rest by a much longer gap.
            val intervals = sequence.zipWithNext { a, b -> b.atNs - a.atNs }
            if (intervals[0] > max(intervals[1], intervals[2]) * LEAD_IN_RATIO) sequence.removeAt(0)
        }
        val count = sequence.size
        diagnostics?.invoke("SETTLE ${sequence.joinToString(";") { (it.atNs / 1_000_000).toString() }}")
        if (count < 2) { sequence.clear(); return null }
        var event: Event? = null
        // A three-tap event needs each gap between 65 and 550 ms, gaps differing by at most 160
        // ms, a total span of at most 1.4 s, and matching directions. For example, taps at 0, 300
        // and 520 ms give gaps of 300 and 220, which differ by 80 and pass the timing checks.
        if (!sequenceContaminated && count == 3) {
            val t1 = sequence[count - 3]; val t2 = sequence[count - 2]; val t3 = sequence[count - 1]
            val d12 = t2.atNs - t1.atNs; val d23 = t3.atNs - t2.atNs
            if (d12 in MIN_TAP_GAP_NS..MAX_TAP_GAP_NS && d23 in MIN_TAP_GAP_NS..MAX_TAP_GAP_NS && abs(d12 - d23) <= MAX_GAP_DIFFERENCE_NS && (t3.atNs - t1.atNs) <= MAX_SEQUENCE_NS &&
                directionsMatch(t1, t2, MIN_CONSECUTIVE_SIMILARITY) &&
                directionsMatch(t2, t3, MIN_CONSECUTIVE_SIMILARITY) &&
                directionsMatch(t1, t3, MIN_TOTAL_SIMILARITY)
            ) {
                event = Event(listOf(t1.atNs, t2.atNs, t3.atNs), t3.pose.atNs, t3.pose.q.copyOf())
            }
        }
        // Two taps need a gap between 65 and 550 ms and a similarity of 0.40.
        if (!sequenceContaminated && event == null && count == 2) {
            val t1 = sequence[0]; val t2 = sequence[1]
            val gap = t2.atNs - t1.atNs
            if (gap in MIN_TAP_GAP_NS..MAX_TAP_GAP_NS && directionsMatch(t1, t2, MIN_TWO_TAP_SIMILARITY)) {
                event = Event(listOf(t1.atNs, t2.atNs), t2.pose.atNs, t2.pose.q.copyOf(), tapCount = 2)
            }
        }
        // Larger counts produce no event; the sequence and its contamination flag are cleared in
        // every case.
        sequence.clear(); sequenceContaminated = false; return event
    }

    /**
     * Unlike the lead-in checks in finishImpact, this test requires at least three gyro and three
     * high-pass samples in the lead-in window.
     */
    private fun canStartSequence(atNs: Long): Boolean {
        if (atNs - lastGrossMotionNs < POST_MOTION_COOLDOWN_NS) return false
        val gyro = gyroHistory.filter { it.atNs >= atNs - PRE_STILL_WINDOW_NS && it.atNs <= atNs - PRE_STILL_WINDOW_END_MARGIN_NS }
        val highPass = hpAccHistory.filter { it.atNs >= atNs - PRE_STILL_WINDOW_NS && it.atNs <= atNs - PRE_STILL_WINDOW_END_MARGIN_NS }
        // A sequence may start only after a still lead-in with enough samples.
        return gyro.size >= 3 && highPass.size >= 3 && gyro.map { it.magnitude }.average() <= STILL_MAX_GYRO_RAD_PER_SEC && highPass.map { it.hpMagnitude }.average() <= STILL_MAX_HP_ACC_MPS2
    }

    private fun directionsMatch(a: Tap, b: Tap, minimum: Double): Boolean = worldDirectionsMatch(a, b, minimum)

    // Taps at least 180 ms apart compare by unsigned axis (abs cosine); closer taps need the same sign.
    private fun worldDirectionsMatch(a: Tap, b: Tap, minimum: Double): Boolean {
        // Example: a cosine of -0.8 passes the 0.35 minimum at 200 ms (its absolute value is 0.8)
        // but fails at 100 ms. Two isolated taps at least 180 ms apart match whatever their
        // directions.
        val cosine = cosineSimilarity(a.vector, b.vector); val effective = if (abs(b.atNs - a.atNs) >= 180_000_000L) abs(cosine) else cosine
        return effective >= minimum || (a.isolated && b.isolated && abs(b.atNs - a.atNs) >= 180_000_000L)
    }

    /**
     * Near-zero vectors give 0.0, which fails every positive minimum unless the isolation rule
     * applies.
     */
    private fun cosineSimilarity(a: Vec3, b: Vec3): Double { val na = a.norm(); val nb = b.norm(); return if (na < 1e-6 || nb < 1e-6) 0.0 else a.dot(b) / (na * nb) }
    /**
     * Even-sized lists give the upper middle element, so [1, 2, 3, 4] yields 3; callers check that
     * the list is not empty first.
     */
    private fun median(values: List<Double>): Double = values.sorted().let { it[it.size / 2] }

    /**
     * Times are in nanoseconds; for example, 550_000_000L is 550 ms. Accelerations are in m/s² and
     * rotation rates in rad/s.
     */
    companion object {
        private const val ACCELERATION_THRESHOLD_MPS2 = 1.0; private const val IMPACT_MERGE_GAP_NS = 45_000_000L; private const val MAX_TAP_GAP_NS = 550_000_000L; private const val MAX_SEQUENCE_NS = 1_400_000_000L
        private const val MIN_INTER_TAP_GAP_NS = 130_000_000L; private const val MIN_TAP_GAP_NS = 65_000_000L; private const val MAX_GAP_DIFFERENCE_NS = 160_000_000L; private const val MAX_IMPACT_DURATION_NS = 140_000_000L; private const val RING_REFRACTORY_NS = 180_000_000L
        private const val GYRO_HISTORY_NS = 500_000_000L; private const val SETTLE_TIMEOUT_NS = 600_000_000L; private const val MAX_SAMPLE_GAP_NS = 400_000_000L
        private const val MIN_PEAK_JERK_MPS2 = 1.0; private const val BASELINE_SAMPLES = 9; private const val MIN_BASELINE_SAMPLES = 5; private const val GYRO_THRESHOLD_RAD_PER_SEC = 0.08
        private const val POST_MOTION_COOLDOWN_NS = 400_000_000L; private const val PRE_STILL_WINDOW_NS = 180_000_000L; private const val PRE_STILL_WINDOW_END_MARGIN_NS = 30_000_000L
        private const val STILL_MAX_GYRO_RAD_PER_SEC = 0.85; private const val PRE_IMPACT_REFERENCE_NS = 80_000_000L
        private const val MIN_CONSECUTIVE_SIMILARITY = 0.35; private const val MIN_TOTAL_SIMILARITY = 0.25
        private const val LEAD_IN_RATIO = 1.4
        private const val STILL_MAX_HP_ACC_MPS2 = 1.8

        private const val MIN_BODY_Z_FRACTION = 0.40

        private const val MIN_TWO_TAP_SIMILARITY = 0.40
        private const val POSE_HISTORY_NS = 1_500_000_000L
        private const val GYRO_CONFIRM_WINDOW_NS = 120_000_000L
        private const val MIN_PAIR_SIMILARITY = 0.35
    }
}
