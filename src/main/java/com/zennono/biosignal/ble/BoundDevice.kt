package com.zennono.biosignal.ble

/**
 * A user-bound BLE sensor.
 * [customName] is the user's label, [advertisementName] the device's advertised name, and
 * [bodyLocation] an optional location note.
 */
data class BoundDevice(
    val deviceId: String,
    val advertisementName: String,
    val customName: String,
    val bodyLocation: String? = null,
    val protocol: String?,
    val pairGroup: String,
    val boundAtMs: Long,
    val lastConnectedAtMs: Long?,
    val autoReconnect: Boolean,
)
