/*
 * Carries a device timestamp, one sEMG value, and raw accelerometer and gyro arrays.
 */
package com.zennono.biosignal.signal.motion

data class IhpssRawSample(
    val deviceTimestampMsUint32: Long,
    val semgRaw: Int,
    val accelRaw: IntArray,
    val gyroRaw: IntArray,
)
