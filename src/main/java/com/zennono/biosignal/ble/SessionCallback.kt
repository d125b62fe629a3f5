/*
 * Handles Android GATT callbacks for one BleManager.Session, turning them into results for the
 * session's single pending operation, into connection-state changes, and into forwarded
 * notification packets. Operation results go through ack, which completes session.pending only
 * when the reporting gatt, the operation type and the target characteristic match what the session
 * is waiting for. A disconnect aborts any pending operation. It then either wakes a caller
 * awaiting the disconnect, or schedules cleanup on the manager's scope and reports an unexpected
 * loss. Each notification updates liveness and rate statistics, publishes a throttled snapshot,
 * and hands a copied payload with three timestamps to the manager.
 */
package com.zennono.biosignal.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.os.Build
import java.util.UUID
import kotlinx.coroutines.launch

internal class SessionCallback(private val session: BleManager.Session, private val manager: BleManager) : BluetoothGattCallback() {
    private fun ack(owner: BluetoothGatt, type: String, status: Int, target: UUID? = null, value: Any? = null) {
        // The session has no gatt until the first connect callback, so the gatt reporting it is
        // adopted here. Any other gatt object then fails the identity check below.
        if (type == "connect" && session.gatt == null && session.pendingType == "connect") session.gatt = owner
        // All three must match: while the session waits on a write to characteristic B, a "write"
        // ack for A does nothing. The waiter receives the status paired with an optional value,
        // such as the MTU.
        if (session.gatt !== owner || session.pendingType != type || session.pendingTarget != target) return
        session.pending?.complete(status to value)
    }
    override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
        android.util.Log.i("ZennoNoBle", "CONNECTION_STATE device=${session.id} status=$status newState=$newState matchingGatt=${session.gatt===g} pending=${session.pendingType} state=${session.state}")
        if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            // The connect time is recorded before ack completes the connect waiter.
            if (session.gatt === g || (session.gatt == null && session.pendingType == "connect")) session.connectedAtMonoMs = android.os.SystemClock.elapsedRealtime()
            ack(g, "connect", status)
            return
        }
        // A disconnect reported with GATT_SUCCESS still fails the pending operation, as -1.
        val pendingStatus = if (status == BluetoothGatt.GATT_SUCCESS) -1 else status
        // If no gatt was adopted yet, ack adopts g here. The identity check below then passes, so
        // a failed connect also goes through the disconnect handling.
        if (session.pendingType == "connect") ack(g, "connect", pendingStatus)
        if (session.gatt !== g) return
        if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
            val pendingType = session.pendingType
            // An empty type means nothing is pending, and a pending connect was already failed
            // above.
            if (pendingType.isNotEmpty() && pendingType != "connect") {
                android.util.Log.w("ZennoNoBle", "GATT_OPERATION_ABORT device=${session.id} operation=$pendingType status=$status newState=$newState")
                session.pending?.complete(pendingStatus to null)
            }
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Read before state(...) overwrites the state. Only a drop from READY counts as
                // unexpected.
                val unexpectedDisconnect = session.state == BleConnectionState.READY
                val waiter = session.pendingDisconnect
                session.state(BleConnectionState.DISCONNECTED)
                // When a caller awaits the disconnect, it alone gets the status, and no cleanup or
                // unexpected-disconnect report is issued here.
                if (waiter != null) {
                    android.util.Log.i("ZennoNoBle", "GATT_DISCONNECT_CALLBACK device=${session.id} status=$status reason=awaited")
                    waiter.complete(status)
                } else {
                    manager.scope.launch {
                        // remove(key, value) removes the entry only while it still maps this id to
                        // this session, so a newer session under the same id is kept.
                        manager.connections.remove(session.id, session)
                        session.closeImmediately("connection_state_status_$status", g)
                    }
                    if (unexpectedDisconnect) manager.onUnexpectedDisconnect(session.id, "unexpected_disconnect")
                }
            }
        }
    }
    override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
        // A count of -1 is logged if reading the service list fails.
        val serviceCount = runCatching { g.services.size }.getOrDefault(-1)
        android.util.Log.i("ZennoNoBle", "SERVICES_DISCOVERED device=${session.id} status=$status matchingGatt=${session.gatt===g} pending=${session.pendingType} serviceCount=$serviceCount")
        ack(g, "services", status)
    }
    /**
     * The MTU is stored only for the current gatt and is also passed to the waiter as the ack
     * value.
     */
    override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) { if (session.gatt === g) session.negotiatedMtu = mtu; android.util.Log.i("ZennoNoBle", "MTU device=${session.id} value=$mtu status=$status"); ack(g, "mtu", status, value = mtu) }
    /**
     * The PHY callbacks only log, and no pending operation completes on them.
     */
    override fun onPhyUpdate(g: BluetoothGatt, txPhy: Int, rxPhy: Int, status: Int) { android.util.Log.i("ZennoNoBle", "PHY_UPDATE device=${session.id} status=$status txPhy=$txPhy rxPhy=$rxPhy") }
    override fun onPhyRead(g: BluetoothGatt, txPhy: Int, rxPhy: Int, status: Int) { android.util.Log.i("ZennoNoBle", "PHY_READ device=${session.id} status=$status txPhy=$txPhy rxPhy=$rxPhy") }
    override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
        android.util.Log.i("ZennoNoBle", "CCCD device=${session.id} characteristic=${d.characteristic.uuid} status=$status value=${d.value?.joinToString("") { "%02x".format(it) }}")
        // The target is the descriptor's characteristic, so a subscribe waits on the
        // characteristic it enables.
        ack(g, "descriptor", status, d.characteristic.uuid)
    }
    override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) = ack(g, "write", status, c.uuid)
    override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) = receive(g, c.uuid, value)
    @Deprecated("Android 12 callback")
    override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
        // From TIRAMISU on, the three-argument overload delivers the value, so this one forwards
        // only on older versions to avoid receiving twice. copyOf detaches the bytes from the
        // characteristic's value array.
        @Suppress("DEPRECATION") if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) c.value?.copyOf()?.let { receive(g, c.uuid, it) }
    }
    private fun receive(g: BluetoothGatt, uuid: UUID, bytes: ByteArray) {
        // Notifications are counted only from the current gatt while SUBSCRIBING or READY.
        if (session.gatt !== g || (session.state != BleConnectionState.SUBSCRIBING && session.state != BleConnectionState.READY)) return
        val realtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
        val monoMs = realtimeNanos / 1_000_000L
        val wallMs = System.currentTimeMillis()
        session.lastNotificationMonoMs = monoMs
        session.hasReceivedNotification = true
        // Any notification clears the inactivity tracking.
        session.inactivityStrikeCount = 0
        session.inactivityAlerted = false
        val characteristicKey = uuid.toString().lowercase()
        // merge returns the updated count, so the first packet on each characteristic is logged
        // exactly once.
        val packetsOnCharacteristic = session.characteristicPacketCounts.merge(characteristicKey, 1L, Long::plus) ?: 1L
        if (packetsOnCharacteristic == 1L) android.util.Log.i("ZennoNoBle", "NOTIFY device=${session.id} characteristic=$characteristicKey bytes=${bytes.size} first=$packetsOnCharacteristic")
        // Raw sEMG packets are left out of the packet count, gap and rate.
        if (uuid != BleSafety.rawSemg) {
            session.packets++
            session.lastPacketMonoMs?.let { session.lastPacketGapMs = monoMs - it }; session.lastPacketMonoMs = monoMs; session.lastPacketAtMs = wallMs; session.packetWindowCount++
            val elapsed = monoMs - session.packetWindowStartMs
            // For example, 50 packets over 1,000 ms give 50.0 Hz, and the window restarts at the
            // current time.
            if (elapsed >= 1_000L) { session.packetRateHz = session.packetWindowCount * 1_000.0 / elapsed; session.packetWindowStartMs = monoMs; session.packetWindowCount = 0 }
        }
        // Publish a stats snapshot at most every 250 ms rather than for every packet.
        if (monoMs - session.lastStatsPublishAtMs >= 250L) {
            session.lastStatsPublishAtMs = monoMs
            manager.publish(session.snapshot())
        }
        // The manager gets its own copy of the bytes together with the monotonic, wall-clock and
        // nanosecond timestamps.
        manager.onPacket(
            session.id,
            uuid,
            bytes.copyOf(),
            monoMs,
            wallMs,
            realtimeNanos,
        )
    }
}
