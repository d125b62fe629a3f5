/*
 * Pairs a device time with several semg values and exposes the time as unsigned.
 */
package com.zennono.biosignal.protocol

data class Legacy3A11(
    val deviceTime: Int,
    val semgValues: List<Int>,
) {
    val deviceTimeUnsignedMs: Long get() = deviceTime.toLong() and 0xFFFF_FFFFL
}
