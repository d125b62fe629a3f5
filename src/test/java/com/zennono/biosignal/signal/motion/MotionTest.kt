package com.zennono.biosignal.signal.motion

import com.zennono.biosignal.signal.GripDetector
import com.zennono.biosignal.signal.IhpssPoseCalibration
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MotionTest {
    private val identity = doubleArrayOf(0.0, 0.0, 0.0, 1.0)

    /** Still 100 Hz stream with a sharp body-z bump (and a small twist) at each tap time. */
    private fun taps(vararg atMs: Long): List<ThreeTapDetector.Event> {
        val detector = ThreeTapDetector()
        val events = mutableListOf<ThreeTapDetector.Event>()
        for (ms in 1_000L..3_500L step 10) {
            val tap = ms in atMs
            detector.add(ms * 1_000_000L, Vec3(0.0, 0.0, if (tap) 4.0 else 0.0), Vec3(0.0, 0.0, if (tap) 0.2 else 0.0), identity, false)
                ?.let(events::add)
        }
        return events
    }

    @Test
    fun detectsTwoAndThreeTaps() {
        val three = taps(1_500, 1_800, 2_100).single()
        assertEquals(3, three.tapCount)
        assertEquals(listOf(1_500L, 1_800L, 2_100L).map { it * 1_000_000L }, three.tapTimesNs)
        val two = taps(1_500, 1_800).single()
        assertEquals(2, two.tapCount)
        // A lone tap, and taps too far apart (over 550 ms), settle without an event.
        assertTrue(taps(1_500).isEmpty())
        assertTrue(taps(1_500, 2_200).isEmpty())
    }

    private fun grip(held: Boolean, onsetMs: Long? = null, released: Boolean = false) =
        GripDetector.Update(true, held, if (held) 300.0 else 40.0, 0.0, 40.0, 4.0, 180.0, 60.0, 0.0, onsetMs = onsetMs, released = released, triggerArmed = !held)

    /** Holds a grip from 1000 ms, turns at 1 rad/s about [axis] from 1020 ms to [turnEndMs], relaxes at 1620 ms. */
    private fun tunnel(axis: Int, turnEndMs: Long = 1_600L): List<TunnelDetector.Event> {
        val detector = TunnelDetector()
        val events = mutableListOf<TunnelDetector.Event>()
        for (ms in 900L..2_000L step 20) {
            val turning = ms in 1_020L..turnEndMs
            val gyro = if (!turning) Vec3.ZERO else if (axis == 1) Vec3(0.0, 1.0, 0.0) else Vec3(1.0, 0.0, 0.0)
            val sample = TrackedMotionSample("IHPSS_3A01", "dev", ms * 1_000_000L, identity, Vec3.ZERO, gyro, 1.0, false, true,
                MotionUpdate(MotionPhase.IDLE, null, Vec3.ZERO, Vec3.ZERO, 0, true))
            val update = when {
                ms < 1_000L -> grip(false)
                ms == 1_000L -> grip(true, onsetMs = 1_000L)
                ms <= 1_600L -> grip(true)
                ms == 1_620L -> grip(false, released = true)
                else -> grip(false)
            }
            detector.add(sample, update, ms)?.let(events::add)
        }
        return events
    }

    @Test
    fun tunnelFiresOnGripRelaxAfterTurnAboutRequiredAxis() {
        val event = tunnel(axis = 1).single()
        assertEquals("Y", event.rotationAxis)
        assertEquals("POSITIVE", event.rotationSign)
        assertEquals(1_000L, event.beganAtMonoMs)
        assertEquals(1_620L, event.confirmedMonoMs)
        assertEquals(Math.toDegrees(0.6), event.signedAngleDegrees, 2.0)
        assertTrue(tunnel(axis = 0).isEmpty())
        // A turn that settled before the relax reports its own measured start and end.
        val settled = tunnel(axis = 1, turnEndMs = 1_400L).single()
        assertEquals(1_020L, settled.rotationBeganAtMonoMs)
        assertEquals(1_400L, settled.rotationEndedAtMonoMs)
    }

    @Test
    fun joyConSamplesStayInOrderWhenHostTimestampsRepeat() {
        val source = JoyCon2MotionSource("jc", requireStationaryCalibration = false)
        val times = listOf(100L, 100L, 110L).mapIndexed { i, ms ->
            source.onNotification(ByteArray(62).also { it[0] = (i + 1).toByte() }, ms * 1_000_000L)!!.sampleMonotonicNs
        }
        assertEquals(listOf(100L, 115L, 130L).map { it * 1_000_000L }, times)
    }

    private fun packet(timeMs: Long, acc: List<Int>, gyro: List<Int>): ByteArray =
        ByteBuffer.allocate(18).putInt(timeMs.toInt()).putShort(0).apply { (acc + gyro).forEach { putShort(it.toShort()) } }.array()

    @Test
    fun ihpssPoseSteadyAndTurning() {
        val calibration = IhpssPoseCalibration(
            arrayOf(doubleArrayOf(1.0, 0.0, 0.0), doubleArrayOf(0.0, 1.0, 0.0), doubleArrayOf(0.0, 0.0, 1.0)),
            0.07, DoubleArray(3), DoubleArray(3), deviceClockScale = 1.0,
        )
        val steady = IhpssMotionSource("dev", calibration)
        var sample: TrackedMotionSample? = null
        for (i in 0 until 40) sample = steady.on3A01(packet(1_000L + i * 20, listOf(0, 2048, 3547), listOf(0, 0, 0)), 5_000_000_000L + i * 20_000_000L)
        sample!!
        assertEquals(30.0, sample.pitchDegrees!!, 0.5)
        assertEquals(0.0, sample.rollDegrees!!, 0.5)
        assertTrue(sample.gyroBiasReady)
        // The packet id that fitness frames are matched by: device, clock epoch, device time.
        assertEquals("dev:1:1780", sample.sourcePacketId)
        assertEquals("ihpss-pose-v1", sample.poseAlgorithm)
        // A repeated device timestamp is dropped.
        assertNull(steady.on3A01(packet(1_780L, listOf(0, 2048, 3547), listOf(0, 0, 0)), 6_000_000_000L))

        // Flat and still, then 1 s at 90 deg/s about z (1286 counts of 0.07 deg/s).
        val turning = IhpssMotionSource("dev", calibration)
        for (i in 0 until 75) {
            sample = turning.on3A01(packet(i * 20L, listOf(0, 0, 4096), listOf(0, 0, if (i < 25) 0 else 1286)), 1_000_000_000L + i * 20_000_000L)
        }
        assertNotNull(sample)
        assertEquals(90.0, sample!!.worldYawDegrees, 3.0)
        assertEquals(0.0, sample.pitchDegrees!!, 0.5)
    }
}
