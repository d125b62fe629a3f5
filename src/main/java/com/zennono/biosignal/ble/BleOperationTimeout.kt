package com.zennono.biosignal.ble

/**
 * The cause is kept, so Session.operation finds timeouts by walking the cause chain.
 */
class BleOperationTimeout(
    val operation: String,
    val durationMs: Long,
    cause: Throwable,
) : Exception("$operation timeout after ${durationMs}ms", cause)
