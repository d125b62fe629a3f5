/*
 * Polls a ready session for notification stalls, adding capped strikes or clearing them on each
 * check. At the cap, it confirms the idle time before flagging, logging and reporting the stall,
 * and keeps GATT open.
 */
package com.zennono.biosignal.ble

import android.os.SystemClock
import android.util.Log
import kotlinx.coroutines.delay

internal suspend fun BleManager.Session.inactivityMonitoringLoop(manager: BleManager) {
    while (true) {
        delay(BleSafety.INACTIVITY_CHECK_INTERVAL_MS)
        if (gatt == null || state != BleConnectionState.READY) return
        val now = SystemClock.elapsedRealtime()
        // A connect time of zero or less falls back to now, so age and idle are 0 and the check
        // resets.
        val connectedAt = connectedAtMonoMs.takeIf { it > 0L } ?: now
        val connectionAgeMs = now - connectedAt
        val idleMs = now - (lastNotificationMonoMs ?: connectedAt)
        // Grouped as (no notification yet and within grace) or idle within limit, and either case
        // clears strikes.
        if (!hasReceivedNotification &&
            connectionAgeMs < BleSafety.CONNECT_GRACE_MS ||
            idleMs <= BleSafety.INACTIVITY_MS
        ) {
            inactivityStrikeCount = 0
            continue
        }
        // Once capped, the count stays at the maximum on every further stalled check.
        inactivityStrikeCount = (inactivityStrikeCount + 1).coerceAtMost(BleSafety.MAX_TIMEOUT_STRIKES)
        if (inactivityStrikeCount == 1 || inactivityStrikeCount == BleSafety.MAX_TIMEOUT_STRIKES) {
            Log.w(
                "ZennoNoBle",
                "PACKET_INACTIVITY device=${id} idleMs=$idleMs " +
                    "thresholdMs=8000 strike=$inactivityStrikeCount/5 " +
                    "connectionAgeMs=$connectionAgeMs state=$state mtu=$negotiatedMtu"
            )
        }
        // While inactivityAlerted stays set, no further alert is raised.
        if (inactivityStrikeCount < BleSafety.MAX_TIMEOUT_STRIKES || inactivityAlerted) continue

        // Confirm the stall with a fresh reading before alerting.
        val confirmationNow = SystemClock.elapsedRealtime()
        // Re-reads the last notification time, so a packet that arrived meanwhile clears strikes
        // instead of alerting.
        val confirmedIdleMs = confirmationNow - (lastNotificationMonoMs ?: connectedAt)
        if (confirmedIdleMs <= BleSafety.INACTIVITY_MS) {
            inactivityStrikeCount = 0
            continue
        }

        val counts =
            characteristicPacketCounts.entries
                .sortedBy { it.key }
                .joinToString(",") { "${it.key}=${it.value}" }
        inactivityAlerted = true
        Log.e(
            "ZennoNoBle",
            "PACKET_STALL_PRESERVED device=${id} idleMs=$confirmedIdleMs " +
                "thresholdMs=8000 strikes=$inactivityStrikeCount/5 " +
                "state=$state mtu=$negotiatedMtu gattPresent=${gatt != null} " +
                "action=alert_keep_gatt characteristics=$counts"
        )
        // Called after the flag is set, and the loop then keeps polling.
        manager.onPacketStall(id, confirmedIdleMs)
    }
}
