/*
 * Estimates a constant gyroscope bias as the mean of a run of consecutive still samples. Any
 * sample that is not near one gravity, or that is turning too fast, discards the window. After
 * requiredSamples still samples, the window is accepted only if every axis stayed within
 * maxAxisSpreadRadPerSec, and it restarts either way.
 */
package com.zennono.biosignal.signal.motion

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/** Learns the gyroscope bias from windows of still samples. */
class StationaryGyroBias(
    private val requiredSamples: Int = 100,
    private val maxAxisSpreadRadPerSec: Double = 0.041887902047863905,
) {
    private var count = 0
    private var sum = Vec3.ZERO
    private var smallest = Vec3.ZERO
    private var largest = Vec3.ZERO
    var calibrated = false
        private set
    var biasRadPerSec = Vec3.ZERO
        private set

    init {
        require(requiredSamples >= 5 && maxAxisSpreadRadPerSec > 0.0)
    }

    fun reset() {
        // smallest and largest need no clearing, because the next window overwrites them at count
        // zero.
        count = 0; sum = Vec3.ZERO; calibrated = false; biasRadPerSec = Vec3.ZERO
    }

    /** Returns true on the sample that completes an accepted calibration window. */
    fun add(accMps2: Vec3, gyroRadPerSec: Vec3): Boolean {
        val nearlyStill = abs(accMps2.norm() - Vec3.GRAVITY) < 0.65 && gyroRadPerSec.norm() < 0.1
        if (!nearlyStill) { clearWindow(); return false }
        smallest = if (count == 0) gyroRadPerSec else Vec3(
            min(smallest.x, gyroRadPerSec.x),
            min(smallest.y, gyroRadPerSec.y),
            min(smallest.z, gyroRadPerSec.z),
        )
        largest = if (count == 0) gyroRadPerSec else Vec3(
            max(largest.x, gyroRadPerSec.x),
            max(largest.y, gyroRadPerSec.y),
            max(largest.z, gyroRadPerSec.z),
        )
        sum += gyroRadPerSec; count += 1
        if (count < requiredSamples) return false
        val spread = largest - smallest
        val accept = max(spread.x, max(spread.y, spread.z)) <= maxAxisSpreadRadPerSec
        // A rejected window keeps the previous bias and calibrated flag unchanged.
        if (accept) { biasRadPerSec = sum / count.toDouble(); calibrated = true }
        clearWindow()
        return accept
    }

    private fun clearWindow() { count = 0; sum = Vec3.ZERO }
}
