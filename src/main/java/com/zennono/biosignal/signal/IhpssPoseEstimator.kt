/*
 * Fuses raw three-axis accelerometer and gyroscope counts into an orientation quaternion plus
 * pitch, roll and relative yaw. Each update maps counts through the calibration rotation into
 * reference axes, unwraps the 32-bit device clock and feeds rest detection, which learns the gyro
 * bias. It then integrates bias-corrected rate with an accelerometer tilt correction. All public
 * methods are synchronized because they share the quaternion, bias and rest windows. The first
 * update after construction or a reset seeds the pose from gravity, and gyroBiasState and
 * restoreGyroBias carry a learned bias across sessions.
 */
package com.zennono.biosignal.signal

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** Mahony-style quaternion IMU fusion with stationary gyro bias estimation. */
class IhpssPoseEstimator(
    private val model: IhpssPoseCalibration,
) {
    /**
     * Inverts restoreGyroBias: it removes the reference offset, converts dps back to counts, then
     * multiplies by rotationRow indexed [row][column]. That is the transpose of the [column][row]
     * use in mapRow, so the raw counts round-trip when rotationRow is orthonormal.
     */
    @Synchronized
    fun gyroBiasState(): IhpssGyroBiasState? {
        if (!gyroBiasReady) return null
        val relative = adaptiveGyroBiasDps
            .mapIndexed { index, value -> (value - model.gyroBiasReferenceDps[index]) / model.gyroDpsPerRawCount }
            .toDoubleArray()
        val raw = DoubleArray(3) { row ->
            (0..2).sumOf { column -> relative[column] * model.rotationRow[row][column] }
        }
        return IhpssGyroBiasState(raw, gyroBiasSamples)
    }

    @Synchronized
    fun restoreGyroBias(state: IhpssGyroBiasState) {
        // A restored state must claim at least one full rest window of samples and carry three
        // finite axis values.
        require(
            state.sampleCount >= STATIONARY_WINDOW_SAMPLES &&
                state.rawCounts.size == 3 &&
                state.rawCounts.all(Double::isFinite)
        )
        // Rejects biases of 5 dps or more after scaling counts to dps; for example, a count
        // magnitude of 400 at 0.0125 dps per count is exactly 5 and fails.
        require(magnitude(state.rawCounts) * model.gyroDpsPerRawCount < 5.0) {
            "Invalid zero-rate calibration"
        }
        val relative = DoubleArray(3) { row ->
            state.rawCounts.indices.sumOf { column -> state.rawCounts[column] * model.rotationRow[column][row] }
        }
        for (axis in 0..2) {
            adaptiveGyroBiasDps[axis] =
                relative[axis] * model.gyroDpsPerRawCount + model.gyroBiasReferenceDps[axis]
        }
        gyroBiasReady = true
        gyroBiasSamples = state.sampleCount
        // Starts a fresh rest window so samples gathered before the restore are not averaged
        // against the new bias.
        clearStationaryWindow()
    }

    /**
     * Keeps the learned gyro bias and its readiness, so only orientation is re-seeded from gravity
     * on the next update.
     */
    @Synchronized
    fun resetPosePreservingBias() {
        q = doubleArrayOf(0.0, 0.0, 0.0, 1.0)
        lastUnwrappedDeviceTimeMs = null
        initialized = false
        clearStationaryWindow()
    }

    @Synchronized
    fun reset() {
        q = doubleArrayOf(0.0, 0.0, 0.0, 1.0)
        lastUnwrappedDeviceTimeMs = null
        initialized = false
        adaptiveGyroBiasDps.fill(0.0)
        stationaryGyroWindow.clear()
        stationaryAccelWindow.clear()
        gyroBiasReady = false
        gyroBiasSamples = 0
        gyroBiasWindowUnstable = false
    }

    @Synchronized
    fun update(
        deviceTimeUnsignedMs: Long,
        accelerationRawInt16: IntArray,
        angularVelocityRawInt16: IntArray,
    ): IhpssPoseFrame {
        require(accelerationRawInt16.size == 3 && angularVelocityRawInt16.size == 3)
        val rotatedAccelCounts = mapRow(accelerationRawInt16)
        val acc = DoubleArray(3) { index ->
            rotatedAccelCounts[index] * rawAccelToMps2 + model.accelerationOffsetReferenceMps2[index]
        }
        val rotatedGyroCounts = mapRow(angularVelocityRawInt16)
        val measuredGyroDps = DoubleArray(3) { index ->
            rotatedGyroCounts[index] * model.gyroDpsPerRawCount + model.gyroBiasReferenceDps[index]
        }
        // Uses the bias from before this sample; it is recomputed after updateStationaryBias may
        // adjust it.
        val gyroDps = DoubleArray(3) { index -> measuredGyroDps[index] - adaptiveGyroBiasDps[index] }

        // Device timestamps are 32-bit and may wrap around.
        val unwrapped = deviceTimeUnsignedMs and 0xffff_ffffL
        if (!initialized) {
            q = initialRotationFromAcceleration(acc)
            initialized = true
            lastUnwrappedDeviceTimeMs = unwrapped
            updateStationaryBias(acc, measuredGyroDps, 0.02)
            return frame(acc, gyroDps, 1.0, false)
        }

        val previous = lastUnwrappedDeviceTimeMs!!
        lastUnwrappedDeviceTimeMs = unwrapped
        // Masked subtraction survives wraparound: previous 0xFFFFFFF0 and current 0x10 give 0x20,
        // which is 32 ms before clock scaling.
        val deltaDevice = (unwrapped - previous) and 0xffff_ffffL
        val dt = deltaDevice * model.deviceClockScale / 1000.0
        // A repeated timestamp (dt 0) or a gap over 150 ms leaves q unchanged, resets rest
        // detection and reports the frame as a skipped gap.
        if (dt <= 0.00 || dt > 0.15) {
            clearStationaryWindow()
            return frame(acc, gyroDps, 0.0, true)
        }

        val stationary = updateStationaryBias(acc, measuredGyroDps, dt)
        for (index in 0..2) gyroDps[index] = measuredGyroDps[index] - adaptiveGyroBiasDps[index]
        val accNorm = magnitude(acc)
        val deltaG = abs(accNorm - g) / g
        // Gaussian weight on relative gravity error: with rejection 0.1, a 10% error gives
        // exp(-0.5) ≈ 0.61, and beyond 25% the trust is zero.
        val accTrust = if (accNorm <= 1e-9 || deltaG > model.accelerationRejectionG * 2.5) {
            0.0
        } else {
            exp(-0.5 * (deltaG / model.accelerationRejectionG).pow(2))
        }

        val upBody = upInBody(q)
        val correction = if (accTrust > 0.0) {
            val accelerationUnit = DoubleArray(3) { index -> acc[index] / accNorm }
            // The cross product of measured and predicted up is an axis whose length is the sine
            // of the tilt error, so adding it to the rate turns the estimate toward gravity.
            cross(accelerationUnit, upBody)
        } else DoubleArray(3)

        val correctedOmega = DoubleArray(3) { axis ->
            (if (stationary) 0.0 else gyroDps[axis] * dpsToRad) +
                model.kp * accTrust * correction[axis]
        }
        val omegaNorm = magnitude(correctedOmega)
        val halfAngle = omegaNorm * dt / 2.0
        // Scaling by sin(θ/2)/|ω| makes the vector part the unit axis times sin(θ/2); below 1e-10
        // it falls back to dt/2, the small-angle limit.
        val scalar = if (omegaNorm > 1e-10) sin(halfAngle) / omegaNorm else dt / 2.0
        val delta = doubleArrayOf(
            correctedOmega[0] * scalar,
            correctedOmega[1] * scalar,
            correctedOmega[2] * scalar,
            if (omegaNorm > 1e-10) cos(halfAngle) else 1.0,
        )
        // Right-multiplying applies the increment in the body frame; renormalizing stops rounding
        // from growing the quaternion's length.
        q = normalizeQuat(multiply(q, delta))
        return frame(acc, gyroDps, accTrust, false)
    }

    private val g = 9.80665
    /**
     * Accelerometer scale assumes 4096 counts per g.
     */
    private val rawAccelToMps2 = 9.80665 / 4096.0
    private val dpsToRad = PI / 180.0
    private val adaptiveGyroBiasDps = DoubleArray(3)
    private val stationaryGyroWindow = mutableListOf<DoubleArray>()
    private val stationaryAccelWindow = mutableListOf<DoubleArray>()
    private var lastUnwrappedDeviceTimeMs: Long? = null
    private var initialized = false
    /**
     * Stored in x, y, z, w order; all-zero vector part with w = 1 is the identity pose.
     */
    private var q = doubleArrayOf(0.0, 0.0, 0.0, 1.0)
    private var gyroBiasReady = false
    private var gyroBiasSamples = 0
    private var gyroBiasWindowUnstable = false

    /**
     * Returns true only when a full, steady rest window yields an accepted bias and the current
     * bias-corrected rate is under 0.6 dps.
     */
    private fun updateStationaryBias(
        acc: DoubleArray,
        measuredGyroDps: DoubleArray,
        dt: Double,
    ): Boolean {
        val accNorm = magnitude(acc)
        val residualGyroDps = DoubleArray(3) { index -> measuredGyroDps[index] - adaptiveGyroBiasDps[index] }
        // Before a bias exists the rate gate is looser (5 dps), since the uncorrected rate still
        // contains the whole offset.
        val startGyroThreshold = if (gyroBiasReady) 1.5 else 5.0
        val gravityStationary = abs(accNorm - g) < 0.55 && magnitude(residualGyroDps) < startGyroThreshold
        if (!gravityStationary) {
            clearStationaryWindow()
            return false
        }

        stationaryGyroWindow.add(measuredGyroDps.copyOf())
        stationaryAccelWindow.add(acc.copyOf())
        // Keeps a sliding window of the latest 20 samples; estimation waits until it is full.
        if (stationaryGyroWindow.size > STATIONARY_WINDOW_SAMPLES) stationaryGyroWindow.removeAt(0)
        if (stationaryAccelWindow.size > STATIONARY_WINDOW_SAMPLES) stationaryAccelWindow.removeAt(0)
        if (stationaryGyroWindow.size < STATIONARY_WINDOW_SAMPLES) return false

        val candidate = DoubleArray(3) { axis ->
            stationaryGyroWindow.sumOf { it[axis] } / stationaryGyroWindow.size
        }
        val gyroVar = DoubleArray(3) { axis ->
            stationaryGyroWindow.sumOf { (it[axis] - candidate[axis]).pow(2) } / stationaryGyroWindow.size
        }
        val accMean = DoubleArray(3) { axis ->
            stationaryAccelWindow.sumOf { it[axis] } / stationaryAccelWindow.size
        }
        val accVar = DoubleArray(3) { axis ->
            stationaryAccelWindow.sumOf { (it[axis] - accMean[axis]).pow(2) } / stationaryAccelWindow.size
        }
        // Spread limits tighten once a bias is known, so later refinements need a steadier rest
        // than the first estimate.
        val gyroThreshold = if (gyroBiasReady) STATIONARY_GYRO_STD_DPS else 1.2
        val accThreshold = if (gyroBiasReady) STATIONARY_ACCEL_STD_MPS2 else 0.35
        val gyroStationary = gyroVar.all { sqrt(it) <= gyroThreshold }
        val accelStationary = accVar.all { sqrt(it) <= accThreshold }
        if (!gyroStationary || !accelStationary) {
            gyroBiasWindowUnstable = true
            return false
        }
        gyroBiasWindowUnstable = false

        if (gyroBiasReady) {
            val jump = DoubleArray(3) { candidate[it] - adaptiveGyroBiasDps[it] }
            // A window mean more than 0.25 dps from the current bias is treated as slow motion,
            // not bias drift, and ignored.
            if (magnitude(jump) > REST_MEAN_RATE_DPS) return false
        }

        if (!gyroBiasReady) {
            for (axis in 0..2) adaptiveGyroBiasDps[axis] = candidate[axis]
            gyroBiasReady = true
            gyroBiasSamples = STATIONARY_WINDOW_SAMPLES
        } else {
            // First-order smoothing with an 8 s time constant: at dt = 0.02 s, alpha ≈ 0.0025,
            // moving the bias 0.25% toward the window mean.
            val alpha = 1.0 - exp(-dt / GYRO_BIAS_ADAPT_TIME_SEC)
            for (axis in 0..2) {
                adaptiveGyroBiasDps[axis] += alpha * (candidate[axis] - adaptiveGyroBiasDps[axis])
            }
            gyroBiasSamples += 1
        }
        val postRate = DoubleArray(3) { axis -> measuredGyroDps[axis] - adaptiveGyroBiasDps[axis] }
        return magnitude(postRate) < REST_INSTANT_RATE_DPS
    }

    private fun clearStationaryWindow() {
        stationaryGyroWindow.clear()
        stationaryAccelWindow.clear()
        gyroBiasWindowUnstable = false
    }

    /**
     * Treats the raw sample as a row vector times rotationRow: out[row] = Σ
     * raw[c]·rotationRow[c][row].
     */
    private fun mapRow(raw: IntArray): DoubleArray = DoubleArray(3) { row ->
        raw.indices.sumOf { column -> raw[column] * model.rotationRow[column][row] }
    }

    private fun frame(
        acc: DoubleArray,
        gyro: DoubleArray,
        trust: Double,
        gap: Boolean,
    ): IhpssPoseFrame {
        val upBody = upInBody(q)
        // Pitch and roll come from the up vector alone; yaw is read from the quaternion, and
        // gravity correction cannot observe rotation about up, so yaw is only relative.
        val pitch = atan2(upBody[1], sqrt(upBody[0].pow(2) + upBody[2].pow(2))) * 180.0 / PI
        val roll = atan2(-upBody[0], upBody[2]) * 180.0 / PI
        val yaw = atan2(2.0 * (q[3] * q[2] + q[0] * q[1]), 1.0 - 2.0 * (q[1].pow(2) + q[2].pow(2))) * 180.0 / PI
        return IhpssPoseFrame(
            quaternionXyzw = q.copyOf(),
            pitchDegrees = pitch,
            rollDegrees = roll,
            yawRelativeDegrees = yaw,
            gravityBody = upBody,
            gyroReferenceDegPerSec = gyro,
            accelerationReferenceMps2 = acc,
            accelConfidence = trust,
            skippedLargeGap = gap,
            gyroBiasReady = gyroBiasReady,
            gyroBiasWarmupSamples = if (gyroBiasReady) STATIONARY_WINDOW_SAMPLES else stationaryGyroWindow.size,
            gyroBiasWindowUnstable = gyroBiasWindowUnstable,
        )
    }

    /**
     * Builds the shortest-arc rotation between the measured gravity direction and the z axis in
     * half-angle form (axis, 1 + cos); an acceleration pointing along -z is handled as a 180° turn
     * about x.
     */
    private fun initialRotationFromAcceleration(acc: DoubleArray): DoubleArray {
        val norm = magnitude(acc)
        if (norm <= 1e-9) return doubleArrayOf(0.0, 0.0, 0.0, 1.0)
        val x = acc[0] / norm
        val y = acc[1] / norm
        val z = acc[2] / norm
        if (1.0 + z < 1e-8) return doubleArrayOf(1.0, 0.0, 0.0, 0.0)
        return normalizeQuat(doubleArrayOf(y, -x, 0.0, 1.0 + z))
    }

    /**
     * World up expressed in body axes; the identity quaternion gives (0, 0, 1).
     */
    private fun upInBody(q: DoubleArray): DoubleArray = doubleArrayOf(
        2.0 * (q[0] * q[2] - q[3] * q[1]),
        2.0 * (q[2] * q[1] + q[3] * q[0]),
        1.0 - 2.0 * (q[0] * q[0] + q[1] * q[1]),
    )

    /**
     * Hamilton product for quaternions stored as x, y, z, w.
     */
    private fun multiply(a: DoubleArray, b: DoubleArray): DoubleArray = doubleArrayOf(
        a[3] * b[0] + a[0] * b[3] + a[1] * b[2] - a[2] * b[1],
        a[3] * b[1] + a[1] * b[3] + a[2] * b[0] - a[0] * b[2],
        a[3] * b[2] + a[2] * b[3] + a[0] * b[1] - a[1] * b[0],
        a[3] * b[3] - a[0] * b[0] - a[1] * b[1] - a[2] * b[2],
    )

    private fun normalizeQuat(q: DoubleArray): DoubleArray {
        val norm = magnitude(q)
        // A near-zero quaternion falls back to identity rather than dividing by zero.
        return if (norm > 1e-10) q.map { it / norm }.toDoubleArray() else doubleArrayOf(0.0, 0.0, 0.0, 1.0)
    }

    private fun magnitude(values: DoubleArray): Double = sqrt(values.sumOf { it * it })

    private fun cross(a: DoubleArray, b: DoubleArray): DoubleArray = doubleArrayOf(
        a[1] * b[2] - a[2] * b[1],
        a[2] * b[0] - a[0] * b[2],
        a[0] * b[1] - a[1] * b[0],
    )

    /**
     * Rate limits are in dps, acceleration spread in m/s², the window in samples and the
     * adaptation constant in seconds.
     */
    private companion object {
        const val STATIONARY_WINDOW_SAMPLES = 20
        const val REST_MEAN_RATE_DPS = 0.25
        const val REST_INSTANT_RATE_DPS = 0.6
        const val STATIONARY_GYRO_STD_DPS = 0.7
        const val STATIONARY_ACCEL_STD_MPS2 = 0.18
        const val GYRO_BIAS_ADAPT_TIME_SEC = 8.0
    }
}
