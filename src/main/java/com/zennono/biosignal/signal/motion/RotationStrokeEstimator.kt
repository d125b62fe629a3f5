package com.zennono.biosignal.signal.motion

import kotlin.math.abs
import kotlin.math.max

/**
 * Segments a gyroscope vector stream into rotation strokes.
 *
 * Axis indices: 0 = up/down, 1 = axial, 2 = left/right. A stroke starts once onset-level,
 * dominant motion on one axis persists for [RotationStrokeConfig.confirmationMs]. It ends when the
 * motion settles, when it times out, or when return travel (opposite direction or on another
 * axis) exceeds [RotationStrokeConfig.reverseAngleDegrees]. In that last case the return travel
 * becomes the next stroke. Gaps, non-increasing timestamps and disabled samples discard any
 * stroke in progress.
 */
class RotationStrokeEstimator(
    private val cfg: RotationStrokeConfig = RotationStrokeConfig(),
) {
    private var previousNs: Long? = null
    private var active = false
    private var locked = false
    private var axis = 0
    private var sign = 1.0
    private var beginNs = 0L
    private var integrated = Vec3.ZERO
    private var path = 0.0
    private var peak = 0.0
    private var quietNs = 0L

    private var candidateNs: Long? = null
    private var candidateAxis = 0
    private var candidateSign = 1.0
    private var candidateVector = Vec3.ZERO
    private var candidatePath = 0.0

    private var reverseBeginNs: Long? = null
    private var reverseAxis = 0
    private var reverseVector = Vec3.ZERO
    private var reversePath = 0.0
    private var reversePeak = 0.0

    @Synchronized
    fun reset() {
        previousNs = null
        clear()
    }

    /** Closes the active stroke at [timestampNs] as an invalid "capture_end" stroke, or returns null. */
    @Synchronized
    fun pendingStroke(timestampNs: Long): RotationStroke? {
        if (!active) return null
        val last = previousNs
        // Equal timestamps are accepted, and only earlier ones are refused.
        return if (last == null || timestampNs < last) {
            null
        } else {
            finish(timestampNs, "capture_end").copy(accepted = false)
        }
    }

    /**
     * @param angularVelocityWorldRadPerSec angular velocity in rad/s; must be finite.
     * @return a stroke completed by this sample, or null.
     */
    @Synchronized
    fun update(
        timestampNs: Long,
        angularVelocityWorldRadPerSec: Vec3,
        enabled: Boolean = true,
    ): RotationStroke? {
        require(angularVelocityWorldRadPerSec.finite())
        val last = previousNs
        // Stored before the gap check, so after a gap or disabled sample the next interval is
        // measured from this sample.
        previousNs = timestampNs
        if (last == null) return null
        val dtNs = timestampNs - last
        if (dtNs <= 0L || dtNs > cfg.maximumGapMs * 1_000_000L || !enabled) {
            clear()
            return null
        }
        val dtSeconds = dtNs / 1_000_000_000.0
        // Everything below works in degrees, so 1 rad/s becomes about 57.3 deg/s.
        val deg = angularVelocityWorldRadPerSec * (180.0 / Math.PI)
        val speed = deg.norm()
        var domAxis = dominantAxis(deg)
        // This is the share of the speed on the dominant axis. For example, (30, 40, 0) deg/s
        // gives 40 / 50 = 0.8. Zero speed gives 0.
        val dominance = if (speed > 1e-9) kotlin.math.abs(component(deg, domAxis)) / speed else 0.0

        if (locked) {
            // While locked, samples only count toward quiet time; no candidate or stroke is built.
            quietNs = if (speed < cfg.releaseDegPerSec) quietNs + dtNs else 0L
            if (quietNs >= cfg.settleMs * 1_000_000L) {
                // After a timeout, detection resumes only once the motion has settled.
                clear()
            }
            return null
        }

        if (!active) {
            if (speed < cfg.onsetDegPerSec || dominance < cfg.minimumDominance) {
                clearCandidate()
                return null
            }
            val s = if (component(deg, domAxis) >= 0.0) 1.0 else -1.0
            if (candidateNs == null || domAxis != candidateAxis || s != candidateSign) {
                // The candidate starts at the previous sample because this sample's integration
                // covers the interval from it.
                candidateNs = last
                candidateAxis = domAxis
                candidateSign = s
                candidateVector = Vec3.ZERO
                candidatePath = 0.0
            }
            candidateVector += deg * dtSeconds
            candidatePath += speed * dtSeconds
            // Confirmation time runs from the candidate start, and a change of axis or sign
            // restarts it.
            if ((timestampNs - candidateNs!!) < cfg.confirmationMs * 1_000_000L) return null
            active = true
            axis = candidateAxis
            sign = candidateSign
            beginNs = candidateNs!!
            integrated = candidateVector
            path = candidatePath
            peak = speed
            quietNs = 0L
            clearCandidate()
            return null
        }

        val signed = sign * component(deg, axis)
        // Clearly dominant, onset-level motion on another axis is an axis change; anything else
        // is measured on the current axis.
        val axisChanged = domAxis != axis && dominance >= cfg.minimumDominance && speed >= cfg.onsetDegPerSec
        if (!axisChanged) domAxis = axis
        // Slight backward motion within the release speed is not treated as return travel.
        val oppositeReturn = domAxis == axis && signed < -cfg.releaseDegPerSec
        if (axisChanged || oppositeReturn) {
            // Return travel on a different axis than the pending block is folded into the
            // current stroke before a new return block starts.
            if (reverseBeginNs != null && reverseAxis != domAxis) {
                integrated += reverseVector
                path += reversePath
                clearReverse()
            }
            if (reverseBeginNs == null) {
                reverseBeginNs = last
                reverseAxis = domAxis
            }
            reverseVector += deg * dtSeconds
            reversePath += speed * dtSeconds
            reversePeak = max(reversePeak, speed)
            // Only the net return angle on the return axis is compared with the threshold, not its
            // path length.
            if (kotlin.math.abs(component(reverseVector, reverseAxis)) >= cfg.reverseAngleDegrees) {
                val reason = if (reverseAxis == axis) "reversal" else "axis_change"
                val stroke = finish(reverseBeginNs!!, reason)
                // The return block becomes the next active stroke.
                beginNs = reverseBeginNs!!
                axis = reverseAxis
                // The new stroke's sign comes from the net return vector, not from the old sign.
                sign = if (component(reverseVector, axis) >= 0.0) 1.0 else -1.0
                integrated = reverseVector
                path = reversePath
                peak = reversePeak
                quietNs = 0L
                clearReverse()
                return stroke
            }
        } else {
            // Continued travel: pending return travel is folded back into the stroke, and
            // near-still samples add nothing.
            integrated += reverseVector
            path += reversePath
            clearReverse()
            if (speed >= cfg.releaseDegPerSec) {
                integrated += deg * dtSeconds
                path += speed * dtSeconds
                peak = max(peak, speed)
            }
        }

        quietNs = if (speed < cfg.releaseDegPerSec) quietNs + dtNs else 0L
        if (quietNs >= cfg.settleMs * 1_000_000L) {
            // The end is backdated to the start of the quiet run. For example, a 200 ms run
            // reached at 1000 ms gives an end of 800 ms.
            val end = timestampNs - quietNs
            val stroke = finish(end, "settled")
            clear()
            return stroke
        }
        if ((timestampNs - beginNs) >= cfg.maximumDurationMs * 1_000_000L) {
            val stroke = finish(timestampNs, "timeout")
            clear()
            // Locking forces a settle period before another candidate can start.
            locked = true
            return stroke
        }
        return null
    }

    private fun finish(end: Long, reason: String): RotationStroke {
        val signedAngle = component(integrated, axis)
        // This is the net angle over the path travelled. For example, 60° net over 80° of path
        // gives 0.75. An empty path gives 0.
        val dominance = if (path > 1e-9) kotlin.math.abs(signedAngle) / path else 0.0
        val direction = when {
            dominance < cfg.minimumDominance -> RotationDirection.AMBIGUOUS
            axis == 0 -> if (signedAngle >= 0.0) RotationDirection.UP else RotationDirection.DOWN
            axis == 1 -> if (signedAngle >= 0.0) RotationDirection.AXIAL_POSITIVE else RotationDirection.AXIAL_NEGATIVE
            else -> if (signedAngle >= 0.0) RotationDirection.LEFT else RotationDirection.RIGHT
        }
        // Timeout strokes are never scored, however long or large they are.
        val scored = reason != "timeout" &&
            (end - beginNs) >= cfg.minimumDurationMs * 1_000_000L &&
            kotlin.math.abs(signedAngle) >= cfg.minimumAngleDegrees &&
            direction != RotationDirection.AMBIGUOUS
        return RotationStroke(direction, beginNs, end, signedAngle, integrated, peak, dominance, scored, reason)
    }

    private fun clearCandidate() {
        candidateNs = null
        candidateVector = Vec3.ZERO
        candidatePath = 0.0
    }

    private fun clearReverse() {
        reverseBeginNs = null
        reverseVector = Vec3.ZERO
        reversePath = 0.0
        reversePeak = 0.0
    }

    private fun clear() {
        active = false
        locked = false
        integrated = Vec3.ZERO
        path = 0.0
        peak = 0.0
        quietNs = 0L
        clearCandidate()
        clearReverse()
    }

    private fun component(v: Vec3, index: Int): Double = when (index) {
        0 -> v.x
        1 -> v.y
        else -> v.z
    }

    private fun dominantAxis(v: Vec3): Int = when {
        // Ties go to the lower axis index.
        kotlin.math.abs(v.x) >= kotlin.math.abs(v.y) && kotlin.math.abs(v.x) >= kotlin.math.abs(v.z) -> 0
        kotlin.math.abs(v.y) >= kotlin.math.abs(v.z) -> 1
        else -> 2
    }
}
