/*
 * Adapts the service's reconnect-job cancellation into a no-argument function value.
 */
package com.zennono.nativeapp

internal class CancelReconnectJobsCallback(
    private val service: SensorConnectionService,
) : () -> Unit {
    override fun invoke() {
        service.cancelReconnectJobs()
    }
}
