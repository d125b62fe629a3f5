/*
 * Keeps a short history of normalised quaternions keyed by monotonic milliseconds and averages
 * part of it into a reference pose. add clears the history on invalid input, a flagged gap, a
 * non-increasing time or a step over 250 ms, and then drops samples older than 1.2 s. reference
 * answers only if the newest sample is within 400 ms of confirmedMs.
 */
package com.zennono.biosignal.signal.motion

import kotlin.math.abs
import kotlin.math.sqrt

/** Normalised orientation quaternion history used to derive a stable reference pose. */
class GripPoseHistory {
    private val samples = ArrayDeque<Pair<Long, DoubleArray>>()
    fun reset() = samples.clear()

    fun add(monoMs: Long, quaternion: DoubleArray, gap: Boolean) {
        if (quaternion.size != 4 || quaternion.any { !it.isFinite() }) {
            reset()
            return
        }
        val norm = sqrt(quaternion.sumOf { it * it })
        if (norm < 1e-8) {
            reset()
            return
        }
        val older = samples.lastOrNull()?.first
        if (gap || older != null && (monoMs <= older || monoMs - older > 250L)) reset()
        samples.addLast(monoMs to DoubleArray(4) { quaternion[it] / norm })
        while (samples.isNotEmpty() && monoMs - samples.first().first > 1_200L) samples.removeFirst()
    }

    fun reference(stabilizeAtMs: Long, confirmedMs: Long): DoubleArray? {
        val newest = samples.lastOrNull() ?: return null
        if (abs(newest.first - confirmedMs) > 400L) return null
        val low = stabilizeAtMs - 300L
        val high = stabilizeAtMs - 100L
        val pick = samples.filter { it.first in low..high }.map { it.second }
        if (pick.size < 2) return null
        val ref = pick.first()
        val accum = DoubleArray(4)
        for (q in pick) {
            // q and -q give the same rotation, so each sample is flipped into the hemisphere of
            // the first one before summing.
            val sign = if (q.indices.sumOf { q[it] * ref[it] } < 0.0) -1 else 1
            for (i in 0..3) accum[i] += sign * q[i]
        }
        val norm = sqrt(accum.sumOf { it * it })
        return if (norm > 1e-8) DoubleArray(4) { accum[it] / norm } else null
    }
}
