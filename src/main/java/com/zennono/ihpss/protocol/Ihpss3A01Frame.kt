/*
 * Holds one decoded 3A01 sample and converts the raw counts into physical units.
 */
package com.zennono.ihpss.protocol

data class Ihpss3A01Frame(
    val deviceTimeMs: Long,
    val semgAdc: Int,
    val accelerationRaw: List<Int>,
    val angularVelocityRaw: List<Int>,
    val extraRawValue: Int?,
) {
    /**
     * Each count is 8/32768 g, so a raw value of 4096 becomes 1.0 g, which is 9.81 m/s².
     */
    val accelerationMps2: List<Double> = accelerationRaw.map { raw ->
        (raw * 8.0 / 32768.0) * 9.81
    }
    val angularVelocityDegreesPerSecond: List<Double> = angularVelocityRaw.map { raw ->
        raw * 0.07
    }
}
