/*
 * Reports the packets dropped from one lane's queue after a half-second wait. All drops counted
 * during that window go into one warning log, one incomplete-recording mark and one runtime event.
 * Afterwards the lane's scheduled flag is cleared. A new report is requested through the service
 * if more drops were counted in the meantime.
 */
package com.zennono.nativeapp

import android.util.Log
import com.zennono.biosignal.ble.BleSessionRuntime
import kotlinx.coroutines.delay

internal class PacketDropReportJob(
    private val lane: SensorConnectionService.PacketLane,
    private val service: SensorConnectionService,
) {
    suspend fun execute() {
        try {
            // The wait lets drops be read and reset together, so 40 drops within 500 ms produce
            // one report with count=40.
            delay(500L)
            val dropped = lane.pendingDropReports.getAndSet(0L)
            if (dropped > 0L) {
                Log.w(
                    "ZennoNoBle",
                    "SERVICE_PACKET_QUEUE_DROP device=${lane.deviceId} characteristic=${lane.characteristic} count=$dropped reason=${lane.lastDropReason} pending=${lane.queue.size}",
                )
                service.recorder.markIncomplete("packet_queue_overflow")
                BleSessionRuntime.packetQueueDrops(
                    deviceId = lane.deviceId,
                    characteristic = lane.characteristic,
                    droppedPackets = dropped,
                    reason = lane.lastDropReason,
                    pending = lane.queue.size,
                )
            }
        } finally {
            // This runs in finally, so the flag clears even if the wait is cancelled or reporting
            // throws. Drops counted after the getAndSet lead to another scheduled report.
            lane.dropReportScheduled.set(false)
            if (lane.pendingDropReports.get() > 0L) {
                service.schedulePacketDropReport(lane)
            }
        }
    }
}
