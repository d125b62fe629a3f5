/*
 * Quaternion math for poses in xyzw order: the Hamilton product, vector rotation, twist about Z,
 * and factories built from an angular step, a gravity reading or a yaw angle. normalized() returns
 * identity for zero or non-finite input instead of dividing by it.
 */
package com.zennono.biosignal.signal.motion

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

data class Quat(val x: Double, val y: Double, val z: Double, val w: Double) {
    fun finite(): Boolean = x.isFinite() && y.isFinite() && z.isFinite() && w.isFinite()
    fun norm2(): Double = x * x + y * y + z * z + w * w
    fun normalized(): Quat { val n = sqrt(norm2()); return if (!n.isFinite() || n <= 1e-12) IDENTITY else Quat(x / n, y / n, z / n, w / n) }
    fun conjugate(): Quat = Quat(-x, -y, -z, w)
    operator fun times(b: Quat): Quat = Quat(
        w * b.x + x * b.w + y * b.z - z * b.y,
        w * b.y - x * b.z + y * b.w + z * b.x,
        w * b.z + x * b.y - y * b.x + z * b.w,
        w * b.w - x * b.x - y * b.y - z * b.z)

    fun rotate(v: Vec3): Vec3 { val q = Vec3(x, y, z)
        // Rotates v using t = 2(q×v), giving v + w·t + q×t; this assumes a unit quaternion.
        val t = q.cross(v) * 2.0; return v + t * w + q.cross(t) }
    fun inverseRotate(v: Vec3): Vec3 = conjugate().rotate(v)
    fun xyzw(): DoubleArray = doubleArrayOf(x, y, z, w)

    /**
     * Flipping the sign keeps w non-negative, so the result falls in −180..180. For example,
     * yaw(90) has z = w = 0.707, and 2·atan2 gives 90.
     */
    fun worldTwistDegrees(): Double {
        val vectorLength = sqrt(z * z + w * w)
        if (vectorLength < 1e-12) return 0.0
        val sign = if (w >= 0.0) 1.0 else -1.0
        val angle = 2.0 * atan2(z * sign, w * sign)
        return angle * 180.0 / PI
    }

    fun worldYawDeltaDegrees(referencePose: Quat = IDENTITY): Double =
        (this * referencePose.conjugate()).worldTwistDegrees()

    companion object {
        val IDENTITY = Quat(0.0, 0.0, 0.0, 1.0)
        fun fromXyzw(values: DoubleArray): Quat {
            require(values.size == 4 && values.all(Double::isFinite))
            return Quat(values[0], values[1], values[2], values[3]).normalized()
        }
        fun fromAngularStep(radStep: Vec3): Quat {
            // Below 1e-10 rad the small-angle form (half the step, w = 1) is normalized instead,
            // which avoids computing sin(n/2)/n near zero.
            val n = radStep.norm(); if (n < 1e-10) return Quat(radStep.x / 2, radStep.y / 2, radStep.z / 2, 1.0).normalized()
            val s = sin(n / 2) / n; return Quat(radStep.x * s, radStep.y * s, radStep.z * s, cos(n / 2))
        }
        fun fromGravity(accBodyMps2: Vec3): Quat {
            // Shortest rotation that takes the measured up direction g onto +Z, (g×Z, 1+g·Z). A
            // near-zero unit vector gives identity, and an almost opposite g gives 180 degrees
            // about X.
            val g = accBodyMps2.unitOrZero(); if (g.norm2() < 0.5) return IDENTITY
            if (g.z < -0.999999) return Quat(1.0, 0.0, 0.0, 0.0)
            return Quat(g.y, -g.x, 0.0, g.z + 1.0).normalized()
        }
        fun yaw(degrees: Double): Quat { val h = degrees * PI / 180.0 / 2.0; return Quat(0.0,0.0,sin(h),cos(h)) }
    }
}
