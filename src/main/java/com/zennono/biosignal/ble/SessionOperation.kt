package com.zennono.biosignal.ble

import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Returns the launched job without waiting; a timeout closes the session only when closeOnTimeout.
 */
internal suspend fun BleManager.Session.operation(timeout: Long, label: String, closeOnTimeout: Boolean, block: suspend () -> Unit) = io.launch { withTimeoutOrNull(timeout) { block() } ?: run { if (closeOnTimeout) disconnectAndClose("operation_timeout:$label") } }
