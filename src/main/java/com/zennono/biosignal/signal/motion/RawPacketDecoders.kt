package com.zennono.biosignal.signal.motion

/**
 * Throws IllegalArgumentException unless there are exactly three components.
 */
internal fun triple(v: IntArray): Vec3 { require(v.size == 3); return Vec3(v[0].toDouble(), v[1].toDouble(), v[2].toDouble()) }
internal fun triple(v: DoubleArray): Vec3 { require(v.size == 3); return Vec3(v[0], v[1], v[2]) }
