package com.zennono.biosignal.ble

/** Sensor facts that recordings carry in their header. */
object SensorInfo {
    /** Raw sample rate of the sensors, in Hz. */
    const val SAMPLE_RATE_HZ = 100
}
