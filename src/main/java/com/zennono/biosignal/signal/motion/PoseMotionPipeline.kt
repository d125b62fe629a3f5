/*
 * Each IMU sample goes through one of two paths: raw sensor data runs through the attitude
 * estimator, or a pose is supplied from outside. Either way the pipeline feeds the short-motion
 * estimator, the rotation-stroke estimator and the pose-stillness tracker, then packs their
 * outputs into one TrackedMotionSample. Every public method is synchronized on the pipeline, so
 * the last pose, the heading flag and the sub-estimators change under a single lock. Gyro rates
 * sent to stroke detection are first turned by the negative interaction heading, so strokes are
 * measured relative to that heading. Setting or recentering the heading resets the stroke
 * estimator.
 */
package com.zennono.biosignal.signal.motion

class PoseMotionPipeline(
    private val attitude: SixAxisAttitudeEstimator = SixAxisAttitudeEstimator(),
    private val gestures: ShortMotionEstimator = ShortMotionEstimator(),
    private val rotationStrokes: RotationStrokeEstimator = RotationStrokeEstimator()) {
    private var interactionHeadingCalibrated = false
    private val poseStability = PoseStability()
    /**
     * Latest body-to-world pose from either update path, read by recenterHeadingToCurrentPose; it
     * starts as identity and returns to it on reset, which gives a heading of 0.
     */
    private var lastQuaternion = Quat.IDENTITY
    @Synchronized fun pendingRotationStroke(timestampNs: Long): RotationStroke? {
        return rotationStrokes.pendingStroke(timestampNs)
    }

    @Synchronized fun stationaryCalibration(): MotionRestCalibration? {
        return gestures.stationaryCalibration()
    }

    @Synchronized fun restoreStationaryCalibration(calibration: MotionRestCalibration) {
        gestures.restoreStationaryCalibration(calibration)
    }

    @Synchronized fun reset() {
        attitude.reset()
        poseStability.reset()
        gestures.reset()
        rotationStrokes.reset()
        lastQuaternion = Quat.IDENTITY
        interactionHeadingCalibrated = false
    }

    @Synchronized fun setInteractionHeadingDegrees(deg: Double) {
        gestures.setInteractionHeadingDegrees(deg)
        rotationStrokes.reset()
        interactionHeadingCalibrated = true
    }

    /**
     * The worn argument is not used; the result is the twist about world Z of the most recent
     * pose, in degrees.
     */
    @Synchronized fun recenterHeadingToCurrentPose(worn: Boolean=false): Double =
        recenterHeadingToPose(lastQuaternion)

    /**
     * The short-motion estimator is reset first and gets the new heading afterwards, in that
     * order. For example, a pose yawed 90 degrees about Z returns and stores 90.
     */
    @Synchronized fun recenterHeadingToPose(referencePose: Quat): Double {
        rotationStrokes.reset()
        val hdg = referencePose.normalized().worldTwistDegrees()
        gestures.reset()
        gestures.setInteractionHeadingDegrees(hdg)
        interactionHeadingCalibrated = true
        return hdg
    }

    @Synchronized fun updatePhysical(source: String, id: String, imu: PhysicalImu,
        enabled: Boolean = true): TrackedMotionSample {
        val s = attitude.update(imu)
        lastQuaternion = s.bodyToWorld
        val short = gestures.update(imu.timestampNs, s.linearAccelerationWorldMps2,
            s.gyroWorldRadPerSec, s.gap, enabled)
        val stability = poseStability.add(
            imu.timestampNs, s.bodyToWorld.xyzw(), s.gap, enabled)
        // Stroke input is switched off during a gap, and yaw(-heading) rotates world gyro rates so
        // that the calibrated heading lines up with yaw zero.
        return TrackedMotionSample(source, id, imu.timestampNs, s.bodyToWorld.xyzw(),
            s.linearAccelerationWorldMps2, s.gyroWorldRadPerSec, s.accelTrust, s.gap, enabled,
            short,
            rotationStrokes.update(
                imu.timestampNs, Quat.yaw(-gestures.getInteractionHeadingDegrees())
                .rotate(s.gyroWorldRadPerSec), enabled && !s.gap),
            interactionHeadingCalibrated,
            stillnessDurationMs = stability.durationMs, stillnessSampleCount = stability.sampleCount)
    }

    @Synchronized fun updateExternalPose(source: String, id: String, timestampNs: Long,
        bodyToWorldXyzw: DoubleArray, accelerationBodyMps2: Vec3, gyroBodyRadPerSec: Vec3,
        accelTrust: Double, gap: Boolean, enabled: Boolean = true,
        gyroBiasReady: Boolean = enabled): TrackedMotionSample {
        val q = Quat.fromXyzw(bodyToWorldXyzw)
        lastQuaternion = q
        // World-frame acceleration with standard gravity removed
        val linear = q.rotate(accelerationBodyMps2) - Vec3.UP * Vec3.GRAVITY
        val gyroWorld = q.rotate(gyroBodyRadPerSec)
        val short = gestures.update(timestampNs, linear, gyroWorld, gap, enabled)
        // Stillness is gated on gyroBiasReady rather than enabled, and that same flag fills the
        // result's enabled slot.
        val stability = poseStability.add(timestampNs, q.xyzw(), gap, gyroBiasReady)
        return TrackedMotionSample(source, id, timestampNs, q.xyzw(), linear,
            gyroWorld, accelTrust, gap, gyroBiasReady, short,
            rotationStrokes.update(timestampNs, Quat.yaw(-gestures.getInteractionHeadingDegrees())
                .rotate(gyroWorld), enabled && gyroBiasReady && !gap),
            interactionHeadingCalibrated,
            stillnessDurationMs = stability.durationMs, stillnessSampleCount = stability.sampleCount)
    }
}
