package com.zennono.biosignal.signal.fitness

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class OnlineFitnessCounterTest {
    /**
     * Thigh held still (yawed 0.6 rad), shin swinging ±[amplitudeDeg] about its x axis every
     * 1.5 s from 1 s to 30 s, both at 50 Hz.
     */
    private fun run(amplitudeDeg: Double = 40.0, ready: Boolean = true): List<OnlineFitnessCounter.Event> {
        val counter = OnlineFitnessCounter("node", "s1", mapOf("shin" to "Shin", "thigh" to "Thigh"))
        val events = mutableListOf<OnlineFitnessCounter.Event>()
        val s = sin(0.3); val c = cos(0.3)
        for (t in 0L..30_000L step 20) {
            val h = Math.toRadians(if (t < 1_000) 0.0 else amplitudeDeg * sin(2 * PI * (t - 1_000) / 1_500.0)) / 2
            events += counter.offer(OnlineFitnessCounter.Frame("thigh", t + 1, doubleArrayOf(0.0, 0.0, s, c), gyroBiasReady = ready))
            events += counter.offer(OnlineFitnessCounter.Frame("shin", t + 6, doubleArrayOf(c * sin(h), s * sin(h), s * cos(h), c * cos(h)), gyroBiasReady = ready))
        }
        events += counter.tick(36_000)
        return events + counter.stop(36_000)
    }

    private fun List<OnlineFitnessCounter.Event>.reps() = count { it.type == "fitness.rep_completed" }

    @Test
    fun countsRepetitionsOfRelativeKneeMotion() {
        val events = run()
        assertEquals("dual_imu", events.single { it.type == "fitness.calibrated" }.data["modelKind"])
        // 29 s of motion at a 1.5 s period.
        assertEquals(19, events.reps())
        val end = events.single { it.type == "fitness.set_end" }.data
        assertEquals(19, end["candidateReps"])
        assertEquals("rest", end["reason"])
    }

    @Test
    fun ignoresSmallMotionAndUnreadyPoses() {
        val small = run(amplitudeDeg = 5.0)
        assertTrue(small.none { it.type == "fitness.calibrated" })
        assertEquals(0, small.reps())

        val unready = run(ready = false)
        assertEquals(0, unready.reps())
        assertTrue(unready.all { it.type == "fitness.quality" && it.data["reason"] == "bad_pose_or_clock" })
    }
}
