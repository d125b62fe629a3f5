/*
 * Holds one device's connection state and packet statistics in a data class with read-only
 * properties, so instances compare by value; nullable fields default to null, and counters default
 * to zero.
 */
package com.zennono.biosignal.ble

data class BleDeviceSnapshot(
    val deviceId: String,
    val name: String,
    val state: BleConnectionState,
    val protocol: BleProtocol? = null,
    val packetsReceived: Long = 0,
    val lastPacketAtMs: Long? = null,
    val packetRateHz: Double = 0.0,
    val reconnectCount: Int = 0,
    val error: String? = null,
    val rssi: Int? = null,
    val lastPacketGapMs: Long? = null,
    val subscribedCharacteristics: List<String> = emptyList(),
    val characteristicPacketCounts: Map<String, Long> = emptyMap(),
)
