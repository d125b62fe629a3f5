/*
 * Holds one 3A11 packet's device timestamp and its signed raw sEMG samples.
 */
package com.zennono.ihpss.protocol

data class Ihpss3A11Frame(
    val deviceTimeMs: Long,
    val semgSamples: List<Int>,
)
