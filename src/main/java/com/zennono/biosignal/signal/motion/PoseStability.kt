/*
 * Counts how long, and over how many samples, successive poses stay within 1.5 degrees of the pose
 * that opened the current window. Invalid, gapped or not-ready input clears the window and returns
 * zero. A larger turn, a non-increasing timestamp or a gap of over 400 ms starts a new window at
 * that sample.
 */
package com.zennono.biosignal.signal.motion

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos

/** Measures how long the pose has stayed within 1.5 degrees of a reference orientation. */
internal class PoseStability {
    private var reference: Quat? = null
    private var previous: Long? = null
    private var started: Long = 0L
    private var count = 0
    fun reset() { reference = null; previous = null; count = 0 }
    fun add(ns: Long, values: DoubleArray, gap: Boolean, ready: Boolean): Window {
        if (!ready || gap || values.size != 4 || values.any { !it.isFinite() } ||
            values.sumOf { it * it } < 1e-16) { reset(); return Window(0L, 0) }
        val q = Quat.fromXyzw(values)
        val stableRef = reference
        // 2·acos(|dot|) is the angle between unit quaternions; abs treats q and -q as the same
        // pose, and a dot of 1 gives 0.
        val angle = if (stableRef == null) 0.0 else 2.0 * acos(
            abs(stableRef.x * q.x + stableRef.y * q.y + stableRef.z * q.z + stableRef.w * q.w).coerceAtMost(1.0)) * 180.0 / PI
        if (stableRef == null || previous?.let { ns <= it || ns - it > 400_000_000L } == true ||
            angle > 1.5) { reference = q; started = ns; count = 0 }
        previous = ns; count++
        return Window((ns - started) / 1_000_000L, count)
    }
    data class Window(val durationMs: Long, val sampleCount: Int)
}
