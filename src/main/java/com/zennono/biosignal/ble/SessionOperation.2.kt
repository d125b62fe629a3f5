package com.zennono.biosignal.ble

import android.bluetooth.BluetoothGatt
import android.util.Log
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException

internal suspend fun BleManager.Session.sessionOperation(
    type: String,
    target: UUID,
    label: String,
    closeOnTimeout: Boolean,
    start: () -> Boolean,
): Int {
    // The pending fields are set before start() runs and cleared in finally on every exit, so a
    // completion can arrive while start() is still running.
    val callback = CompletableDeferred<Pair<Int, UUID>>()
    pending = callback
    pendingType = type
    pendingTarget = target
    try {
        Log.i(
            "ZennoNoBle",
            "OP_START device=$id operation=$label"
        )
        val accepted = start()
        // A rejected start fails at once instead of waiting on a callback.
        check(accepted) { "GATT API rejected $label" }
        val result = callback.await()
        check(result.first == BluetoothGatt.GATT_SUCCESS) { "$label failed: ${result.first}" }
        return Log.i("ZennoNoBle", "OP_OK device=$id operation=$label status=${result.first}")
    } catch (error: Throwable) {
        // Walks the cause chain, so a timeout wrapped in another exception is still logged as a
        // timeout.
        val outcome =
            generateSequence(error) { it.cause }
                .any {
                    it is BleOperationTimeout ||
                        it is TimeoutCancellationException
                }
                .let { if (it) "timeout" else "callback_or_api_failure" }
        Log.w(
            "ZennoNoBle",
            "OP_FAIL device=$id operation=$label outcome=$outcome closeOnTimeout=$closeOnTimeout error=${error.message}"
        )
        // Rethrows the original error unchanged; this block only logs.
        throw error
    } finally {
        pending = null
        pendingType = ""
        pendingTarget = null
    }
}
