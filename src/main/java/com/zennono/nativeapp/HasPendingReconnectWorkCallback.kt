/*
 * Exposes the service's pending-reconnect-work check as a no-argument function that returns a
 * Boolean.
 */
package com.zennono.nativeapp

internal class HasPendingReconnectWorkCallback(
    private val service: SensorConnectionService,
) : () -> Boolean {
    override fun invoke(): Boolean {
        return service.hasPendingReconnectWork()
    }
}
