package com.zennono.biosignal.ble

import android.content.Context
import android.content.Intent
import android.os.Build
import com.zennono.nativeapp.SensorConnectionService
import java.io.File
import java.util.UUID
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import org.json.JSONException

/**
 * Process-local bridge between the BLE connection service and in-process observers.
 *
 * - At most one observer is attached at a time; attaching replaces the previous one.
 * - A null manager means no manager is currently installed. `awaitManager` starts the
 *   service and waits for one to be installed.
 * - Reconnect and recording operations are installed by the service as handlers and
 *   cleared when its manager is removed.
 */
object BleSessionRuntime {
    /**
     * A StateFlow lets awaitManager suspend until a manager is installed.
     */
    private val managerState = MutableStateFlow<BleManager?>(null)
    @Volatile private var observer: BleSessionObserver? = null
    @Volatile private var lastSnapshots: List<BleDeviceSnapshot> = emptyList()
    @Volatile private var scheduleReconnectHandler: ((String, Long) -> Unit)? = null
    @Volatile private var scheduleBoundReconnectsHandler: (() -> Unit)? = null
    @Volatile private var cancelReconnectHandler: ((String) -> Unit)? = null
    @Volatile private var cancelReconnectsHandler: (() -> Unit)? = null
    @Volatile private var hasReconnectsHandler: (() -> Boolean)? = null
    @Volatile private var startRecordingHandler: (suspend (String, Long, Long, String?) -> File?)? = null
    @Volatile private var stopRecordingHandler: (suspend (Long) -> File?)? = null
    @Volatile private var recordingActiveHandler: (() -> Boolean)? = null

    /** Publish a manager, seeding snapshots before the manager becomes visible. */
    fun install(manager: BleManager) {
        // Seeded first so a reader that already sees the manager also finds matching fallback
        // snapshots once it is removed.
        lastSnapshots = manager.snapshot()
        managerState.value = manager
    }

    /** Publish the reconnect operations. */
    fun setReconnectControl(
        schedule: (String, Long) -> Unit,
        scheduleBound: () -> Unit,
        cancelOne: (String) -> Unit,
        cancelAll: () -> Unit,
        hasPending: () -> Boolean,
    ) {
        scheduleReconnectHandler = schedule
        scheduleBoundReconnectsHandler = scheduleBound
        cancelReconnectHandler = cancelOne
        cancelReconnectsHandler = cancelAll
        hasReconnectsHandler = hasPending
    }

    /** Publish the recording operations. */
    fun setRecordingControl(
        start: suspend (sessionId: String, startMonoMs: Long, startWallMs: Long, onlyDeviceId: String?) -> File?,
        stop: suspend (stopMonoMs: Long) -> File?,
        isRecording: () -> Boolean,
    ) {
        startRecordingHandler = start
        stopRecordingHandler = stop
        recordingActiveHandler = isRecording
    }

    /**
     * Remove a manager only if it is still the current one, clearing all installed handlers.
     */
    fun remove(manager: BleManager) {
        // Identity check keeps a late removal of an older manager from clearing a newer manager
        // and its handlers.
        if (managerState.value === manager) {
            // Captured before clearing so snapshots() and protocolOf keep answering from the last
            // known devices.
            lastSnapshots = manager.snapshot()
            managerState.value = null
            scheduleReconnectHandler = null
            scheduleBoundReconnectsHandler = null
            cancelReconnectHandler = null
            cancelReconnectsHandler = null
            hasReconnectsHandler = null
            startRecordingHandler = null
            stopRecordingHandler = null
            recordingActiveHandler = null
        }
    }

    fun currentManager(): BleManager? = managerState.value

    /** The installed manager as it changes; null while none is installed. */
    fun managers(): StateFlow<BleManager?> = managerState

    fun snapshots(): List<BleDeviceSnapshot> = currentManager()?.snapshot() ?: lastSnapshots

    /**
     * Also falls back when the manager reports no protocol for the id.
     */
    fun protocolOf(deviceId: String): BleProtocol? = currentManager()?.protocolOf(deviceId)
        ?: lastSnapshots.firstOrNull { it.deviceId == deviceId }?.protocol

