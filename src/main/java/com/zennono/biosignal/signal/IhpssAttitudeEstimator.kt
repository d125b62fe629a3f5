/*
 * Estimates the orientation of each device, kept apart by device ID, using a proportional-integral
 * complementary filter that integrates bias-corrected gyro rates and pulls them toward the gravity
 * direction seen by the accelerometer. Device-specific entry points scale raw counts or mg/dps
 * values to SI units and all feed updatePhysical. That method keeps a per-device DeviceFilterState
 * that persists between calls: the quaternion, gyro bias, previous rate, integral error, last
 * timestamp and short sample windows. Companion helpers turn a gravity vector into tilt angles and
 * find the angle between two sensor quaternions. All public mutators are synchronized on the
 * estimator, so one instance can be fed from several threads.
 */
package com.zennono.biosignal.signal

import java.util.ArrayDeque
import kotlin.comparisons.minOf
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.sqrt

class IhpssAttitudeEstimator(
    private val kp: Double = 1.1,
    private val ki: Double = 0.03,
    private val accelSigmaMps2: Double = 1.8,
    private val zaruThresholdRad: Double = 0.08,
    private val nominalDtSec: Double = 0.02,
) {
    /**
     * Mutable filter memory for one device, created on that device's first sample and dropped by
     * reset or resetAll, which makes the next sample re-seed the attitude and bias.
     */
    private class DeviceFilterState {
        var qw: Double = 1.0
        var qx: Double = 0.0
        var qy: Double = 0.0
        var qz: Double = 0.0
        var bx: Double = 0.0
        var by: Double = 0.0
        var bz: Double = 0.0
        var prevGx: Double = 0.0
        var prevGy: Double = 0.0
        var prevGz: Double = 0.0
        var exInt: Double = 0.0
        var eyInt: Double = 0.0
        var ezInt: Double = 0.0
        var lastTimestampMs: Long? = null
        var initialized: Boolean = false
        /**
         * Windows of the last 10 raw gyro vectors and accel norms, used only by the zero-rate bias
         * check; updatePhysical trims both back to 10 after each append.
         */
        val recentGyro: ArrayDeque<DoubleArray> = ArrayDeque(10)
        val recentAccelNorm: ArrayDeque<Double> = ArrayDeque(10)
    }

    /**
     * Keyed by caller-supplied device ID; a new ID silently gets a fresh state, so a typo in the
     * ID starts a separate filter.
     */
    private val states = HashMap<String, DeviceFilterState>()

    @Synchronized
    fun reset(deviceId: String) {
        states.remove(deviceId)
    }

    @Synchronized
    fun resetAll() {
        states.clear()
    }

    @Synchronized
    fun updateRaw3A01(
        deviceId: String,
        accRaw: List<Int>,
        gyroRaw: List<Int>,
        timestampMs: Long? = null,
    ): AttitudeEstimate {
        // Elements past index 2 are ignored; shorter lists throw IllegalArgumentException before
        // any state is touched.
        require(accRaw.size >= 3 && gyroRaw.size >= 3) {
            "3A01 IMU requires 3 accel and 3 gyro axes"
        }
        // Example: an accel reading of 4096 counts becomes 9.80665 m/s², and a gyro reading of 100
        // counts becomes 7 dps, about 0.122 rad/s.
        return updatePhysical(
            deviceId = deviceId,
            axMps2 = accRaw[0].toDouble() * (G_MPS2 / IHPSS_ACCEL_COUNTS_PER_G),
            ayMps2 = accRaw[1].toDouble() * (G_MPS2 / IHPSS_ACCEL_COUNTS_PER_G),
            azMps2 = accRaw[2].toDouble() * (G_MPS2 / IHPSS_ACCEL_COUNTS_PER_G),
            gxRad = gyroRaw[0].toDouble() * (IHPSS_GYRO_DPS_PER_COUNT * DEG_TO_RAD),
            gyRad = gyroRaw[1].toDouble() * (IHPSS_GYRO_DPS_PER_COUNT * DEG_TO_RAD),
            gzRad = gyroRaw[2].toDouble() * (IHPSS_GYRO_DPS_PER_COUNT * DEG_TO_RAD),
            timestampMs = timestampMs,
        )
    }

    @Synchronized
    fun updateJoycon2(
        deviceId: String,
        accRaw: List<Int>,
        gyroRaw: List<Int>,
        timestampMs: Long? = null,
    ): AttitudeEstimate {
        require(accRaw.size >= 3 && gyroRaw.size >= 3) {
            "Joy-Con 2 IMU requires 3 accel and 3 gyro axes"
        }
        // Same path as updateRaw3A01, only with the Joy-Con 2 gyro scale; for example, 1000 gyro
        // counts become about 61.04 dps.
        return updatePhysical(
            deviceId = deviceId,
            axMps2 = accRaw[0].toDouble() * (G_MPS2 / JOYCON2_ACCEL_COUNTS_PER_G),
            ayMps2 = accRaw[1].toDouble() * (G_MPS2 / JOYCON2_ACCEL_COUNTS_PER_G),
            azMps2 = accRaw[2].toDouble() * (G_MPS2 / JOYCON2_ACCEL_COUNTS_PER_G),
            gxRad = gyroRaw[0].toDouble() * (JOYCON2_GYRO_DPS_PER_COUNT * DEG_TO_RAD),
            gyRad = gyroRaw[1].toDouble() * (JOYCON2_GYRO_DPS_PER_COUNT * DEG_TO_RAD),
            gzRad = gyroRaw[2].toDouble() * (JOYCON2_GYRO_DPS_PER_COUNT * DEG_TO_RAD),
            timestampMs = timestampMs,
        )
    }

    @Synchronized
    fun updateAdtxBatch(
        deviceId: String,
        accXmg: List<Double>,
        accYmg: List<Double>,
        accZmg: List<Double>,
        gyroXdps: List<Double>,
        gyroYdps: List<Double>,
        gyroZdps: List<Double>,
        packetMonoMs: Long? = null,
    ): AttitudeEstimate {
        // Uses the shortest of the six lists, so extra samples in longer lists are dropped.
        val n = minOf(accXmg.size, accYmg.size, accZmg.size, gyroXdps.size, gyroYdps.size, gyroZdps.size)
        require(n > 0) { "ADTX IMU batch must contain at least one sample" }

        // Samples in a batch are spaced 2 ms apart, the last one at the packet time.
        val sampleDtMs = 2L
        var last: AttitudeEstimate? = null
        for (i in 0 until n) {
            // Example: with n = 3 and packetMonoMs = 1000, the samples get 996, 998 and 1000; with
            // no packet time every sample uses the nominal step.
            val sampleTs = packetMonoMs?.let { it - (n - 1 - i) * sampleDtMs }
            // Accel in mg -> m/s², gyro in dps -> rad/s.
            last = updatePhysical(
                deviceId = deviceId,
                axMps2 = accXmg[i] * 0.00980665,
                ayMps2 = accYmg[i] * 0.00980665,
                azMps2 = accZmg[i] * 0.00980665,
                gxRad = gyroXdps[i] * DEG_TO_RAD,
                gyRad = gyroYdps[i] * DEG_TO_RAD,
                gzRad = gyroZdps[i] * DEG_TO_RAD,
                timestampMs = sampleTs,
            )
        }
        // Non-null because the loop runs at least once when n > 0; only the estimate after the
        // final sample is returned, though every sample updates the state.
        return last!!
    }

    @Synchronized
    fun updatePhysical(
        deviceId: String,
        axMps2: Double,
        ayMps2: Double,
        azMps2: Double,
        gxRad: Double,
        gyRad: Double,
        gzRad: Double,
        timestampMs: Long? = null,
    ): AttitudeEstimate {
        val state = states.getOrPut(deviceId) { DeviceFilterState() }
        val accelNorm = sqrt(axMps2 * axMps2 + ayMps2 * ayMps2 + azMps2 * azMps2)

        // The first sample, and any sample without a timestamp, integrates over nominalDtSec.
        var dtSec = nominalDtSec
        if (timestampMs != null) {
            val last = state.lastTimestampMs
            if (last != null) {
                val dt = (timestampMs - last) * 1e-3
                // Gaps outside 0.1 to 200 ms fall back to the nominal step. Example: 1000 → 1020
                // ms gives 0.02 s, but 1000 → 1300 ms uses nominalDtSec.
                if (dt in 1e-4..0.2) {
                    dtSec = dt
                }
            }
            // Stored even when the gap was rejected, so the next interval is measured from this
            // sample.
            state.lastTimestampMs = timestampMs
        }

        if (!state.initialized) {
            // Seed the attitude from the gravity direction.
            if (accelNorm > 1e-6) {
                val nx = axMps2 / accelNorm
                val ny = ayMps2 / accelNorm
                val nz = azMps2 / accelNorm

                // Gravity pointing along -z cannot use the formula below (s would be near zero),
                // so a 180° turn about x is used; its predicted gravity is (0, 0, -1).
                if (nz < -0.999999) {
                    state.qw = 0.0
                    state.qx = 1.0
                    state.qy = 0.0
                    state.qz = 0.0
                } else {
                    // Rotation taking +z to the measured direction n. Example: n = (0, 0, 1) gives
                    // s = 2 and the identity quaternion.
                    val s = sqrt(2.0 * (1.0 + nz))
                    state.qw = 0.5 * s
                    state.qx = ny / s
                    state.qy = -nx / s
                    state.qz = 0.0
                    normalizeQuaternion(state)
                }
            }

            val gyroMag = hypot(gxRad, hypot(gyRad, gzRad))
            // Takes the first reading as the bias only when the device looks still: gyro magnitude
            // under 0.22 rad/s and accel norm within 0.45 m/s² of 1 g.
            if (gyroMag < 0.22 && abs(accelNorm - G_MPS2) < 0.45) {
                state.bx = gxRad
                state.by = gyRad
                state.bz = gzRad
            }

            // Makes the first midpoint below equal the current reading rather than an average with
            // zero.
            state.prevGx = gxRad
            state.prevGy = gyRad
            state.prevGz = gzRad
            state.initialized = true
        }

        // Trapezoidal rate: the average of this and the previous reading feeds the integration
        // step.
        val gxMid = 0.5 * (gxRad + state.prevGx)
        val gyMid = 0.5 * (gyRad + state.prevGy)
        val gzMid = 0.5 * (gzRad + state.prevGz)
        state.prevGx = gxRad
        state.prevGy = gyRad
        state.prevGz = gzRad

        state.recentGyro.addLast(doubleArrayOf(gxRad, gyRad, gzRad))
        state.recentAccelNorm.addLast(accelNorm)
        while (state.recentGyro.size > 10) state.recentGyro.removeFirst()
        while (state.recentAccelNorm.size > 10) state.recentAccelNorm.removeFirst()

        var omegaX = gxMid - state.bx
        var omegaY = gyMid - state.by
        var omegaZ = gzMid - state.bz
        val omegaNorm = sqrt(omegaX * omegaX + omegaY * omegaY + omegaZ * omegaZ)
        val accelDev = abs(accelNorm - G_MPS2)

        // Zero-angular-rate update: slowly track the gyro bias while the device is still.
        if (state.recentGyro.size >= 5) {
            // Needs at least 5 samples in the window; the mean and spread use raw readings, not
            // bias-corrected ones.
            val n = state.recentGyro.size.toDouble()
            var meanGx = 0.0
            var meanGy = 0.0
            var meanGz = 0.0
            state.recentGyro.forEach {
                meanGx += it[0]
                meanGy += it[1]
                meanGz += it[2]
            }
            meanGx /= n
            meanGy /= n
            meanGz /= n

            var varSumX = 0.0
            var varSumY = 0.0
            var varSumZ = 0.0
            state.recentGyro.forEach {
                varSumX += (it[0] - meanGx) * (it[0] - meanGx)
                varSumY += (it[1] - meanGy) * (it[1] - meanGy)
                varSumZ += (it[2] - meanGz) * (it[2] - meanGz)
            }
            // Combined RMS spread over all three axes, not a per-axis check.
            val std = sqrt((varSumX + varSumY + varSumZ) / n)
            val meanNorm = sqrt(meanGx * meanGx + meanGy * meanGy + meanGz * meanGz)
            val avgAccelDev = abs(state.recentAccelNorm.average() - G_MPS2)

            // Each qualifying still sample moves the bias 4% of the way toward the window mean.
            if (meanNorm < zaruThresholdRad && std < 0.04 && avgAccelDev < 0.45) {
                state.bx = state.bx * 0.96 + meanGx * 0.04
                state.by = state.by * 0.96 + meanGy * 0.04
                state.bz = state.bz * 0.96 + meanGz * 0.04
                // Recomputed so this step already uses the updated bias; omegaNorm above still
                // reflects the old bias.
                omegaX = gxMid - state.bx
                omegaY = gyMid - state.by
                omegaZ = gzMid - state.bz
            }
        }

        val qw = state.qw
        val qx = state.qx
        val qy = state.qy
        val qz = state.qz

        // Gravity direction predicted by the current attitude.
        val vx = 2.0 * (qx * qz - qw * qy)
        // Predicted gravity is the third row of the rotation matrix; it must match the seeding
        // convention above, where the identity quaternion means gravity along +z.
        val vy = 2.0 * (qw * qx + qy * qz)
        val vz = qw * qw - qx * qx - qy * qy + qz * qz

        var accelWeight = 0.0
        var gainScale = 1.0
        if (accelNorm > 1e-3) {
            val axUnit = axMps2 / accelNorm
            val ayUnit = ayMps2 / accelNorm
            val azUnit = azMps2 / accelNorm

            // Trust the accelerometer less the further its norm is from 1 g.
            val z = accelDev / accelSigmaMps2
            // Example with accelSigmaMps2 = 1.8: a 0.9 m/s² deviation gives z = 0.5 and a weight
            // of 0.8; a 1.8 m/s² deviation gives 0.5.
            accelWeight = 1.0 / (1.0 + z * z)
            val gain = kp

            // Cross product of measured and predicted gravity, pointing along the rotation axis
            // that brings the estimate toward the measurement.
            val ex = (ayUnit * vz - azUnit * vy) * accelWeight
            val ey = (azUnit * vx - axUnit * vz) * accelWeight
            val ez = (axUnit * vy - ayUnit * vx) * accelWeight
            // Faster convergence when both accel and rate show the device near rest.
            if (accelDev < 0.25 && omegaNorm < 0.1) {
                gainScale = 1.8
            }

            // The integral grows only when weight > 0.5, which means deviation under
            // accelSigmaMps2; each component is clamped to ±0.2 to limit windup.
            if (ki > 0 && accelWeight > 0.5) {
                state.exInt = (state.exInt + ex * dtSec).coerceIn(-0.2, 0.2)
                state.eyInt = (state.eyInt + ey * dtSec).coerceIn(-0.2, 0.2)
                state.ezInt = (state.ezInt + ez * dtSec).coerceIn(-0.2, 0.2)
            }
            omegaX += gain * gainScale * ex + ki * state.exInt
            omegaY += gain * gainScale * ey + ki * state.eyInt
            omegaZ += gain * gainScale * ez + ki * state.ezInt
        }

        val correctedOmegaNorm = sqrt(omegaX * omegaX + omegaY * omegaY + omegaZ * omegaZ)
        // Rotation angle for this step. Example: 1 rad/s over 0.02 s gives 0.02 rad.
        val theta = correctedOmegaNorm * dtSec

        var dqw: Double
        var dqx: Double
        var dqy: Double
        var dqz: Double
        // Below 1e-9 rad, sin(half)/correctedOmegaNorm would divide by almost zero, so a first-order step is
        // used and the renormalisation below fixes its length.
        if (theta > 1e-9) {
            val half = 0.5 * theta
            // Axis-angle to quaternion: the axis is omega/|omega|, and that division is folded
            // into s.
            val s = sin(half) / correctedOmegaNorm
            dqw = cos(half)
            dqx = omegaX * s
            dqy = omegaY * s
            dqz = omegaZ * s
        } else {
            dqw = 1.0
            dqx = 0.5 * dtSec * omegaX
            dqy = 0.5 * dtSec * omegaY
            dqz = 0.5 * dtSec * omegaZ
        }

        // Right-multiplies by the increment, so rates are applied in the body frame.
        state.qw = qw * dqw - qx * dqx - qy * dqy - qz * dqz
        state.qx = qw * dqx + qx * dqw + qy * dqz - qz * dqy
        state.qy = qw * dqy - qx * dqz + qy * dqw + qz * dqx
        state.qz = qw * dqz + qx * dqy - qy * dqx + qz * dqw
        normalizeQuaternion(state)

        val w = state.qw
        val x = state.qx
        val y = state.qy
        val z = state.qz
        // Gravity recomputed from the updated attitude; this is the vector reported and used for
        // the angles.
        val gravX = 2.0 * (x * z - w * y)
        val gravY = 2.0 * (y * z + w * x)
        val gravZ = w * w - x * x - y * y + z * z

        val angles = computeAccelTiltDegrees(gravX, gravY, gravZ)
        // Quaternion is listed x, y, z, w, the order relativeJointAngleDegrees expects.
        return AttitudeEstimate(
            angles.pitch,
            angles.roll,
            listOf(x, y, z, w),
            listOf(gravX, gravY, gravZ),
            listOf(state.bx, state.by, state.bz),
            accelWeight,
        )
    }

    /**
     * Keeps the quaternion at unit length after each step; if the norm collapses, it resets to
     * identity rather than dividing by near zero.
     */
    private fun normalizeQuaternion(state: DeviceFilterState) {
        val n = sqrt(
            state.qw * state.qw +
                state.qx * state.qx +
                state.qy * state.qy +
                state.qz * state.qz
        )
        if (n > 1e-12) {
            state.qw /= n
            state.qx /= n
            state.qy /= n
            state.qz /= n
        } else {
            state.qw = 1.0
            state.qx = 0.0
            state.qy = 0.0
            state.qz = 0.0
        }
    }

    companion object {
        const val G_MPS2 = 9.80665
        const val DEG_TO_RAD = 0.017453292519943295
        const val RAD_TO_DEG = 57.29577951308232

        // IHPSS raw count scaling: 4096 counts = 1 g, 0.07 dps per gyro count.
        const val IHPSS_ACCEL_COUNTS_PER_G = 4096.0
        const val IHPSS_GYRO_DPS_PER_COUNT = 0.07

        // Joy-Con 2 raw count scaling: 4096 counts = 1 g, 0.06103515625 dps per gyro count.
        const val JOYCON2_ACCEL_COUNTS_PER_G = 4096.0
        const val JOYCON2_GYRO_DPS_PER_COUNT = 0.06103515625

        // Axis mapping from the IHPSS sensor frame to the reference frame.
        val IHPSS_TO_REFERENCE_SO3 = arrayOf(
            doubleArrayOf(-1.0, 0.0, 0.0),
            doubleArrayOf(0.0, -1.0, 0.0),
            doubleArrayOf(0.0, 0.0, 1.0),
        )

        /**
         * Tilt angles in degrees from any gravity-like vector; a near-zero vector yields (0, 0).
         */
        fun computeAccelTiltDegrees(ax: Double, ay: Double, az: Double): OrientationAngles {
            if (hypot(ax, hypot(ay, az)) < 1e-9) {
                return OrientationAngles(0.0, 0.0)
            }
            // The angle about x spans ±180°, while the angle about y has a non-negative
            // denominator and so stays within ±90°.
            val tiltAroundX = (atan2(ay, az) * RAD_TO_DEG).coerceIn(-180.0, 180.0)
            val tiltAroundY = (atan2(-ax, hypot(ay, az)) * RAD_TO_DEG).coerceIn(-90.0, 90.0)
            return OrientationAngles(tiltAroundX, tiltAroundY)
        }

        /**
         * Angle in degrees of the rotation from the upper to the lower sensor, optionally relative
         * to a baseline relative quaternion; the result lies between 0 and 180.
         */
        fun relativeJointAngleDegrees(
            upperQuatXyzw: List<Double>,
            lowerQuatXyzw: List<Double>,
            baselineRelQuatXyzw: List<Double>? = null,
        ): Double {
            require(upperQuatXyzw.size == 4 && lowerQuatXyzw.size == 4) {
                "Quaternions must have 4 elements [x, y, z, w]"
            }
            // conj(upper)·lower is the lower orientation expressed in the upper frame, valid when
            // both inputs are unit quaternions.
            val rel = multiplyXyzw(conjugateXyzw(upperQuatXyzw), lowerQuatXyzw)
            // Optionally express the relative rotation against a calibrated baseline pose.
            val q = if (baselineRelQuatXyzw != null && baselineRelQuatXyzw.size == 4) {
                // A baseline of any size other than 4 is ignored and the raw relative rotation is
                // used.
                multiplyXyzw(conjugateXyzw(baselineRelQuatXyzw), rel)
            } else {
                rel
            }
            // abs(w) picks the shorter of the two equivalent rotations. Example: w = 0.7071 gives
            // 2·45° = 90°.
            return acos(abs(q[3]).coerceIn(0.0, 1.0)) * 2.0 * RAD_TO_DEG
        }

        fun conjugateXyzw(q: List<Double>): List<Double> {
            return listOf(-q[0], -q[1], -q[2], q[3])
        }

        /**
         * Hamilton product in x, y, z, w order, normalized to unit length before returning.
         */
        fun multiplyXyzw(a: List<Double>, b: List<Double>): List<Double> {
            val ax = a[0]
            val ay = a[1]
            val az = a[2]
            val aw = a[3]
            val bx = b[0]
            val by = b[1]
            val bz = b[2]
            val bw = b[3]
            val x = aw * bx + ax * bw + ay * bz - az * by
            val y = aw * by - ax * bz + ay * bw + az * bx
            val z = aw * bz + ax * by - ay * bx + az * bw
            val w = aw * bw - ax * bx - ay * by - az * bz
            val n = sqrt(x * x + y * y + z * z + w * w)
            if (n > 1e-12) {
                return listOf(x / n, y / n, z / n, w / n)
            }
            // A zero-length product maps to the identity.
            return listOf(0.0, 0.0, 0.0, 1.0)
        }
    }
}
