/*
 * Tracks a stream of angles against a target and a rest threshold, and reports as JSON since when
 * the angle has been above the target, at rest, and steady within tolerance. Each add call updates
 * these monotonic timestamps and returns a snapshot. Invalidate clears them and increments epoch,
 * so readers can tell timings from different runs apart. Samples must arrive in time order: a
 * clock that goes backwards, or a gap longer than staleMs, forces an invalidation.
 */
package com.zennono.biosignal.sdk

import kotlin.math.abs

import org.json.JSONObject

class GameTiming(
    private val target: Double,
    private val rest: Double,
    private val tolerance: Double,
    private val staleMs: Long
) {
    private var last: Long? = null
    private var epoch = 0
    private var above: Long? = null
    /**
     * Invalidate does not clear this field, so lastBelowTargetMonoMs carries over into later
     * epochs.
     */
    private var below: Long? = null
    private var resting: Long? = null
    private var stable: Long? = null
    private var anchor: Double? = null

    fun add(mono: Long, angle: Double, valid: Boolean): JSONObject {
        // A clock going backwards invalidates at the last accepted time
        last?.let { if (mono < it) return invalidate(it) }
        // A gap longer than staleMs starts a new epoch before this sample is used
        last?.let { if (mono - it > staleMs) invalidate(mono) }
        last = mono
        // NaN and infinite angles fail isFinite, so they invalidate in the same way as samples
        // flagged invalid.
        if (!valid || !abs(angle).isFinite() || abs(angle) > 360.0) return invalidate(mono)
        if (angle > target) above = above ?: mono else {
            above = null
            below = mono
        }
        if (abs(angle) <= rest) resting = resting ?: mono else resting = null
        val previous = anchor
        // Example: with tolerance 2 and anchor 30, an angle of 31.5 keeps stableSince; an angle of
        // 32.5 moves the anchor to 32.5 and restarts the stable time.
        if (previous == null || abs(angle - previous) > tolerance) {
            anchor = angle
            stable = mono
        }
        return snapshot(mono)
    }

    fun invalidate(mono: Long): JSONObject {
        epoch += 1
        above = null
        resting = null
        stable = null
        anchor = null
        return snapshot(mono)
    }

    private fun snapshot(mono: Long) = JSONObject()
        .put("version", 1)
        .put("monoMs", mono)
        .put("epoch", epoch)
        .put("aboveTargetSinceMonoMs", above ?: JSONObject.NULL)
        .put("restSinceMonoMs", resting ?: JSONObject.NULL)
        .put("stableSinceMonoMs", stable ?: JSONObject.NULL)
        .put("stableAnchorAngleDeg", anchor ?: JSONObject.NULL)
        .put("lastBelowTargetMonoMs", below ?: JSONObject.NULL)
}
