package com.zennono.biosignal.signal

import android.app.Application
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class KneeCalibrationTest {
    @Test
    fun storedBaselinesGiveRelativePitchOfTwoSensors() {
        val context = RuntimeEnvironment.getApplication()
        val orientation = OrientationProcessor()
        // Thigh tilted 170 degrees (almost upside down), shin tilted 10 degrees, both from gravity.
        val thigh = orientation.calculate(0.0, Math.sin(Math.toRadians(170.0)), Math.cos(Math.toRadians(170.0)))
        val shin = orientation.calculate(0.0, Math.sin(Math.toRadians(10.0)), Math.cos(Math.toRadians(10.0)))
        KneeCalibrationRepository(context).saveInstantaneousPose(listOf("thigh", "shin"), mapOf("thigh" to thigh, "shin" to shin), 42L)

        // A fresh repository reads the profile back from preferences.
        val profile = KneeCalibrationRepository(context).getProfile()!!
        assertEquals(listOf("shin", "thigh"), profile.deviceIds)
        assertEquals(42L, profile.capturedAtMs)
        // Thigh 170 -> -170 is +20 after wrapping; shin 10 -> 40 is +30.
        assertEquals(-10.0, profile.relativePitchDelta("thigh", -170.0, "shin", 40.0)!!, 1e-6)
        assertEquals(10.0, profile.relativePitchDelta("shin", 40.0, "thigh", -170.0)!!, 1e-6)
        assertNull(profile.relativePitchDelta("thigh", 0.0, "other", 0.0))

        KneeCalibrationRepository(context).clear()
        assertEquals("UNCALIBRATED", KneeCalibrationRepository(context).stateJson().getString("status"))
    }
}
