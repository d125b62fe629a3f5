/*
 * Turns raw IHPSS 3A01 packets into tracked motion samples: it decodes each packet, drops repeats,
 * maps device time onto host monotonic time, integrates the pose and hands the result to the
 * downstream pipeline. The estimator, the clock synchronizer and the pipeline share one lifecycle.
 * Both reset and updateCalibration clear all three along with the repeat-detection state, but only
 * updateCalibration carries the learned gyro bias into the new estimator. A stored motion rest
 * calibration is applied only if the first packet after construction triggers a clock reset. Every
 * public method is synchronized on the instance, so packet handling never interleaves with
 * recentering or calibration changes.
 */
package com.zennono.biosignal.signal.motion

import com.zennono.biosignal.signal.IhpssPoseCalibration
import com.zennono.biosignal.signal.IhpssPoseEstimator

/**
 * Runtime owner of the IHPSS pose estimator, device clock and downstream motion pipeline.
 *
 * The gyro bias is carried across calibration changes; a stored motion rest calibration
 * is only restored when its acceleration profile key matches the active profile.
 */
class IhpssMotionSource(
    private val deviceId: String,
    calibration: IhpssPoseCalibration = IhpssPoseCalibration.LOCAL_DEFAULT_PROFILE,
    pipeline: PoseMotionPipeline = PoseMotionPipeline(),
    initialGyroBias: IhpssDeviceGyroBias? = null,
) {
    private val downstream = pipeline
    private var pose = IhpssPoseEstimator(calibration)
    private var clock = DeviceClockSynchronizer()
    private var awaitingFirstPacket = true
    /**
     * Set only in init, and only when the stored profile key matches; reset, updateCalibration and
     * the first clock reset all clear it.
     */
    private var startupMotionRest: MotionRestCalibration?
    private var activeCalibration = calibration
    // Last accepted device timestamp and payload, used to drop duplicate and restamped packets.
    private var lastAcceptedDeviceTimestamp: Long? = null
    private var lastAcceptedPayload: ByteArray? = null

    init {
        // A stored bias with a null profile key never matches, because accelerationKey always
        // returns a string; its motion rest is dropped, but its gyro bias is still restored below.
        startupMotionRest = initialGyroBias
            ?.takeIf { it.accelerationProfileKey == accelerationKey(calibration) }
            ?.motionRest
        if (initialGyroBias != null) {
            // A bias recorded for a different device makes the constructor throw
            // IllegalArgumentException.
            require(initialGyroBias.deviceId == deviceId) { "Gyro calibration belongs to another IHPSS" }
            pose.restoreGyroBias(initialGyroBias.calibration)
        }
    }

    /**
     * Returns null until the estimator reports a bias; the key of the active calibration is saved
     * alongside, so a later constructor can tell whether the motion rest still applies.
     */
    @Synchronized fun gyroBiasState(): IhpssDeviceGyroBias? =
        pose.gyroBiasState()?.let {
            IhpssDeviceGyroBias(deviceId, it, downstream.stationaryCalibration(), accelerationKey(activeCalibration))
        }

    @Synchronized fun pendingRotationStroke(timestampNs: Long): RotationStroke? =
        downstream.pendingRotationStroke(timestampNs)

    @Synchronized fun reset() {
        clock.reset()
        pose.reset()
        downstream.reset()
        awaitingFirstPacket = true
        startupMotionRest = null
        lastAcceptedDeviceTimestamp = null
        lastAcceptedPayload = null
    }

    @Synchronized fun updateCalibration(newCalibration: IhpssPoseCalibration) {
        // Read before the estimator is replaced, since a fresh estimator starts with no bias.
        val gyroBias = pose.gyroBiasState()
        activeCalibration = newCalibration
        pose = IhpssPoseEstimator(newCalibration)
        gyroBias?.let(pose::restoreGyroBias)
        clock = DeviceClockSynchronizer()
        downstream.reset()
        awaitingFirstPacket = true
        startupMotionRest = null
        lastAcceptedDeviceTimestamp = null
        lastAcceptedPayload = null
    }

    @Synchronized fun setInteractionHeadingDegrees(deg: Double) =
        downstream.setInteractionHeadingDegrees(deg)

    @Synchronized fun recenterHeadingToCurrentPose(worn: Boolean = false): Double =
        downstream.recenterHeadingToCurrentPose(worn)

    @Synchronized fun recenterHeadingToPose(referencePose: Quat): Double =
        downstream.recenterHeadingToPose(referencePose)

    @Synchronized fun on3A01(rawBytes: ByteArray, receivedMonoNs: Long): TrackedMotionSample? {
        val packet = Ihpss3A01RawDecoder.decode(rawBytes) ?: return null
        val lastTimestamp = lastAcceptedDeviceTimestamp
        // Any packet carrying exactly the last accepted timestamp is dropped, whatever its
        // payload.
        if (lastTimestamp == packet.deviceTimestampMsUint32) return null
        val payload = rawBytes.copyOfRange(4, rawBytes.size)
        val samePayload = payload.contentEquals(lastAcceptedPayload)
        // The difference is taken modulo 2^32: with last 1000, an identical payload at 1003 gives
        // 3 ≤ 5 and is dropped, while one at 1006 is accepted; a wrap from 4294967294 to 2 gives 4
        // and is also dropped.
        if (lastTimestamp != null && samePayload && (packet.deviceTimestampMsUint32 - lastTimestamp) and 0xFFFF_FFFFL <= RESTAMPED_REPEAT_MS) return null
        lastAcceptedDeviceTimestamp = packet.deviceTimestampMsUint32
        lastAcceptedPayload = payload

        // Map the device clock before integration; a clock reset restarts the pose
        // while keeping the gyro bias.
        val clockSample = clock.map(packet.deviceTimestampMsUint32, receivedMonoNs)
        // On a clock reset the pose restarts but keeps its bias, and the pipeline drops its state.
        if (clockSample.reset) {
            pose.resetPosePreservingBias()
            downstream.reset()
            // The stored motion rest calibration is only restored for the first epoch after startup.
            if (awaitingFirstPacket) startupMotionRest?.let(downstream::restoreStationaryCalibration)
            startupMotionRest = null
        }
        // Cleared on every accepted packet, so the startup motion rest can never be applied to a
        // later epoch.
        awaitingFirstPacket = false
        val poseSample = pose.update(
            deviceTimeUnsignedMs = packet.deviceTimestampMsUint32,
            accelerationRawInt16 = packet.accelRaw,
            angularVelocityRawInt16 = packet.gyroRaw,
        )
        // Gyro rates are converted from deg/s to rad/s, and the pipeline stays disabled until the
        // estimator reports a ready bias.
        val tracked = downstream.updateExternalPose(
            source = "IHPSS_3A01",
            id = deviceId,
            timestampNs = clockSample.monotonicNs,
            bodyToWorldXyzw = poseSample.quaternionXyzw,
            accelerationBodyMps2 = poseSample.accelerationReferenceMps2.triple(),
            gyroBodyRadPerSec = poseSample.gyroReferenceDegPerSec.triple() * (kotlin.math.PI / 180.0),
            accelTrust = poseSample.accelConfidence,
            gap = poseSample.skippedLargeGap,
            enabled = poseSample.gyroBiasReady,
            gyroBiasReady = poseSample.gyroBiasReady,
        )
        // orientationHadGap is also set on a clock reset; sourcePacketId joins the device, epoch
        // and unwrapped time, so it stays distinct across wraps and epochs.
        return tracked.copy(
            orientationHadGap = poseSample.skippedLargeGap || clockSample.reset,
            gyroBiasWarmupSamples = poseSample.gyroBiasWarmupSamples,
            gyroBiasWindowUnstable = poseSample.gyroBiasWindowUnstable,
            sourcePacketId = "$deviceId:${clockSample.epochId}:${clockSample.deviceTimeUnwrappedMs}",
            poseAlgorithm = "ihpss-pose-v1",
            pitchDegrees = poseSample.pitchDegrees,
            rollDegrees = poseSample.rollDegrees,
            accelConfidence = poseSample.accelConfidence,
            deviceTimeRaw = clockSample.deviceTimeRaw,
            deviceTimeUnwrappedMs = clockSample.deviceTimeUnwrappedMs,
            receivedMonoNs = receivedMonoNs,
            timeEpochId = clockSample.epochId,
            timeAlignmentOffsetNs = clockSample.offsetNs,
            timeAlignmentScale = clockSample.scale,
            timeAlignmentErrorNs = clockSample.alignmentErrorNs,
            bleLatencyP95Ns = clockSample.bleLatencyP95Ns,
            timeAlignmentStatus = clockSample.status,
        )
    }

    /**
     * Every rotation entry and every offset goes into the key, so changing any one of them
     * produces a different key.
     */
    private fun accelerationKey(calibration: IhpssPoseCalibration): String =
        calibration.rotationRow.flatMap { it.toList() }.joinToString(",") + ":" +
            calibration.accelerationOffsetReferenceMps2.joinToString(",")

    private companion object {
        /** Window in which an identical payload under a slightly later timestamp counts as a repeat. */
        const val RESTAMPED_REPEAT_MS = 5L
    }
}
