package com.zennono.nativeapp

/**
 * Adapter exposing cancelReconnectJobs as a plain no-argument function value.
 */
internal class OnCreateCancelReconnectJobs(
    private val worker: SensorConnectionService,
) : () -> Unit {
    override fun invoke() {
        worker.cancelReconnectJobs()
    }
}