    fun attach(value: BleSessionObserver) {
        observer = value
    }

    fun detach(value: BleSessionObserver) {
        // Identity check stops a replaced observer from detaching its successor.
        if (observer === value) observer = null
    }

    fun hasObserver(): Boolean = observer != null

    /** Forward one notification packet to the attached observer. */
    @Throws(JSONException::class)
    fun packet(
        deviceId: String,
        uuid: UUID,
        bytes: ByteArray,
        monotonicMs: Long,
        wallClockMs: Long,
        receivedMonoNs: Long,
    ) {
        // With no observer attached the packet is dropped; a JSONException from the observer
        // reaches the caller.
        observer?.onPacket(deviceId, uuid, bytes, monotonicMs, wallClockMs, receivedMonoNs)
    }

    fun adapterState(enabled: Boolean) {
        observer?.onAdapterStateChanged(enabled)
    }

    fun unexpectedDisconnect(deviceId: String, reason: String) {
        observer?.onUnexpectedDisconnect(deviceId, reason)
    }

    fun packetStall(deviceId: String, idleMs: Long) {
        observer?.onPacketStall(deviceId, idleMs)
    }

    fun packetQueueDrops(deviceId: String, characteristic: String, droppedPackets: Long, reason: String, pending: Int) {
        observer?.onPacketQueueDrops(deviceId, characteristic, droppedPackets, reason, pending)
    }

    fun serviceReconnectReady(device: BleDeviceSnapshot) {
        observer?.onServiceReconnectReady(device)
    }

    fun serviceReconnectFailed(deviceId: String, reason: String) {
        observer?.onServiceReconnectFailed(deviceId, reason)
    }

    /**
     * Every reconnect call is a no-op while no handler is installed.
     */
    fun scheduleReconnect(deviceId: String, minimumDelayMs: Long = 0L) {
        scheduleReconnectHandler?.invoke(deviceId, minimumDelayMs)
    }

    fun scheduleBoundReconnects() {
        scheduleBoundReconnectsHandler?.invoke()
    }

    fun cancelReconnects() {
        cancelReconnectsHandler?.invoke()
    }

    fun cancelReconnect(deviceId: String) {
        cancelReconnectHandler?.invoke(deviceId)
    }

    /**
     * A missing handler reads as no pending reconnects.
     */
    fun hasReconnects(): Boolean = hasReconnectsHandler?.invoke() == true

    /**
     * Throws IllegalArgumentException when no recording handler is installed.
     */
    suspend fun startRecording(
        sessionId: String,
        monotonicMs: Long,
        wallTimeMs: Long,
        onlyDeviceId: String? = null,
    ): File = startRecordingHandler?.invoke(sessionId, monotonicMs, wallTimeMs, onlyDeviceId)
        ?: throw IllegalArgumentException("BLE session service is not available")

    /** Null when no recording is active. */
    suspend fun stopRecording(monotonicMs: Long): File? = (stopRecordingHandler
        ?: throw IllegalArgumentException("BLE session service is not available")).invoke(monotonicMs)

    fun isRecording(): Boolean = recordingActiveHandler?.invoke() == true

    suspend fun awaitManager(context: Context): BleManager {
        currentManager()?.let { return it }
        // Start the connection service and wait until it installs a manager.
        val appContext = context.applicationContext
        val intent = Intent(appContext, SensorConnectionService::class.java)
            .setAction("com.zennono.nativeapp.SENSOR_LINK_ENSURE_RUNNING")
        // From API 26 a service started from the background must go through
        // startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            appContext.startForegroundService(intent)
        } else {
            appContext.startService(intent)
        }
        // Throws TimeoutCancellationException if no manager arrives within 15 s.
        return withTimeout(SERVICE_START_TIMEOUT_MS) {
            // StateFlow hands the current value to first, so a manager installed between the check
            // above and this call is still seen; the non-null predicate means the !! never fails.
            managerState.first { it != null }!!
        }
    }

    private const val SERVICE_START_TIMEOUT_MS = 15_000L
}
