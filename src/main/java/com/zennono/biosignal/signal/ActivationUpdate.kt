/*
 * Result of one add call, with the event, smoothed signal, window slope and current threshold.
 */
package com.zennono.biosignal.signal

data class ActivationUpdate(
    val event: ActivationEvent,
    val signal: Double,
    val slope: Double,
    val threshold: Double?,
)
