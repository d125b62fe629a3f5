package com.zennono.biosignal.signal

import kotlin.math.abs
import kotlin.math.atan2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SignalProcessingTest {
    @Test
    fun semgFeaturesRemoveOffsetAndActivationFiresThenReleases() {
        val features = SemgProcessor.compute(listOf(102, 98, 102, 98))
        assertEquals(SemgFeatures(2.0, 2.0, 8.0), features)
        assertEquals(SemgFeatures(0.0, 0.0, 0.0), SemgProcessor.compute(emptyList()))

        val detector = ActivationDetector()
        val signal = List(10) { 100 } + List(10) { 160 + it * 60 } + List(10) { 700 } + List(10) { 50 }
        val events = signal.map { detector.add(it, 0) }
        val activated = events.indexOfFirst { it.event == ActivationEvent.ACTIVATED }
        val released = events.indexOfFirst { it.event == ActivationEvent.RELEASED }
        assertTrue("activates on the ramp", activated in 10..19)
        assertTrue("releases after the drop", released > 30)
        assertEquals(1, events.count { it.event == ActivationEvent.ACTIVATED })
        assertFalse(detector.active)
        // The release level is the smoothed signal at activation and stays set after release.
        assertEquals(events[activated].signal, events[released].threshold!!, 1e-9)
    }

    @Test
    fun orientationPitchHoldsUpsideDownAcrossTheWrap() {
        val orientation = OrientationProcessor()
        // Upside down, the raw pitch flips between about +179 and -179 degrees from frame to frame.
        val pitches = List(12) { i ->
            val angle = Math.toRadians(if (i % 2 == 0) 179.0 else -179.0)
            orientation.calculate(0.0, Math.sin(angle), Math.cos(angle), "dev").pitch
        }
        pitches.forEach { assertTrue("pitch $it", abs(it) > 178.0) }
    }

    @Test
    fun gripFiresAfterRestCalibrationAndReleases() {
        val grip = GripDetector()
        var t = 0L
        fun feed(adc: Int, ms: Int) = List(ms / 10) { t += 10; grip.add(adc + if (it % 2 == 0) 2 else -2, t) }
        grip.calibrateRelaxed(rest = 50.0, spread = 4.0)
        assertTrue(feed(50, 300).all { it.ready && !it.held && it.onsetMs == null })
        // A resting signal cannot be confirmed as a grip.
        assertTrue(runCatching { grip.confirmGripCalibration() }.exceptionOrNull() is IllegalArgumentException)

        val squeeze = feed(400, 400)
        val onset = squeeze.single { it.onsetMs != null }
        assertTrue(onset.held)
        assertTrue(onset.onsetMs!! in 301L..400L)
        assertTrue(grip.confirmGripCalibration() > 300.0)

        val release = feed(50, 600)
        val released = release.single { it.released }
        assertEquals("relaxed_band", released.releaseReason)
        assertFalse(release.last().held)
        assertTrue(release.last().triggerArmed)
    }

    @Test
    fun ihpssAttitudeSteadyAndTurning() {
        val estimator = IhpssAttitudeEstimator()
        // Steady at 30 degrees pitch: gravity (0, sin 30, cos 30) in 4096 counts per g.
        var last: AttitudeEstimate? = null
        for (i in 0 until 50) last = estimator.updateRaw3A01("a", listOf(0, 2048, 3547), listOf(0, 0, 0), i * 20L)
        assertEquals(30.0, last!!.pitch, 0.5)
        assertEquals(0.0, last.roll, 0.5)

        // Flat, then 1 s at 90 deg/s about body z (1286 counts of 0.07 deg/s): yaw turns, tilt stays.
        for (i in 0 until 25) estimator.updateRaw3A01("b", listOf(0, 0, 4096), listOf(0, 0, 0), i * 20L)
        for (i in 25 until 75) last = estimator.updateRaw3A01("b", listOf(0, 0, 4096), listOf(0, 0, 1286), i * 20L)
        val (x, y, z, w) = last!!.quaternionXyzw
        val yaw = Math.toDegrees(atan2(2 * (w * z + x * y), 1 - 2 * (y * y + z * z)))
        assertEquals(90.0, yaw, 3.0)
        assertEquals(0.0, last.pitch, 0.5)
        // A reset device seeds again from gravity alone.
        estimator.reset("b")
        val seeded = estimator.updateRaw3A01("b", listOf(0, 2048, 3547), listOf(0, 0, 0), 2000L)
        assertEquals(30.0, seeded.pitch, 1.0)
    }
}
