/*
 * An immutable three-component double vector with the arithmetic the motion filters use; every
 * operation returns a new instance.
 */
package com.zennono.biosignal.signal.motion

import kotlin.math.sqrt

data class Vec3(val x: Double, val y: Double, val z: Double) {
    operator fun plus(o: Vec3) = Vec3(x + o.x, y + o.y, z + o.z)
    operator fun minus(o: Vec3) = Vec3(x - o.x, y - o.y, z - o.z)
    operator fun times(k: Double) = Vec3(x * k, y * k, z * k)
    operator fun div(k: Double) = Vec3(x / k, y / k, z / k)
    infix fun dot(o: Vec3) = x * o.x + y * o.y + z * o.z
    infix fun cross(o: Vec3) = Vec3(
        y * o.z - z * o.y,
        z * o.x - x * o.z,
        x * o.y - y * o.x,
    )
    fun norm2() = dot(this)
    fun norm() = sqrt(norm2())
    /**
     * Vectors shorter than 1e-12 return ZERO instead of dividing by a near-zero length.
     */
    fun unitOrZero(): Vec3 = norm().let { if (it > 1e-12) this / it else ZERO }
    fun finite() = x.isFinite() && y.isFinite() && z.isFinite()
    companion object {
        val ZERO = Vec3(0.0, 0.0, 0.0)
        val UP = Vec3(0.0, 0.0, 1.0)
        // Standard gravity in m/s².
        const val GRAVITY = 9.80665
    }
}
