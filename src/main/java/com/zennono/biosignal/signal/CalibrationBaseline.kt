/*
 * Per-device pitch and roll baseline in degrees, with the sample count and standard deviations.
 */
package com.zennono.biosignal.signal

data class CalibrationBaseline(
    val deviceId: String,
    val pitchDegrees: Double,
    val rollDegrees: Double,
    val sampleCount: Int,
    val pitchStdDevDegrees: Double,
    val rollStdDevDegrees: Double,
)
