/*
 * These are const val strings, so their values are inlined into each caller at compile time.
 */
package com.zennono.biosignal.ble

/**
 * BLE lifecycle action names.
 */
object AppBleLifecycle {
    const val ACTION_FOREGROUND = "com.zennono.nativeapp.BLE_FOREGROUND"
    const val ACTION_BACKGROUND = "com.zennono.nativeapp.BLE_BACKGROUND"
    const val ACTION_SCREEN_LOCKED = "com.zennono.nativeapp.BLE_SCREEN_LOCKED"
    const val ACTION_SESSION_END = "com.zennono.nativeapp.BLE_SESSION_END"
}
