package com.zennono.nativeapp

/**
 * Adapter that returns hasPendingReconnectWork's answer to callers needing a () -> Boolean.
 */
internal class OnCreateHasPendingReconnectWork(
    private val worker: SensorConnectionService,
) : () -> Boolean {
    override fun invoke(): Boolean {
        return worker.hasPendingReconnectWork()
    }
}
