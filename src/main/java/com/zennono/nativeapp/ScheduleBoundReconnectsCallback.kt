/*
 * Adapts the service's bound-device reconnect scheduling into a no-argument function value.
 */
package com.zennono.nativeapp

internal class ScheduleBoundReconnectsCallback(
    private val service: SensorConnectionService,
) : () -> Unit {
    override fun invoke() {
        service.scheduleBoundReconnects()
    }
}
