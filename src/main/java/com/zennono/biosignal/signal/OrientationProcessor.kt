/*
 * Converts accelerometer readings into pitch and roll in degrees, and can smooth and guard them
 * for each device. Without a device id the raw angles are returned as they are. With one, each
 * call adds to that device's sliding windows, averages them, and compares the average to the last
 * accepted angles. A jump beyond the threshold holds the previous angles for up to maxLockedFrames
 * consecutive calls; after that, the output moves toward the new value by at most the threshold
 * per call. State is kept per device id under the object's lock and is cleared by reset or
 * resetAll.
 */
package com.zennono.biosignal.signal

import java.util.ArrayDeque
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.sqrt

/**
 * 空间姿态角计算器。
 * - 输入：加速度 (ax, ay, az)
 * - 输出：俯仰角/横滚角（度）
 * - 连贯性保护：新的角度与上一帧差距过大时，临时锁定上一帧角度。
 */
class OrientationProcessor(
    private val guardThresholdDegrees: Double = 10.0,
    private val windowSize: Int = 5,
    private val maxLockedFrames: Int = 5
) {
    /**
     * History for one device; violations counts consecutive calls whose smoothed angles broke the
     * guard.
     */
    private data class DeviceState(
        val pitchWindow: ArrayDeque<Double> = ArrayDeque(),
        val rollWindow: ArrayDeque<Double> = ArrayDeque(),
        var lastPitch: Double? = null,
        var lastRoll: Double? = null,
        var violations: Int = 0
    )

    private val states = HashMap<String, DeviceState>()

    init {
        require(guardThresholdDegrees > 0 && windowSize > 0 && maxLockedFrames >= 0)
    }

    @Synchronized
    fun calculate(ax: Double, ay: Double, az: Double, deviceId: String? = null): OrientationAngles {
        val pitchRaw = (atan2(ay, az) * 180.0 / PI).coerceIn(-180.0, 180.0)
        // Because the second atan2 argument is never negative, roll stays within ±90, which the
        // clamp also enforces.
        val rollRaw = (atan2(-ax, sqrt(ay * ay + az * az)) * 180.0 / PI).coerceIn(-90.0, 90.0)
        if (deviceId == null) return OrientationAngles(pitchRaw, rollRaw)

        val state = states.getOrPut(deviceId) { DeviceState() }
        state.pitchWindow.addLast(pitchRaw)
        state.rollWindow.addLast(rollRaw)
        while (state.pitchWindow.size > windowSize) state.pitchWindow.removeFirst()
        while (state.rollWindow.size > windowSize) state.rollWindow.removeFirst()

        // Pitch wraps at ±180, so the window is averaged around the newest angle and wrapped back:
        // 179 and -179 average to ±180, not 0.
        val smoothPitch = wrapDegrees(state.pitchWindow.map { pitchRaw + wrapDegrees(it - pitchRaw) }.average())
        val smoothRoll = state.rollWindow.average()
        val lastPitch = state.lastPitch
        val lastRoll = state.lastRoll
        // A device's first call has nothing to compare against, so its smoothed angles are
        // accepted directly.
        if (lastPitch == null || lastRoll == null) {
            state.lastPitch = smoothPitch
            state.lastRoll = smoothRoll
            state.violations = 0
            return OrientationAngles(smoothPitch, smoothRoll)
        }

        val pitchDelta = abs(wrapDegrees(smoothPitch - lastPitch))
        val rollDelta = abs(smoothRoll - lastRoll)
        // The negated comparisons make a NaN delta count as within the threshold.
        if (!(pitchDelta > guardThresholdDegrees) && !(rollDelta > guardThresholdDegrees)) {
            state.violations = 0
            state.lastPitch = smoothPitch
            state.lastRoll = smoothRoll
            return OrientationAngles(smoothPitch, smoothRoll)
        }

        state.violations += 1
        // With threshold 10 and maxLockedFrames 5, the first five calls of a sustained jump return
        // the old angles, and the sixth moves at most 10 degrees.
        if (state.violations <= maxLockedFrames) return OrientationAngles(lastPitch, lastRoll)

        val allowedPitch = limitDelta(lastPitch, smoothPitch, guardThresholdDegrees)
        val allowedRoll = limitDelta(lastRoll, smoothRoll, guardThresholdDegrees)
        val result = OrientationAngles(allowedPitch, allowedRoll)
        state.lastPitch = result.pitch
        state.lastRoll = result.roll
        return result
    }

    @Synchronized
    fun reset(deviceId: String) {
        states.remove(deviceId)
    }

    @Synchronized
    fun resetAll() {
        states.clear()
    }

    /**
     * The step is measured through the wrap, so going from 175 to -175 counts as 10 degrees, not
     * 350.
     */
    private fun limitDelta(previous: Double, current: Double, maxDelta: Double): Double {
        val delta = wrapDegrees(current - previous)
        return when {
            delta > maxDelta -> wrapDegrees(previous + maxDelta)
            delta < -maxDelta -> wrapDegrees(previous - maxDelta)
            else -> current
        }
    }

    companion object {
        /** Rate at which orientation reaches the display: signal events go out once per 33 ms per device. */
        const val OUTPUT_HZ = 30
    }
}
