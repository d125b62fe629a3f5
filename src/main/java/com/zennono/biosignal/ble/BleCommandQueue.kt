/*
 * Runs suspending BLE operations one at a time under a mutex, and caps each one with a timeout
 * that defaults to 12 seconds.
 */
package com.zennono.biosignal.ble

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class BleCommandQueue {
    private val mutex = Mutex()

    suspend fun <T> execute(
        label: String,
        timeoutMs: Long = 12_000,
        onTimeout: suspend () -> Unit,
        operation: suspend () -> T,
    ): T {
        mutex.withLock {
            try {
                return withTimeout(timeoutMs) { operation() }
            } catch (error: TimeoutCancellationException) {
                // This cleanup runs while the mutex is still held, so no queued operation starts
                // until it finishes.
                onTimeout()
                throw BleOperationTimeout(label, timeoutMs, error)
            }
        }
    }
}
