/*
 * Suspends the caller until the given stop signal is completed.
 */
package com.zennono.biosignal.ble

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitScanStop(stopSignal: CompletableDeferred<Unit>) = stopSignal.await()
