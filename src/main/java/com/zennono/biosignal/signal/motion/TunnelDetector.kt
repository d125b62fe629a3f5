/*
 * Turns a stream of orientation samples and matching grip updates into forearm-rotation events.
 * add checks each sample and links it in time to the one before, keeps a short history, and starts
 * a new Cycle at each grip onset, with the cycle's reference orientation taken from the first
 * buffered frame. advance integrates gyro rates, expressed in that reference, into a signed angle
 * on the required axis and a total path, and groups fast motion into segments that finishSegment
 * judges. add arms READY, cancels on a return, and emits an Event once the grip is released and
 * relaxed. Samples must arrive in time order, and both public methods synchronize on the shared
 * state.
 */
package com.zennono.biosignal.signal.motion

import com.zennono.biosignal.signal.GripDetector
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.max

/**
 * Detects a forearm rotation about the configured axis while a grip is held.
 * An event is reported once the grip relaxes after the rotation reached the
 * required angle; a rotation that returns by the cancel angle re-arms the cycle.
 */
class TunnelDetector(
    private val config: Config = Config(),
    private val onRotationEvidence: ((RotationEvidence) -> Unit)? = null,
    private val onState: ((String, Double, Long) -> Unit)? = null,
) {
    /**
     * Bounds are checked at construction; cancelReturnDegrees and relaxResidualFraction are not
     * checked, and requiredAxis indexes x, y, z.
     */
    data class Config(
        val requiredAxis: Int = 1,
        val requiredSign: Int = 1,
        val minimumAngleDegrees: Double = 20.0,
        val cancelReturnDegrees: Double = 20.0,
        val relaxResidualFraction: Double = 0.25,
        val minimumDominantAxisRatio: Double = 0.72,
        val minimumGripOverlapRatio: Double = 0.70,
    ) {
        init {
            require(requiredAxis in 0..2)
            require(requiredSign == -1 || requiredSign == 1)
            require(minimumAngleDegrees > 0.0)
            require(minimumDominantAxisRatio in 0.5..1.0)
            require(minimumGripOverlapRatio in 0.5..1.0)
        }
    }

    /** Result reported when a grip cycle completes after a qualifying rotation. */
    data class Event(
        val beganAtMonoMs: Long,
        val rotationBeganAtMonoMs: Long,
        val rotationEndedAtMonoMs: Long,
        val confirmedMonoMs: Long,
        val signedAngleDegrees: Double,
        val rotationAxis: String,
        val rotationSign: String,
        val dominantAxisRatio: Double,
        val gripOverlapRatio: Double,
        val completionReason: String,
        val coordinateFrame: String = "sensor_reference_at_grip_onset",
    )

    /**
     * contracting is true when the grip is ready and either held or at or above its onset
     * threshold.
     */
    private data class Frame(
        val ns: Long,
        val monoMs: Long,
        val q: Quat,
        val gyroWorld: Vec3,
        val contracting: Boolean,
    )

    /**
     * Sums for one burst of motion, in radians and seconds, with rates expressed in the cycle's
     * reference frame.
     */
    private class Segment(val beganMs: Long) {
        var signed: Vec3 = Vec3.ZERO
        var angularPathRad = 0.0
        var durationSec = 0.0
        var gripDurationSec = 0.0
        var lastActiveMs: Long = beganMs
        /**
         * Time of the first frame in the current run below the release rate; it is null while the
         * motion is still fast.
         */
        var quietSinceMs: Long? = null
    }

    private data class Turn(
        val beganMs: Long,
        val endedMs: Long,
        val angleDegrees: Double,
        val dominance: Double,
        val overlap: Double,
    )

    /**
     * Reported for every segment that finishSegment judges, whether it was accepted or not.
     */
    data class RotationEvidence(
        val beganMs: Long,
        val endedMs: Long,
        val signedAngleDegrees: Double,
        val dominantAxisRatio: Double,
        val gripOverlapRatio: Double,
        val accepted: Boolean,
    )

    /**
     * Per-onset state; angleDeg, troughDeg and readyPeakDeg are in degrees with requiredSign
     * already applied.
     */
    private class Cycle(val beganMs: Long, val reference: Quat) {
        /**
         * Consecutive fast frames waiting to be confirmed as the start of a segment.
         */
        val pending = ArrayList<Frame>()
        var lastFrame: Frame? = null
        var segment: Segment? = null
        var angleDeg = 0.0
        var peakDeg = 0.0
        var troughDeg = 0.0
        var pathDeg = 0.0
        /**
         * pathDeg at the time troughDeg was set, so pathDeg minus pathAtTrough is the path
         * travelled since the trough.
         */
        var pathAtTrough = 0.0
        /**
         * The accepted turn with the largest absolute angle in this cycle.
         */
        var turn: Turn? = null
        var ready = false
        var cancelled = false
        var readyPeakDeg = 0.0
        /**
         * Highest grip envelope seen while the grip was held; it sets the relax threshold.
         */
        var peakEnvelope = 0.0
        /**
         * Once set, this flag stays set for the rest of the cycle.
         */
        var releaseSeen = false
    }

    private var cycle: Cycle? = null
    private val history = ArrayDeque<Frame>()

    /**
     * Clears the sample history and any active cycle. Called whenever a sample
     * cannot be joined to the previous one.
     */
    @Synchronized
    fun reset() {
        // Clearing deviceId lets the next sample come from any device.
        history.clear()
        cycle = null
        lastNs = null
        deviceId = null
    }

    private var lastNs: Long? = null
    private var deviceId: String? = null

    /**
     * Ingests one motion sample together with the grip update for the same moment.
     * Returns an event when a rotation cycle completes, otherwise null.
     */
    @Synchronized
    fun add(
        sample: TrackedMotionSample,
        grip: GripDetector.Update,
        monotonicMs: Long,
    ): Event? {
        val previous = lastNs
        val q = sample.quaternionXyzw
        // Example of the time check: previous 1_000_000_000 ns and new 1_200_000_000 ns is a 200
        // ms gap, which exceeds the 150 ms limit, so all state is dropped.
        val usable = sample.source == "IHPSS_3A01" &&
            !sample.orientationHadGap &&
            sample.gyroWorldRadPerSec.finite() &&
            q.size == 4 && q.all { it.isFinite() } &&
            (deviceId == null || sample.deviceId == deviceId) &&
            (previous == null || (sample.sampleMonotonicNs > previous &&
                sample.sampleMonotonicNs - previous <= MAX_SAMPLE_GAP_NS))
        // Dropping everything stops later samples from being joined across a break.
        if (!usable) { reset(); return null }
        deviceId = sample.deviceId
        lastNs = sample.sampleMonotonicNs

        val frame = Frame(
            sample.sampleMonotonicNs,
            monotonicMs,
            Quat.fromXyzw(sample.quaternionXyzw),
            sample.gyroWorldRadPerSec,
            grip.ready && (grip.held || grip.envelope >= grip.onThreshold),
        )
        history.addLast(frame)
        // Keeps only frames from the last 300 ms of monotonicMs.
        while (history.isNotEmpty() && monotonicMs - history.first().monoMs > PRE_GRIP_HISTORY_MS) history.removeFirst()

        val onset = grip.onsetMs
        // Each onset replaces any active cycle. Example: onset 5000 and stabilizeAtMs 4600 give
        // begin = max(4600, 4700) = 4700. The replay includes the current frame, which was already
        // appended.
        if (onset != null && grip.ready) {
            val begin = maxOf(grip.stabilizeAtMs ?: onset, onset - PRE_GRIP_HISTORY_MS)
            val started = history.filter { it.monoMs >= begin }
            val reference = started.firstOrNull()?.q ?: frame.q
            cycle = Cycle(onset, reference)
            started.forEach { advance(cycle!!, it) }
        } else {
            // Without a new onset, only this frame advances the active cycle.
            cycle?.let { active -> advance(active, frame) }
        }
        val idCycle = cycle ?: return null
        // Cycles older than 10 s are dropped and give no event.
        if (monotonicMs - idCycle.beganMs > MAX_CYCLE_MS) { cycle = null; return null }

        if (grip.held) idCycle.peakEnvelope = max(idCycle.peakEnvelope, grip.envelope)
        if (grip.released) idCycle.releaseSeen = true
        if (!idCycle.releaseSeen) {
            if (!idCycle.ready) {
                // The trough moves only before READY, so progress measures the rise from the
                // lowest point.
                if (idCycle.angleDeg < idCycle.troughDeg) { idCycle.troughDeg = idCycle.angleDeg; idCycle.pathAtTrough = idCycle.pathDeg }
                val progress = idCycle.angleDeg - idCycle.troughDeg
                // Example: trough -5 and angle 18 give progress 23, which is at least 20; with 30
                // degrees of path since the trough, 0.72 * 30 = 21.6 is at most 23, so the cycle
                // becomes ready.
                if (frame.contracting && progress >= config.minimumAngleDegrees &&
                    progress >= config.minimumDominantAxisRatio * (idCycle.pathDeg - idCycle.pathAtTrough)
                ) {
                    idCycle.ready = true; idCycle.readyPeakDeg = idCycle.angleDeg
                    onState?.invoke("READY", progress * config.requiredSign, monotonicMs)
                }
            } else {
                // Example: readyPeakDeg 30 and cancelReturnDegrees 20 cancel once the angle
                // reaches 10; the trough then restarts from there, so the cycle can re-arm.
                idCycle.readyPeakDeg = max(idCycle.readyPeakDeg, idCycle.angleDeg)
                if (idCycle.angleDeg <= idCycle.readyPeakDeg - config.cancelReturnDegrees) {
                    idCycle.ready = false; idCycle.cancelled = true
                    idCycle.troughDeg = idCycle.angleDeg; idCycle.pathAtTrough = idCycle.pathDeg
                    onState?.invoke("CANCEL", (idCycle.angleDeg - idCycle.readyPeakDeg) * config.requiredSign, monotonicMs)
                }
            }
        }
        // Example: baseline 0.1, peak envelope 0.9 and fraction 0.25 count as relaxed at an
        // envelope of 0.3 or below.
        if (idCycle.releaseSeen && (!grip.held && (grip.triggerArmed || grip.envelope <= grip.baseline + config.relaxResidualFraction * (idCycle.peakEnvelope - grip.baseline)))) {
            cycle = null
            // The cycle is discarded even if it never got ready.
            if (!idCycle.ready) return null
            // angleDeg is already multiplied by requiredSign, so this restores the raw axis
            // direction; the ratio's denominator is floored so an empty path cannot divide by
            // zero. Times and grip overlap come from the measured turn; without a finished one,
            // the grip onset, this moment and full overlap stand in.
            val completedAngle = (idCycle.readyPeakDeg - idCycle.troughDeg) * config.requiredSign
            val completedPath = idCycle.readyPeakDeg - idCycle.troughDeg
            val measured = idCycle.turn
            return Turn(measured?.beganMs ?: idCycle.beganMs, measured?.endedMs ?: monotonicMs, completedAngle,
                (completedPath / (idCycle.pathDeg - idCycle.pathAtTrough).coerceAtLeast(1e-9)).coerceAtMost(1.0), measured?.overlap ?: 1.0)
                .let { event(idCycle, it, monotonicMs, if (idCycle.cancelled) "GRIP_RELAXED_AFTER_REARMED_ROTATION" else "GRIP_RELAXED_HIGH_AFTER_ROTATION") }
        }
        return null
    }

    /**
     * The first frame only sets lastFrame; a dt outside (0, 0.15] s skips integration but still
     * moves lastFrame forward.
     */
    private fun advance(active: Cycle, frame: Frame) {
        val last = active.lastFrame
        active.lastFrame = frame
        if (last == null) return
        val dt = (frame.ns - last.ns) / 1e9
        if (dt <= 0.0 || dt > 0.15) return
        val gyroReference = active.reference.inverseRotate(frame.gyroWorld)
        val vector = listOf(gyroReference.x, gyroReference.y, gyroReference.z)
        // Example: 1 rad/s on the axis over 0.01 s adds about 0.573 degrees.
        active.angleDeg += vector[config.requiredAxis] * config.requiredSign * dt * 180.0 / PI
        active.peakDeg = max(active.peakDeg, active.angleDeg)
        active.pathDeg += gyroReference.norm() * dt * 180.0 / PI

        val rate = gyroReference.norm()
        var segment = active.segment
        if (segment == null) {
            // A segment starts only after consecutive frames at or above 0.35 rad/s span at least
            // 60 ms; any slower frame empties the pending run.
            if (rate >= ONSET_RATE_RAD_S) {
                active.pending += frame
                if (frame.monoMs - active.pending.first().monoMs >= ONSET_CONFIRM_MS) {
                    segment = Segment(active.pending.first().monoMs)
                    active.segment = segment
                    // Pending frames are replayed from index 1 using the gap between neighbours,
                    // so the first frame's own interval is skipped. The current frame is included
                    // here, and the return below keeps it from being added twice.
                    for (i in 1 until active.pending.size) {
                        val pending = active.pending[i]
                        val stepDt = (pending.ns - active.pending[i - 1].ns) / 1e9
                        accumulate(segment, active.reference.inverseRotate(pending.gyroWorld), stepDt, pending)
                    }
                    active.pending.clear()
                }
            } else active.pending.clear()
            return
        }
        accumulate(segment, gyroReference, dt, frame)
        if (rate < RELEASE_RATE_RAD_S) {
            if (segment.quietSinceMs == null) segment.quietSinceMs = frame.monoMs
        } else {
            segment.quietSinceMs = null
            segment.lastActiveMs = frame.monoMs
        }
        // A segment ends after 160 ms of quiet, or once it is more than 4 s old.
        if ((segment.quietSinceMs?.let { frame.monoMs - it >= ROTATION_SETTLE_MS } == true) ||
                frame.monoMs - segment.beganMs > MAX_ROTATION_MS) finishSegment(active, segment, frame.monoMs)
    }

    /**
     * A dt of zero or less adds nothing; lastActiveMs moves only for frames at or above the
     * release rate.
     */
    private fun accumulate(segment: Segment, omega: Vec3, dt: Double, frame: Frame) {
        if (dt <= 0.0) return
        segment.signed += omega * dt
        segment.angularPathRad += omega.norm() * dt
        segment.durationSec += dt
        if (frame.contracting) segment.gripDurationSec += dt
        if (omega.norm() >= RELEASE_RATE_RAD_S) segment.lastActiveMs = frame.monoMs
    }

    /**
     * The segment is cleared before it is judged, so new motion can start a fresh one even if this
     * one is rejected. A zero path returns without reporting evidence.
     */
    private fun finishSegment(active: Cycle, segment: Segment, nowMs: Long) {
        active.segment = null
        active.pending.clear()
        val vector = listOf(segment.signed.x, segment.signed.y, segment.signed.z)
        if (segment.angularPathRad <= 1e-9 || segment.durationSec <= 0.0) return
        val signedAngle = vector[config.requiredAxis] * 180.0 / PI
        // Example: 0.5 rad on the axis gives 28.6 degrees; a path of 0.6 rad then gives a
        // dominance of 0.83.
        val dominance = abs(vector[config.requiredAxis]) / segment.angularPathRad
        val overlap = segment.gripDurationSec / segment.durationSec
        val accepted = signedAngle * config.requiredSign >= config.minimumAngleDegrees &&
            dominance >= config.minimumDominantAxisRatio &&
            overlap >= config.minimumGripOverlapRatio &&
            segment.lastActiveMs - segment.beganMs >= MIN_ROTATION_MS
        onRotationEvidence?.invoke(RotationEvidence(
            segment.beganMs, segment.lastActiveMs, signedAngle, dominance, overlap, accepted,
        ))
        if (!accepted) return
        val turn = Turn(segment.beganMs, segment.lastActiveMs.coerceAtMost(nowMs),
            signedAngle, dominance, overlap)
        // A later turn replaces the kept one only if its absolute angle is larger.
        if (active.turn == null || abs(turn.angleDegrees) > abs(active.turn!!.angleDegrees)) {
            active.turn = turn
        }
    }

    private fun complete(active: Cycle, turn: Turn, nowMs: Long, reason: String): Event {
        cycle = null
        return event(active, turn, nowMs, reason)
    }

    /**
     * rotationSign follows the turn angle, which has requiredSign removed, so it is the raw axis
     * direction.
     */
    private fun event(active: Cycle, turn: Turn, nowMs: Long, reason: String) = Event(
        active.beganMs,
        turn.beganMs,
        turn.endedMs,
        nowMs,
        turn.angleDegrees,
        listOf("X", "Y", "Z")[config.requiredAxis],
        if (turn.angleDegrees >= 0) "POSITIVE" else "NEGATIVE",
        turn.dominance,
        turn.overlap,
        reason,
    )

    companion object {
        // The onset rate sits above the release rate, so small dips in rate do not end a segment.
        private const val ONSET_RATE_RAD_S = 0.35
        private const val RELEASE_RATE_RAD_S = 0.17
        private const val ROTATION_SETTLE_MS = 160L
        private const val MIN_ROTATION_MS = 180L
        private const val ONSET_CONFIRM_MS = 60L
        private const val MAX_ROTATION_MS = 4_000L
        private const val MAX_CYCLE_MS = 10_000L
        private const val MAX_SAMPLE_GAP_NS = 150_000_000L
        private const val PRE_GRIP_HISTORY_MS = 300L
    }
}
