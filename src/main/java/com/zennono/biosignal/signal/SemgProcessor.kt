/*
 * Subtracts the block mean from integer samples, then derives rms, mav and iemg from the centered
 * values, so a constant offset does not change them.
 */
package com.zennono.biosignal.signal

import kotlin.math.abs
import kotlin.math.sqrt

object SemgProcessor {
    fun compute(samples: List<Int>): SemgFeatures {
        // Empty input returns zeros instead of dividing by a zero count.
        if (samples.isEmpty()) return SemgFeatures(0.0, 0.0, 0.0)

        val values = samples.map { it.toDouble() }
        val mean = values.average()
        val centered = values.map { it - mean }

        val rms = sqrt(centered.sumOf { it * it } / centered.size)
        val mav = centered.sumOf { abs(it) } / centered.size
        val iemg = centered.sumOf { abs(it) }

        return SemgFeatures(rms = rms, mav = mav, iemg = iemg)
    }
}
