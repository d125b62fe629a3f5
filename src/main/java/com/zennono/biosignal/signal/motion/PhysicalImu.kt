package com.zennono.biosignal.signal.motion

/** A sensor-frame IMU sample in SI units (m/s^2, rad/s). */
data class PhysicalImu(val timestampNs: Long, val accelerationMps2: Vec3,
    val gyroscopeRadPerSec: Vec3)
