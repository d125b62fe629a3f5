/*
 * Holds the three amplitude features that SemgProcessor computes from one block of samples.
 */
package com.zennono.biosignal.signal

data class SemgFeatures(
    val rms: Double,
    val mav: Double,
    val iemg: Double
)
