/*
 * Logs one packet-health line every five seconds for a ready session, with idle time, strikes,
 * rate, MTU, RSSI and per-characteristic counts. It returns once GATT is gone or the state leaves
 * READY.
 */
package com.zennono.biosignal.ble

import android.os.SystemClock
import android.util.Log
import java.util.UUID
import kotlinx.coroutines.delay

internal suspend fun BleManager.Session.healthLoggingLoop() {
    while (true) {
        delay(5_000)
        if (gatt == null || state != BleConnectionState.READY) return
        val now = SystemClock.elapsedRealtime()
        // -1 means no notification has arrived yet.
        val idle = lastNotificationMonoMs?.let { now - it } ?: -1L
        // Sorted by key for stable output; each key must parse as a UUID, and the two known
        // characteristics print as short labels.
        val counts =
            characteristicPacketCounts.entries.sortedBy { it.key }
                .joinToString(",") {
                    "${when (UUID.fromString(it.key)) {
                        BleSafety.semgImu -> "3A01"
                        BleSafety.rawSemg -> "3A11"
                        else -> it.key
                    }}=${it.value}"
                }
        Log.i(
            "ZennoNoBle",
            "PACKET_HEALTH device=$id state=$state notificationIdleMs=$idle inactivityThresholdMs=8000 " +
                "inactivityCheckMs=1000 inactivityAction=alert_keep_gatt " +
                "inactivityStrikes=$inactivityStrikeCount uiPackets=$packets rateHz=$packetRateHz " +
                "mtu=$negotiatedMtu rssi=${rssi ?: "-"} characteristics=$counts"
        )
    }
}
