/*
 * Pairs pitch and roll values in one immutable record compared by value.
 */
package com.zennono.biosignal.signal

data class OrientationAngles(
    val pitch: Double,
    val roll: Double,
)
