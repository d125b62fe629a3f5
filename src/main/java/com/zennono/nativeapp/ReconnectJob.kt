/*
 * Retries connecting one bound device with backoff until a connect succeeds or a guard ends the
 * job. Each pass asks ReconnectPolicy for a delay, and a null delay ends the job. The pass then
 * waits at least minimumDelayMs, or zero on the first pass when startImmediately is set. Next it
 * rechecks permission, the adapter, the global auto-reconnect setting and the device's own
 * binding, and then connects.
 */
package com.zennono.nativeapp

import android.util.Log
import com.zennono.biosignal.ble.BleSessionRuntime
import com.zennono.biosignal.ble.ReconnectPolicy
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

internal class ReconnectJob(
    initialAttempt: Int,
    private val service: SensorConnectionService,
    private val deviceId: String,
    private val minimumDelayMs: Long,
    private val startImmediately: Boolean,
) {
    /**
     * Clamped so any starting value maps to a valid backoff step; for example, -3 becomes 0.
     */
    private val attempt = initialAttempt.coerceIn(0, ReconnectPolicy.MAX_BACKOFF_ATTEMPT)

    suspend fun execute() {
        var nextAttempt = attempt
        var firstAttempt = true
        while (true) {
            val delayMs = ReconnectPolicy.delayBeforeAttempt(
                    attempt = nextAttempt,
                    enabled = service.bindings.autoReconnectEnabled(),
                    manuallyDisconnected = false,
                    adapterOn = service.bleManager.isBluetoothEnabled(),
                ) ?: return
            // For example, a policy delay of 2000 ms with a 5000 ms minimum waits 5000 ms, while a
            // first pass with startImmediately waits 0.
            val effectiveDelay = if (firstAttempt && startImmediately) {
                0L
            } else {
                maxOf(delayMs, minimumDelayMs)
            }
            Log.i("ZennoNoBle", "SERVICE_RECONNECT_ATTEMPT device=$deviceId attempt=$nextAttempt delayMs=$effectiveDelay")
            delay(effectiveDelay)
            firstAttempt = false
            // These conditions are rechecked after the wait because they may have changed during
            // it.
            if (!service.bleManager.hasBlePermission()) return
            if (!service.bleManager.isBluetoothEnabled()) return
            if (!service.bindings.autoReconnectEnabled()) return
            if (service.bindings.load().none { it.deviceId == deviceId && it.autoReconnect }) return
            try {
                val snapshot = service.bleManager.connect(deviceId)
                service.bindings.markConnected(deviceId)
                Log.i("ZennoNoBle", "SERVICE_RECONNECT_READY device=$deviceId state=${snapshot.state}")
                BleSessionRuntime.serviceReconnectReady(snapshot)
                return
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                // The attempt index grows on each failure but never passes MAX_BACKOFF_ATTEMPT, so
                // later passes keep asking the policy for the capped step.
                nextAttempt = (nextAttempt + 1).coerceAtMost(ReconnectPolicy.MAX_BACKOFF_ATTEMPT)
                Log.w("ZennoNoBle", "SERVICE_RECONNECT_FAILED device=$deviceId attempt=$nextAttempt error=${error.message}")
                BleSessionRuntime.serviceReconnectFailed(
                    deviceId = deviceId,
                    reason = error.message ?: "reconnect_failed",
                )
            }
        }
    }
}
