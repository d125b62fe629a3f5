/*
 * Turns an array of exactly three elements into a Vec3; require fails on any other size.
 */
package com.zennono.biosignal.signal.motion

internal fun IntArray.triple(): Vec3 { require(size == 3); return Vec3(this[0].toDouble(), this[1].toDouble(), this[2].toDouble()) }
internal fun DoubleArray.triple(): Vec3 { require(size == 3); return Vec3(this[0], this[1], this[2]) }
