package com.zennono.nativeapp

/**
 * Adapter exposing scheduleBoundReconnects as a plain no-argument function value.
 */
internal class OnCreateScheduleBoundReconnects(
    private val worker: SensorConnectionService,
) : () -> Unit {
    override fun invoke() {
        worker.scheduleBoundReconnects()
    }
}
