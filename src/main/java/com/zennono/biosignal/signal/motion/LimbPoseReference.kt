/*
 * Calibrates a sensor orientation into a limb orientation by placing it between a world-side
 * heading correction and reference on the left and a limb-to-sensor offset on the right. Instances
 * are immutable: wornFlat or traditional builds one from a captured pose, and the two adjusting
 * methods return new instances that callers must keep.
 */
package com.zennono.biosignal.signal.motion

import kotlin.math.PI
import kotlin.math.acos
import kotlin.math.atan2
import kotlin.math.sqrt
import kotlin.ranges.coerceIn

class LimbPoseReference private constructor(
    private val worldReference: Quat,
    private val limbToSensor: Quat,
    private val headingCorrection: Quat = Quat.IDENTITY,
) {
    /** Converts a raw device-to-world orientation into calibrated limb orientation. */
    fun limbToWorld(sensorToWorld: Quat): Quat =
        (headingCorrection * worldReference * checked(sensorToWorld) * limbToSensor).normalized()

    /** Converts a raw IMU world-frame vector into the postured world frame. */
    fun worldVectorToCalibrated(value: Vec3): Vec3 =
        (headingCorrection * worldReference).rotate(value)

    val worldHeadingCorrectionDegrees: Double
        get() = (headingCorrection * worldReference).worldTwistDegrees()

    /**
     * Pins the current limb forward axis forward. Requires a clear swing of 15 to 100 degrees
     * that is mostly horizontal bend rather than twist.
     */
    fun alignForwardFromUpSwing(sensorToWorld: Quat): LimbPoseReference {
        val limbPose = limbToWorld(sensorToWorld)
        // q and -q are the same rotation, so flipping to w >= 0 keeps 2*acos(w) within 0..180; for
        // example, w = 0.9 gives about 51.7 degrees.
        val safe = if (limbPose.w < 0.0) Quat(-limbPose.x, -limbPose.y, -limbPose.z, -limbPose.w) else limbPose
        val swingDegrees = 2.0 * acos(safe.w.coerceIn(-1.0, 1.0)) * 180.0 / PI
        val horizontalBend = sqrt(safe.x * safe.x + safe.y * safe.y)
        val totalBend = sqrt(safe.x * safe.x + safe.y * safe.y + safe.z * safe.z)
        // The x and y components must carry at least 80% of the axis length; for example, x = 0.3
        // and z = 0.2 give 0.30 against 0.288, which passes.
        require(swingDegrees in 15.0..100.0 && horizontalBend >= totalBend * 0.8) {
            "Make one clear UP swing to align forward"
        }
        val correction = Quat.yaw(-atan2(safe.y, safe.x) * 180.0 / PI)
        // The same yaw is removed on the limb side and applied on the heading side.
        return LimbPoseReference(worldReference, limbToSensor * correction.conjugate(), correction * headingCorrection)
    }

    /**
     * Adjusts the heading correction so that the current pose reads as [headingDegrees].
     */
    fun recenterHeading(sensorToWorld: Quat, headingDegrees: Double = 0.0): LimbPoseReference {
        require(headingDegrees.isFinite())
        val current = limbToWorld(sensorToWorld)
        // When z and w are both near zero, the twist angle has no defined value.
        require(current.z * current.z + current.w * current.w > 1.0e-8) {
            "Heading is undefined at the inverted twist singularity"
        }
        // Prepends the yaw that moves the current twist to headingDegrees onto the existing
        // correction.
        val correction = Quat.yaw(headingDegrees - current.worldTwistDegrees()) * headingCorrection
        return LimbPoseReference(worldReference, limbToSensor, correction)
    }

    companion object {
        fun traditional(sensorToWorldAtCapture: Quat): LimbPoseReference =
            wornFlat(sensorToWorldAtCapture)

        fun wornFlat(sensorToWorldAtCapture: Quat, headingDegrees: Double = 0.0): LimbPoseReference {
            require(headingDegrees.isFinite())
            val capture = checked(sensorToWorldAtCapture)
            val worldReference = Quat.yaw(headingDegrees - capture.worldTwistDegrees())
            // With this offset, limbToWorld of the capture pose equals Quat.yaw(headingDegrees),
            // because the capture and world reference cancel against their conjugates.
            return LimbPoseReference(worldReference, capture.conjugate() * worldReference.conjugate() * Quat.yaw(headingDegrees))
        }

        private fun checked(q: Quat): Quat {
            // Rejects non-finite or near-zero-norm quaternions before normalizing, so later
            // products work on unit rotations.
            require(q.finite() && q.norm2() > 1.0e-12) {
                "A valid sensor pose is required"
            }
            return q.normalized()
        }
    }
}
