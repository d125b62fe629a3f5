/*
 * Orientation estimate with quaternion, gravity and gyro-bias vectors; toOrientationAngles keeps
 * only pitch and roll.
 */
package com.zennono.biosignal.signal

data class AttitudeEstimate(
    val pitch: Double,
    val roll: Double,
    val quaternionXyzw: List<Double>,
    val gravityBody: List<Double>,
    val gyroBiasRad: List<Double>,
    val accelConfidence: Double,
) {
    fun toOrientationAngles() = OrientationAngles(pitch, roll)
}
