package com.zennono.biosignal.signal.motion

import com.zennono.biosignal.signal.IhpssGyroBiasState

/** Gyro bias plus motion rest calibration, bound to the acceleration profile it was captured under. */
data class IhpssDeviceGyroBias(
    val deviceId: String,
    val calibration: IhpssGyroBiasState,
    val motionRest: MotionRestCalibration? = null,
    /** Accelerometer/offset profile key; the motion rest calibration is not reused after retuning. */
    val accelerationProfileKey: String? = null,
)
