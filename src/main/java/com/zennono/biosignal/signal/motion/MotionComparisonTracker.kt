/*
 * Records motion gestures from two sources, chosen by source-name prefix, and pairs each new
 * gesture with the unpaired gesture from the other source whose onset is nearest, within a fixed
 * window. onGesture appends the gesture to its source's list. onSample does the same but skips
 * samples that carry no gesture. One of the tryPairLatest helpers then scans the other source's
 * list and passes the chosen indices to recordPair, which marks both entries as matched and stores
 * the comparison. summary builds per-source and pairing statistics from the same three lists.
 * Every public method locks on the instance, and the lists grow until reset clears all three.
 */
package com.zennono.biosignal.signal.motion

import kotlin.math.abs

/**
 * Comparison helper for Joy-Con and IHPSS motion sources.
 *
 * It does not attempt sensor fusion. It stores observed motion bursts and finds
 * cross-source gesture pairs whose onset times fall into the same comparison
 * window, then summarizes agreement, timing offsets and how often bursts were
 * not accepted in each source.
 */
class MotionComparisonTracker(
    private val pairingWindowMs: Long = 600L,
) {
    /**
     * A stored gesture whose matched flag starts false and is set only when recordPair replaces
     * the list entry with a copy, so each gesture joins at most one pair.
     */
    data class RecordedGesture(
        val source: String,
        val deviceId: String,
        val gesture: MotionGesture,
        val matched: Boolean = false,
    )

    /**
     * Both delta fields are IHPSS minus Joy-Con, so a positive value means the IHPSS edge came
     * later.
     */
    data class PairedGestureComparison(
        val joyconDeviceId: String,
        val ihpssDeviceId: String,
        val joyconDirection: MotionDirection,
        val ihpssDirection: MotionDirection,
        val joyconAccepted: Boolean,
        val ihpssAccepted: Boolean,
        val directionMatched: Boolean,
        val onsetDeltaMs: Double,
        val endedDeltaMs: Double,
        val joyconConfidence: Double,
        val ihpssConfidence: Double,
    )

    /**
     * rejectedOrAmbiguousCount counts every gesture whose accepted flag is false.
     */
    data class SourceSummary(
        val source: String,
        val totalBursts: Int,
        val acceptedCount: Int,
        val rejectedOrAmbiguousCount: Int,
        val ambiguousRate: Double,
        val meanConfidence: Double,
        val meanDurationMs: Double,
        val directionCounts: Map<MotionDirection, Int>,
    )

    data class ComparisonReport(
        val joyconSummary: SourceSummary,
        val ihpssSummary: SourceSummary,
        val pairedCount: Int,
        val directionAgreementCount: Int,
        val directionAgreementRate: Double,
        val meanOnsetLatencyDeltaMs: Double,
        val meanEndedLatencyDeltaMs: Double,
        val pairs: List<PairedGestureComparison>,
    )

    /**
     * Kept in arrival order, because the pairing scans walk these lists and recordPair writes back
     * by index.
     */
    private val joyconEvents = mutableListOf<RecordedGesture>()
    private val ihpssEvents = mutableListOf<RecordedGesture>()
    private val pairedEvents = mutableListOf<PairedGestureComparison>()

    @Synchronized
    fun reset() {
        joyconEvents.clear()
        ihpssEvents.clear()
        pairedEvents.clear()
    }

    @Synchronized
    fun onSample(sample: TrackedMotionSample): PairedGestureComparison? {
        val gesture = sample.motion.gesture ?: return null
        return onGesture(
            source = sample.source,
            deviceId = sample.deviceId,
            gesture = gesture,
        )
    }

    @Synchronized
    fun onGesture(
        source: String,
        deviceId: String,
        gesture: MotionGesture,
    ): PairedGestureComparison? {
        val event = RecordedGesture(source = source, deviceId = deviceId, gesture = gesture)
        when {
            // The prefix checks ignore case, so "joycon2" also lands here. A source matching
            // neither prefix is not stored and yields null.
            source.startsWith("JOYCON", ignoreCase = true) -> {
                joyconEvents += event
                return tryPairLatestJoycon(joyconEvents.lastIndex)
            }
            source.startsWith("IHPSS", ignoreCase = true) -> {
                ihpssEvents += event
                return tryPairLatestIhpss(ihpssEvents.lastIndex)
            }
            else -> return null
        }
    }

    /**
     * Converts onsets to milliseconds and keeps the unmatched IHPSS gesture with the smallest
     * absolute gap that is no larger than pairingWindowMs. Because the comparison is strictly
     * less-than, a tie goes to the earlier-recorded candidate. With the default 600 ms window, a
     * Joy-Con onset at 10000 ms pairs with an IHPSS onset at 10450 ms (gap 450) rather than one at
     * 9300 ms (gap 700, outside the window).
     */
    private fun tryPairLatestJoycon(jcIndex: Int): PairedGestureComparison? {
        val jcEvent = joyconEvents[jcIndex]
        val targetMs = jcEvent.gesture.beganAtNs / 1_000_000.0
        var bestIdx = -1
        var bestDelta = Double.MAX_VALUE
        for ((idx, ihEvent) in ihpssEvents.withIndex()) {
            if (ihEvent.matched) continue
            val deltaMs = abs((ihEvent.gesture.beganAtNs / 1_000_000.0) - targetMs)
            if (deltaMs <= pairingWindowMs && deltaMs < bestDelta) {
                bestDelta = deltaMs
                bestIdx = idx
            }
        }
        if (bestIdx < 0) return null
        return recordPair(jcIndex, bestIdx)
    }

    /**
     * Mirrors tryPairLatestJoycon with the roles swapped, so the Joy-Con index is still passed to
     * recordPair first.
     */
    private fun tryPairLatestIhpss(ihIndex: Int): PairedGestureComparison? {
        val ihEvent = ihpssEvents[ihIndex]
        val targetMs = ihEvent.gesture.beganAtNs / 1_000_000.0
        var bestIdx = -1
        var bestDelta = Double.MAX_VALUE
        for ((idx, jcEvent) in joyconEvents.withIndex()) {
            if (jcEvent.matched) continue
            val deltaMs = abs(targetMs - (jcEvent.gesture.beganAtNs / 1_000_000.0))
            if (deltaMs <= pairingWindowMs && deltaMs < bestDelta) {
                bestDelta = deltaMs
                bestIdx = idx
            }
        }
        if (bestIdx < 0) return null
        return recordPair(bestIdx, ihIndex)
    }

    private fun recordPair(jcIndex: Int, ihIndex: Int): PairedGestureComparison {
        val jc = joyconEvents[jcIndex]
        val ih = ihpssEvents[ihIndex]
        // RecordedGesture is immutable, so copies replace the entries, and marking both sides
        // keeps either from being chosen by later scans.
        joyconEvents[jcIndex] = jc.copy(matched = true)
        ihpssEvents[ihIndex] = ih.copy(matched = true)

        // Subtracts in nanoseconds before converting to milliseconds. For example, an IHPSS onset
        // at 1250000000 ns and a Joy-Con onset at 1000000000 ns give +250.0 ms.
        val onsetDeltaMs = (ih.gesture.beganAtNs - jc.gesture.beganAtNs) / 1_000_000.0
        val endedDeltaMs = (ih.gesture.endedAtNs - jc.gesture.endedAtNs) / 1_000_000.0
        // directionMatched is true only when both gestures were accepted and share a direction, so
        // two rejected gestures pointing the same way still count as disagreement.
        val paired = PairedGestureComparison(
            joyconDeviceId = jc.deviceId,
            ihpssDeviceId = ih.deviceId,
            joyconDirection = jc.gesture.direction,
            ihpssDirection = ih.gesture.direction,
            joyconAccepted = jc.gesture.accepted,
            ihpssAccepted = ih.gesture.accepted,
            directionMatched = jc.gesture.direction == ih.gesture.direction && jc.gesture.accepted && ih.gesture.accepted,
            onsetDeltaMs = onsetDeltaMs,
            endedDeltaMs = endedDeltaMs,
            joyconConfidence = jc.gesture.qualityScore,
            ihpssConfidence = ih.gesture.qualityScore,
        )
        pairedEvents += paired
        return paired
    }

    @Synchronized
    fun summary(): ComparisonReport {
        // These labels are fixed strings, not the source names that were passed to onGesture.
        val jcSummary = summarizeSource("JOYCON2", joyconEvents)
        val ihSummary = summarizeSource("IHPSS_3A01", ihpssEvents)
        val pairedCount = pairedEvents.size
        val directionAgreementCount = pairedEvents.count { it.directionMatched }
        // With no pairs, the rates and means fall back to 0.0 instead of dividing by zero. The
        // onset mean is signed, so early and late offsets can cancel each other out.
        val agreementRate = if (pairedCount > 0) directionAgreementCount.toDouble() / pairedCount else 0.0
        val meanOnsetLatencyDeltaMs = if (pairedEvents.isEmpty()) 0.0 else pairedEvents.sumOf { it.onsetDeltaMs } / pairedEvents.size
        val meanEndedLatencyDeltaMs = if (pairedEvents.isEmpty()) 0.0 else pairedEvents.sumOf { it.endedDeltaMs } / pairedEvents.size
        // toList copies pairs so the report stays unchanged when later pairs are recorded.
        return ComparisonReport(
            joyconSummary = jcSummary,
            ihpssSummary = ihSummary,
            pairedCount = pairedCount,
            directionAgreementCount = directionAgreementCount,
            directionAgreementRate = agreementRate,
            meanOnsetLatencyDeltaMs = meanOnsetLatencyDeltaMs,
            meanEndedLatencyDeltaMs = meanEndedLatencyDeltaMs,
            pairs = pairedEvents.toList(),
        )
    }

    /**
     * ambiguousRate is rejected over total, so 2 rejected of 8 bursts gives 0.25. directionCounts
     * has a key for every MotionDirection value, zeros included.
     */
    private fun summarizeSource(source: String, events: List<RecordedGesture>): SourceSummary {
        val total = events.size
        val accepted = events.count { it.gesture.accepted }
        val rejected = total - accepted
        return SourceSummary(
            source = source,
            totalBursts = total,
            acceptedCount = accepted,
            rejectedOrAmbiguousCount = rejected,
            ambiguousRate = if (total > 0) rejected.toDouble() / total else 0.0,
            meanConfidence = if (total > 0) events.sumOf { it.gesture.qualityScore } / total else 0.0,
            meanDurationMs = if (total > 0) events.sumOf { it.gesture.durationMs.toDouble() } / total else 0.0,
            directionCounts = MotionDirection.values().associateWith { direction ->
                events.count { it.gesture.direction == direction }
            },
        )
    }
}
