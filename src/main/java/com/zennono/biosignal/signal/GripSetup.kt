/*
 * Steps a grip setup through the phases "release", "relax" and "ready" from timed detector
 * updates. A steadily low envelope in release emits one RESET_BASELINE and enters relax. A
 * settled, armed, quiet 500 ms in relax reaches ready, after which add only returns NONE.
 */
package com.zennono.biosignal.signal

import kotlin.math.max

class GripSetup(val peakEnvelope: Double) {
    enum class Action { NONE, RESET_BASELINE }

    var phase: String = "release"
        private set

    private var last: Long? = null
    private var releaseSince: Long? = null
    private var resetAt: Long? = null
    private var restSince: Long? = null

    @Synchronized
    fun add(g: GripDetector.Update, t: Long): Action {
        val previous = last
        // Repeated or out-of-order timestamps are dropped, and a gap over 250 ms restarts both
        // hold timers.
        if (previous != null && t <= previous) return Action.NONE
        if (previous != null && t - previous > 250) {
            releaseSince = null
            restSince = null
        }
        last = t

        if (phase == "release") {
            // With peakEnvelope 40 and baseline 10 the limit is max(20, 18) = 20, and any sample
            // above it restarts the 250 ms quiet count.
            if (g.envelope > max(peakEnvelope * 0.5, g.baseline + 8.0)) {
                releaseSince = null
                return Action.NONE
            }
            if (releaseSince == null) releaseSince = t
            if (t - releaseSince!! >= 250) {
                phase = "relax"
                resetAt = t
                restSince = null
                return Action.RESET_BASELINE
            }
            return Action.NONE
        }

        if (phase == "relax") {
            val reset = resetAt ?: run {
                restSince = null
                return Action.NONE
            }
            if (t <= reset + 350 || !g.ready || g.held || !g.triggerArmed || g.envelope >= g.offThreshold) {
                restSince = null
                return Action.NONE
            }
            if (restSince == null) restSince = t
            if (t - restSince!! >= 500) phase = "ready"
        }
        return Action.NONE
    }
}
