package com.zennono.biosignal.bridge

import com.facebook.react.bridge.Promise

/** Reconnect the bound devices and resolve the promise with the result. */
internal suspend fun BioSignalModule.reconnectBoundDevicesAndResolve(promise: Promise) {
    // Any failure, including one thrown while resolving, rejects with BLE_RECONNECT.
    runCatching {
        promise.resolve(
            reconnectBoundDevicesInternal(true).toString(),
        )
    }.onFailure { throwable ->
        promise.reject("BLE_RECONNECT", throwable)
    }
}
