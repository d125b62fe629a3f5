/*
 * Detects muscle activation from two sEMG channels. For each sample, the larger of the two
 * readings goes into a moving average over smoothingWindowSize samples. Activation fires once the
 * average slope across windowSize smoothed values reaches minimumSlope and the smoothed value has
 * risen on enough consecutive samples. The smoothed value at activation becomes the threshold.
 * Release needs releaseConfirmSamples consecutive samples below that threshold.
 */
package com.zennono.biosignal.signal

import java.util.ArrayDeque

class ActivationDetector(
    private val windowSize: Int = 5,
    private val smoothingWindowSize: Int = 5,
    private val activationConfirmSamples: Int = 2,
    private val minimumSlope: Double = 12.0,
    private val releaseConfirmSamples: Int = 3,
) {
    private val smoothing = ArrayDeque<Double>()
    private val smoothedHistory = ArrayDeque<Double>()

    init {
        require(windowSize >= 2)
        require(smoothingWindowSize >= 1)
        require(activationConfirmSamples >= 1)
        require(releaseConfirmSamples >= 1)
    }

    var active = false
        private set
    var threshold: Double? = null
        private set

    private var sum = 0.0
    private var rising = 0
    private var below = 0

    fun add(semgA: Int, semgB: Int): ActivationUpdate {
        val signal = maxOf(semgA, semgB).toDouble()
        smoothing.addLast(signal)
        sum += signal
        // The running sum drops each evicted value, so the average needs no re-summing and always
        // matches the deque.
        while (smoothing.size > smoothingWindowSize) sum -= smoothing.removeFirst()
        val smoothedSignal = sum / smoothing.size

        // The comparison runs before appending, so it is against the previous smoothed value.
        rising = if (smoothedHistory.peekLast()?.let { smoothedSignal > it } == true) rising + 1 else 0
        smoothedHistory.addLast(smoothedSignal)
        while (smoothedHistory.size > windowSize) smoothedHistory.removeFirst()

        // Average slope across the window, only once the window is full
        val slope = if (smoothedHistory.size < windowSize) 0.0
        else (smoothedHistory.peekLast() - smoothedHistory.peekFirst()) / (smoothedHistory.size - 1)

        if (!active && slope >= minimumSlope && rising >= activationConfirmSamples) {
            active = true
            threshold = smoothedSignal
            rising = 0
            below = 0
            return ActivationUpdate(
                event = ActivationEvent.ACTIVATED,
                signal = smoothedSignal,
                slope = slope,
                threshold = threshold
            )
        }

        if (active) {
            // The activating sample returns early, so release counting starts with the following
            // sample.
            below = if (smoothedSignal < (threshold ?: smoothedSignal)) below + 1 else 0
            if (below >= releaseConfirmSamples) {
                // The threshold stays set after release and appears in later updates until the
                // next activation or a reset.
                active = false
                return ActivationUpdate(
                    event = ActivationEvent.RELEASED,
                    signal = smoothedSignal,
                    slope = slope,
                    threshold = threshold
                )
            }
        }

        return ActivationUpdate(
            event = ActivationEvent.NONE,
            signal = smoothedSignal,
            slope = slope,
            threshold = threshold
        )
    }

    fun reset() {
        smoothing.clear()
        smoothedHistory.clear()
        sum = 0.0
        rising = 0
        below = 0
        active = false
        threshold = null
    }
}
