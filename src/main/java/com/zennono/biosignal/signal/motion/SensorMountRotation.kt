/*
 * Validates a 3x3 matrix once at construction, then maps vectors through it, so map only ever uses
 * a matrix that passed the checks in init; IDENTITY is a ready instance that needs no checking by
 * callers.
 */
package com.zennono.biosignal.signal.motion

import kotlin.math.abs

/** Validated 3x3 mounting rotation applied to sensor vectors. */
class SensorMountRotation(private val row: Array<DoubleArray>) {
    init {
        require(row.size == 3 && row.all { it.size == 3 && it.all(Double::isFinite) })
        val determinant = determinant(row)
        // A determinant near +1 rules out reflections, whose determinant is near -1; the tolerance
        // is 3.5e-2.
        require(abs(determinant - 1.0) < 3.5e-2) {
            "Mounting transform must be a proper rotation (det ~= +1): $determinant"
        }
        for (i in 0..2) for (j in 0..2) {
            // Row i dotted with row j must be about 1 when i equals j and about 0 otherwise, so
            // the rows are orthonormal within the same tolerance.
            val dot = (0..2).sumOf { k -> row[i][k] * row[j][k] }
            require(abs(dot - if (i == j) 1.0 else 0.0) < 3.5e-2) { "Mounting rotation is not orthonormal" }
        }
    }

    /**
     * Treats v as a row vector times the matrix, which is multiplication by the transpose; for
     * example, row[0] = (0, 1, 0) sends (1, 0, 0) to (0, 1, 0).
     */
    fun map(v: Vec3): Vec3 = Vec3(
        x = v.x * row[0][0] + v.y * row[1][0] + v.z * row[2][0],
        y = v.x * row[0][1] + v.y * row[1][1] + v.z * row[2][1],
        z = v.x * row[0][2] + v.y * row[1][2] + v.z * row[2][2],
    )

    companion object {
        val IDENTITY = SensorMountRotation(
            arrayOf(
                doubleArrayOf(1.0, 0.0, 0.0),
                doubleArrayOf(0.0, 1.0, 0.0),
                doubleArrayOf(0.0, 0.0, 1.0),
            ),
        )

        // Cofactor expansion along the first row.
        private fun determinant(r: Array<DoubleArray>) =
            r[0][0] * (r[1][1] * r[2][2] - r[1][2] * r[2][1]) -
                r[0][1] * (r[1][0] * r[2][2] - r[1][2] * r[2][0]) +
                r[0][2] * (r[1][0] * r[2][1] - r[1][1] * r[2][0])
    }
}
