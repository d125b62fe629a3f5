/*
 * One raw reading: packetId24 plus raw accelerometer and gyroscope integer arrays.
 */
package com.zennono.biosignal.signal.motion

data class JoyCon2RawSample(
    val packetId24: Int,
    val accelRaw: IntArray,
    val gyroRaw: IntArray,
)
