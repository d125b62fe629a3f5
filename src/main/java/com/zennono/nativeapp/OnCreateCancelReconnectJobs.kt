package com.zennono.nativeapp

/**
 * Adapter exposing cancelReconnectJobs as a plain no-argument function value.
 */
private class OnCreateCancelReconnectJobs(
    private val worker: SensorConnectionService,
) : () -> Unit {
    override fun invoke() {
        worker.cancelReconnectJobs()
    }
}
