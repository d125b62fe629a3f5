/*
 * Holds one received signal reading as an immutable value; only the device id and the two receive
 * times are required.
 */
package com.zennono.biosignal.signal

/**
 * Unless set, valid and stale are false and quality is "available"; the generated equality and
 * copy include both list fields.
 */
data class NativeSignalSample(
    val deviceId: String,
    val receivedMonoMs: Long,
    val receivedAtMs: Long,
    val semgAdc: Int? = null,
    val rms: Double? = null,
    val mav: Double? = null,
    val iemg: Double? = null,
    val pitchDeg: Double? = null,
    val rollDeg: Double? = null,
    val active: Boolean? = null,
    val quality: String = "available",
    val sourceId: String? = null,
    val clockDomain: String? = null,
    val calibrationId: String? = null,
    val sourcePacketId: String? = null,
    val sourcePacketIds: List<String> = emptyList(),
    val deviceIds: List<String> = emptyList(),
    val angleDeg: Double? = null,
    val relativePitchDeg: Double? = null,
    val valid: Boolean = false,
    val stale: Boolean = false,
)
