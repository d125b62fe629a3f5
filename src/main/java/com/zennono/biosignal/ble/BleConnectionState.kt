/*
 * Lists the connection phases and failure states that a BLE device can be reported in.
 */
package com.zennono.biosignal.ble

enum class BleConnectionState {
    DISCONNECTED,
    SCANNING,
    CONNECTING,
    DISCOVERING,
    SUBSCRIBING,
    READY,
    RECONNECTING,
    NOT_FOUND,
    FAILED,
    PERMISSION_REQUIRED,
    DEVICE_OFF,
}
