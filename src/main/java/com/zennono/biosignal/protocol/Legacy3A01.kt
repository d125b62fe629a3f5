/*
 * Holds one legacy sample with a device time, a semg value, and scaled and raw IMU axes.
 */
package com.zennono.biosignal.protocol

data class Legacy3A01(
    val deviceTime: Int,
    val semg: Int,
    val accX: Double,
    val accY: Double,
    val accZ: Double,
    val gyroX: Double,
    val gyroY: Double,
    val gyroZ: Double,
    val accRaw: List<Int>,
    val gyroRaw: List<Int>,
    val extraRawValue: Int?,
) {
    /**
     * Reads the time as an unsigned 32-bit value, so -1 gives 4294967295.
     */
    val deviceTimeUnsignedMs: Long get() = deviceTime.toLong() and 0xFFFF_FFFFL
}
