/*
 * Scans for supported BLE sensor devices and runs up to six GATT sessions, publishing each
 * device's state as an immutable snapshot map in a StateFlow and each scan hit in a SharedFlow. A
 * scan and each session's setup both run under one radio mutex, so they never overlap. connect()
 * joins concurrent calls for the same device and serializes connect and disconnect per device with
 * a per-device mutex. A Session connects, discovers services, chooses the JOYCON2, LEGACY_IHPSS or
 * ADTX_ITRI path from the services found, subscribes to notifications with a shared minimum gap
 * between subscriptions, and then starts background monitoring jobs. Teardown goes through
 * disconnectAndClose, which waits a bounded time for the disconnect callback, or closeImmediately,
 * which cannot suspend and is used by the adapter-off receiver and close().
 */
package com.zennono.biosignal.ble

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import android.util.Log
import com.zennono.biosignal.protocol.Joycon2Protocol
import com.zennono.biosignal.protocol.PacketDecoder
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.ranges.coerceAtLeast

/**
 * The callbacks are stored as given. onPacket, onUnexpectedDisconnect and onPacketStall are
 * internal, so other code in the module can reach them; this class itself calls only
 * onAdapterStateChanged, with false on turning-off or off and true on on.
 */
class BleManager(
    private val context: Context,
    private val runtimeSettings: BleRuntimeSettings,
    internal val onPacket: (String, UUID, ByteArray, Long, Long, Long) -> Unit,
    private val onAdapterStateChanged: (Boolean) -> Unit = {},
    internal val onUnexpectedDisconnect: (String, String) -> Unit = { _, _ -> },
    internal val onPacketStall: (String, Long) -> Unit = { _, _ -> },
) {
    // BluetoothManager.adapter is null on hardware without Bluetooth, so every use below goes
    // through a safe call or requireNotNull.
    private val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    // SupervisorJob keeps one failed monitoring coroutine from cancelling the other sessions' jobs
    // launched in this scope.
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    // Held for a whole scan and for each device's setupSession, so scans and device setups across
    // all devices run one at a time.
    private val radioOperationMutex = Mutex()
    // Shared by every session, so CCCD writes on different devices are queued and spaced by one
    // common gap rather than a per-device gap.
    private val notificationSubscriptionMutex = Mutex()
    // Holds at most six sessions. The limit is checked and the entry is inserted inside
    // synchronized(connections) in connectLocked.
    internal val connections = ConcurrentHashMap<String, Session>()
    // Holds at most one in-flight connect per device id; a second caller awaits the first caller's
    // deferred instead of starting its own connect.
    private val connectionAttempts = ConcurrentHashMap<String, CompletableDeferred<BleDeviceSnapshot>>()
    // Mutexes are created on first use and kept for the manager's lifetime, so connect and
    // disconnect for the same id always contend on the same lock.
    private val deviceLocks = ConcurrentHashMap<String, Mutex>()
    // Guards the read-modify-write of _devices in publish so concurrent updates for different
    // devices are not lost.
    private val deviceSnapshotLock = Any()
    // Completed by stopScan to end a running scan before its duration expires.
    @Volatile private var scanStopSignal: CompletableDeferred<Unit>? = null
    private var scannerCallback: ScanCallback? = null
    // Records when the previous scan started, not when it ended; scan() measures the restart
    // cooldown from this value.
    private var lastScanAtMs: Long = 0
    // Zero means no setup has finished yet, and setupSession then skips the inter-device gap.
    @Volatile private var lastDeviceSetupCompletedAtMs: Long = 0
    // Shared by all sessions. Zero means no subscription has happened yet, so the first
    // subscription never waits.
    @Volatile private var lastNotificationSubscriptionAtMs: Long = 0
    @Volatile private var closed: Boolean = false
    private val _devices = MutableStateFlow<Map<String, BleDeviceSnapshot>>(emptyMap())
    val devices: StateFlow<Map<String, BleDeviceSnapshot>> = _devices.asStateFlow()
    // The extra buffer lets tryEmit from the scan callback succeed without suspending while there
    // is room. When the buffer is full the result of tryEmit is ignored and the hit is dropped.
    private val _found = MutableSharedFlow<BleDeviceSnapshot>(extraBufferCapacity = 64)
    val found: SharedFlow<BleDeviceSnapshot> = _found.asSharedFlow()

    // Runs on the broadcast thread and cannot suspend. On adapter turning-off or off it uses
    // closeImmediately for every session instead of the suspending disconnectAndClose, clears the
    // map, and then reports false.
    private val adapterReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action != BluetoothAdapter.ACTION_STATE_CHANGED) return
            // A missing EXTRA_STATE yields ERROR, which matches no branch, so the broadcast is
            // ignored.
            when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                BluetoothAdapter.STATE_TURNING_OFF,
                BluetoothAdapter.STATE_OFF -> {
                    stopScan()
                    connections.values.forEach { it.closeImmediately("adapter_off") }
                    connections.clear()
                    onAdapterStateChanged(false)
                }
                BluetoothAdapter.STATE_ON -> onAdapterStateChanged(true)
            }
        }
    }

    // The receiver stays registered until close(). On API 33 and above the flag marks it not
    // exported; system broadcasts such as ACTION_STATE_CHANGED are still delivered.
    init {
        val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(adapterReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(adapterReceiver, filter)
        }
    }

    // Throws IllegalStateException through error() when permission is missing or the adapter is
    // off or absent. scan and connectLocked call it before touching the radio.
    @SuppressLint("MissingPermission")
    fun checkReady() {
        if (!permission()) error("BLE permission missing")
        if (adapter?.isEnabled != true) error("Bluetooth adapter off")
    }

    fun isBluetoothEnabled(): Boolean = adapter?.isEnabled == true

    fun hasBlePermission(): Boolean = permission()

    // On API 31 and above both BLUETOOTH_SCAN and BLUETOOTH_CONNECT must be granted; below that
    // only ACCESS_FINE_LOCATION is checked.
    private fun permission(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
                context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
        } else {
            context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        }

    // Replaces the entry keyed by deviceId and leaves all other entries. Without the lock, two
    // concurrent publishes for devices A and B could both read the old map, and whichever wrote
    // last would drop the other's update.
    internal fun publish(value: BleDeviceSnapshot) {
        synchronized(deviceSnapshotLock) {
            _devices.value = _devices.value + (value.deviceId to value)
        }
    }

    // No lock is needed because _devices always holds an immutable map that is replaced as a
    // whole.
    fun snapshot() = _devices.value.values.toList()

    fun protocolOf(deviceId: String) = _devices.value[deviceId]?.protocol

    // Returns an empty list when the device has no live session.
    fun subscribedCharacteristics(deviceId: String): List<String> =
        connections[deviceId]?.subscribed?.map { it.uuid.toString() }.orEmpty()

    // Stops any earlier scan, waits out the cooldown, and then scans until durationMs elapses or
    // stopScan completes the signal. For example, with a cooldown of 2,000 ms and a previous scan
    // that started 500 ms ago, it delays 1,500 ms. The result holds only the devices seen during
    // this call, while the devices flow keeps every device ever published.
    @SuppressLint("MissingPermission")
    suspend fun scan(durationMs: Long = 10_000): List<BleDeviceSnapshot> = radioOperationMutex.withLock {
        checkReady()
        stopScan()
        val elapsed = SystemClock.elapsedRealtime() - lastScanAtMs
        if (elapsed < BleSafety.SCAN_RESTART_COOLDOWN_MS) delay(BleSafety.SCAN_RESTART_COOLDOWN_MS - elapsed)
        // Throws IllegalArgumentException if the scanner is unavailable, for instance when the
        // adapter switches off between checkReady and this line.
        val scanner = requireNotNull(adapter?.bluetoothLeScanner)
        val local = mutableMapOf<String, BleDeviceSnapshot>()
        val cb = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                // device.name is wrapped in runCatching because reading it can throw
                // SecurityException when connect permission is missing on newer Android versions.
                val name = result.scanRecord?.deviceName
                    ?: runCatching { result.device.name }.getOrNull().orEmpty()
                // 1363 (0x0553) is the manufacturer id carried by Joy-Con 2 advertisements
                val manufacturerData = result.scanRecord
                    ?.getManufacturerSpecificData(1363)
                val joyconName = manufacturerData?.let { Joycon2Protocol.displayName(it) }
                // A result is kept when its name passes BleSafety.isSupportedName or its
                // manufacturer data yields a Joycon2 display name.
                if (!BleSafety.isSupportedName(name) && joyconName == null) return
                // A result with a Joycon2 display name that is not a pairing advertisement is
                // dropped, even if its plain name would have passed isSupportedName.
                if (joyconName != null && manufacturerData?.let { Joycon2Protocol.isPairingAdvertisement(it) } != true) return
                val deviceId = result.device.address
                val advertisedName = joyconName ?: name
                // A known device keeps its connection state and packet counters; only name, rssi
                // and, for Joycon2 results, protocol are refreshed. An unknown device starts as
                // DISCONNECTED with a null protocol unless it is a Joycon2 result.
                val snapshot = _devices.value[deviceId]?.copy(
                    name = advertisedName,
                    protocol = if (joyconName != null) BleProtocol.JOYCON2 else _devices.value[deviceId]?.protocol,
                    rssi = result.rssi,
                ) ?: BleDeviceSnapshot(
                    deviceId,
                    advertisedName,
                    BleConnectionState.DISCONNECTED,
                    if (joyconName != null) BleProtocol.JOYCON2 else null,
                    rssi = result.rssi,
                )
                publish(snapshot)
                // The local map is locked because scan callbacks and the final read at the end of
                // scan() can run on different threads.
                synchronized(local) { local[deviceId] = snapshot }
                _found.tryEmit(snapshot)
            }

            // A scan failure is emitted on found only, under the sentinel id "SCAN_ERROR". The
            // devices map is not touched, and scan() keeps waiting until its timeout or a stop
            // signal.
            override fun onScanFailed(errorCode: Int) {
                _found.tryEmit(
                    BleDeviceSnapshot(
                        "SCAN_ERROR",
                        "error $errorCode",
                        BleConnectionState.FAILED,
                        error = "scan_failed_$errorCode",
                    ),
                )
            }
        }
        // This signal is stored before startScan so that a stopScan from another thread can end
        // the wait at once. withTimeoutOrNull returns null when durationMs passes, and the scan
        // then ends normally.
        val signal = CompletableDeferred<Unit>()
        scanStopSignal = signal
        scannerCallback = cb
        lastScanAtMs = SystemClock.elapsedRealtime()
        scanner.startScan(cb)
        try {
            withTimeoutOrNull(durationMs) { signal.await() }
        } finally {
            // The field is cleared only if it still holds this scan's signal, so a signal that
            // belongs to a newer scan is left in place.
            if (scanStopSignal === signal) scanStopSignal = null
            stopScan()
        }
        return synchronized(local) { local.values.toList() }
    }

    // Idempotent and synchronized on the manager. A second call finds the callback already null
    // and only re-completes the signal, which has no effect on a completed deferred. Exceptions
    // from the platform stopScan are swallowed.
    @Synchronized
    @SuppressLint("MissingPermission")
    fun stopScan() {
        scanStopSignal?.complete(Unit)
        val callback = scannerCallback ?: return
        scannerCallback = null
        runCatching { adapter?.bluetoothLeScanner?.stopScan(callback) }
    }

    // If two callers ask for the same device at once, putIfAbsent lets only the first one run
    // connectLocked. The second awaits the same deferred and gets the same snapshot or the same
    // exception. Because Throwable is caught, cancelling the first caller also fails any callers
    // that joined it.
    @SuppressLint("MissingPermission")
    suspend fun connect(deviceId: String): BleDeviceSnapshot {
        val request = CompletableDeferred<BleDeviceSnapshot>()
        val previous = connectionAttempts.putIfAbsent(deviceId, request)
        if (previous != null) {
            Log.i("ZennoNoBle", "CONNECT_DEDUP_JOIN device=$deviceId")
            return previous.await()
        }
        try {
            val snapshot = deviceLocks.computeIfAbsent(deviceId) { Mutex() }.withLock {
                connectLocked(deviceId)
            }
            request.complete(snapshot)
            return snapshot
        } catch (error: Throwable) {
            request.completeExceptionally(error)
            throw error
        } finally {
            // Removes the entry only if it is still this request, so an attempt that started after
            // this one finished is not removed.
            connectionAttempts.remove(deviceId, request)
        }
    }

    // Runs under the per-device mutex. A READY session is returned unchanged. Otherwise a new
    // Session replaces any existing one, and the session's name comes from the last scan snapshot
    // when that name is not blank, otherwise from the device.
    @SuppressLint("MissingPermission")
    private suspend fun connectLocked(deviceId: String): BleDeviceSnapshot {
        checkReady()
        val existing = connections[deviceId]
        if (existing?.state == BleConnectionState.READY) return existing.snapshot()
        stopScan()
        val device = requireNotNull(adapter).getRemoteDevice(deviceId)
        val session = Session(device, deviceId, _devices.value[deviceId]?.name?.takeIf { it.isNotBlank() } ?: runCatching { device.name }.getOrNull().orEmpty())
        synchronized(connections) {
            // A seventh distinct id is refused, but reconnecting an id that already has an entry
            // is allowed. For example, with six entries and a new id the call throws, while with
            // six entries and an existing id it replaces that entry.
            if (!connections.containsKey(deviceId) && connections.size >= 6) error("At most six devices can be connected")
            connections.put(deviceId, session)
        }?.disconnectAndClose("replaced_session")
        try {
            radioOperationMutex.withLock { setupSession(session, deviceId) }
        } catch (error: Throwable) {
            // On failure the new session is torn down, and the map entry is removed only if it
            // still points to this session. The published snapshot is overridden to FAILED with
            // the error message, because closing alone would have published DISCONNECTED.
            session.disconnectAndClose("connect_failure:${error.message ?: error::class.java.simpleName}")
            connections.remove(deviceId, session)
            publish(session.snapshot().copy(state = BleConnectionState.FAILED, error = error.message))
            throw error
        }
        return session.snapshot()
    }

    // Spaces device setups apart. For example, with deviceSetupGapMs of 1,500 and a previous setup
    // that finished 400 ms ago, it waits 1,100 ms. The finally block records completion even after
    // a failed setup, so the next device still waits the full gap.
    private suspend fun setupSession(session: Session, deviceId: String) {
        val setupGapMs = runtimeSettings.current().deviceSetupGapMs
        lastDeviceSetupCompletedAtMs.takeIf { it > 0 }?.let { completedAt ->
            val wait = (setupGapMs - (SystemClock.elapsedRealtime() - completedAt)).coerceAtLeast(0)
            if (wait > 0) {
                Log.i("ZennoNoBle", "DEVICE_SETUP_GAP_WAIT device=$deviceId waitMs=$wait configuredGapMs=$setupGapMs")
                delay(wait)
            }
        }
        try {
            session.connectAndSubscribe()
        } finally {
            lastDeviceSetupCompletedAtMs = SystemClock.elapsedRealtime()
            // The gap setting is read again here only for the log, so the value shown can differ
            // from the one used for the wait above.
            val nextGapMs = runtimeSettings.current().deviceSetupGapMs
            Log.i(
                "ZennoNoBle",
                "DEVICE_SETUP_COMPLETE device=$deviceId state=${session.state} " +
                    "nextGapMs=$nextGapMs",
            )
        }
    }

    // Holds the same per-device mutex as connect, so it waits for an in-flight connect to that
    // device to finish. It then marks the published snapshot DISCONNECTED; this also applies to
    // ids that have no live session, such as a FAILED entry.
    suspend fun disconnect(deviceId: String) {
        deviceLocks.computeIfAbsent(deviceId) { Mutex() }.withLock {
            connections.remove(deviceId)?.disconnectAndClose("manual_disconnect")
            _devices.value[deviceId]?.let { publish(it.copy(state = BleConnectionState.DISCONNECTED)) }
        }
    }

    // Takes a copy of the keys and disconnects each one in parallel on the IO dispatcher. Each
    // call still takes its own per-device lock.
    suspend fun disconnectAll() = coroutineScope {
        connections.keys.toList().map { id -> async(Dispatchers.IO) { disconnect(id) } }.awaitAll()
    }

    // A second call returns at once. Sessions are closed with the non-suspending closeImmediately.
    // Unregistering is wrapped in runCatching because unregisterReceiver throws
    // IllegalArgumentException for a receiver that is not registered.
    fun close() {
        if (closed) return
        closed = true
        stopScan()
        connections.values.forEach { it.closeImmediately("manager_closed") }
        connections.clear()
        runCatching { context.unregisterReceiver(adapterReceiver) }
    }

    // Applies to every session in the map. Sessions without a gatt ignore the request.
    fun applyPreferredPhyToConnected(preferredPhy: String) {
        connections.values.forEach { it.requestPreferredPhy(preferredPhy) }
    }

    // Session fields are touched both by coroutines and by GATT callbacks delivered through cb,
    // which is why most of them are volatile. As an inner class, a Session uses the manager's
    // context, scope, publish, mutexes and timestamps.
    internal inner class Session(val device: BluetoothDevice, val id: String, val name: String) {
        private val cb = SessionCallback(this, this@BleManager)
        val lane = BleCommandQueue()
        private val closeMutex = Mutex()
        @Volatile var gatt: BluetoothGatt? = null
        @Volatile var state = BleConnectionState.DISCONNECTED
        @Volatile var protocol: BleProtocol? = null
        /**
         * 23 is the default BLE ATT MTU. The MTU checks in the legacy and JOYCON2 paths read this
         * value after their MTU request.
         */
        @Volatile var negotiatedMtu = 23
        @Volatile var packets = 0L
        @Volatile var lastPacketAtMs: Long? = null
        var lastStatsPublishAtMs = 0L
        @Volatile var rssi: Int? = _devices.value[id]?.rssi
        @Volatile var packetRateHz = 0.0
        @Volatile var lastPacketGapMs: Long? = null
        var packetWindowStartMs = SystemClock.elapsedRealtime()
        var packetWindowCount = 0L
        val characteristicPacketCounts = ConcurrentHashMap<String, Long>()
        val subscribed = CopyOnWriteArrayList<BluetoothGattCharacteristic>()
        /**
         * This is the single slot for the current GATT operation's waiter. pendingType and
         * pendingTarget describe that operation while it is in flight.
         */
        @Volatile var pending: CompletableDeferred<Pair<Int, Any?>>? = null
        /**
         * Set only by disconnectAndClose, under the session lock, for one specific gatt.
         */
        @Volatile var pendingDisconnect: CompletableDeferred<Int>? = null
        @Volatile var pendingType = ""
        @Volatile var pendingTarget: UUID? = null
        /**
         * closeImmediately increments this on each real close, so each close starts a new
         * generation.
         */
        @Volatile var epoch = 0
        private var healthLogJob: Job? = null
        private var inactivityMonitorJob: Job? = null
        @Volatile var connectedAtMonoMs: Long = 0L
        @Volatile var lastNotificationMonoMs: Long? = null
        @Volatile var lastPacketMonoMs: Long? = null
        @Volatile var hasReceivedNotification: Boolean = false
        @Volatile var inactivityStrikeCount: Int = 0
        @Volatile var inactivityAlerted: Boolean = false

        /**
         * Every state change publishes a fresh snapshot, which is how devices-flow observers see
         * progress through CONNECTING, DISCOVERING, SUBSCRIBING and READY.
         */
        fun state(to: BleConnectionState) {
            state = to
            publish(snapshot())
        }

        /**
         * The characteristic list and count map are copied, so later subscriptions or counts do
         * not change a snapshot that has already been published.
         */
        fun snapshot() = BleDeviceSnapshot(
            deviceId = id,
            name = name,
            state = state,
            protocol = protocol,
            packetsReceived = packets,
            lastPacketAtMs = lastPacketAtMs,
            rssi = rssi,
            packetRateHz = packetRateHz,
            lastPacketGapMs = lastPacketGapMs,
            subscribedCharacteristics = subscribed.map { it.uuid.toString() },
            characteristicPacketCounts = characteristicPacketCounts.toMap(),
        )

        /**
         * Does nothing below API 26 or when gatt is null. Any value other than "2M" maps to the 1M
         * mask. Errors are logged and never thrown, so a rejected PHY request leaves the
         * connection as it is.
         */
        fun requestPreferredPhy(preferredPhy: String) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val phyMask = if (preferredPhy == "2M") {
                BluetoothDevice.PHY_LE_2M_MASK
            } else {
                BluetoothDevice.PHY_LE_1M_MASK
            }
            gatt?.let {
                runCatching {
                    it.setPreferredPhy(phyMask, phyMask, BluetoothDevice.PHY_OPTION_NO_PREFERRED)
                    Log.i(
                        "ZennoNoBle",
                        "PHY_PREFERENCE_REQUEST device=$id preferredPhy=$preferredPhy mask=$phyMask",
                    )
                }.onFailure { error ->
                    Log.w(
                        "ZennoNoBle",
                        "PHY_PREFERENCE_REJECTED device=$id preferredPhy=$preferredPhy error=${error.message}",
                    )
                }
            }
        }

        // Runs one GATT request through the command lane and waits for its callback result.
        private suspend fun operation(
            label: String,
            type: String,
            timeoutMs: Long = 12_000,
            target: UUID? = null,
            closeOnTimeout: Boolean = true,
            start: () -> Boolean,
        ) {
            // Every path rethrows after logging. The lane receives a timeout action, then the body
            // that registers the waiter, calls start and awaits the callback status.
            try {
                lane.execute(
                    label,
                    timeoutMs,
                    {
                        // MTU requests pass closeOnTimeout = false so that a slow MTU exchange
                        // does not tear down the connection.
                        if (closeOnTimeout) closeImmediately("timeout:$label")
                    },
                    {
                        val waiter = CompletableDeferred<Pair<Int, Any?>>()
                        // The waiter is stored before start() runs because the GATT callback can
                        // complete it before start() returns. The slot is cleared on every exit,
                        // but only if it still holds this waiter, so a newer operation's waiter is
                        // never wiped.
                        pending = waiter
                        pendingType = type
                        pendingTarget = target
                        try {
                            Log.i("ZennoNoBle", "OP_START device=$id operation=$label")
                            // When start returns false the operation fails at once without waiting
                            // for a callback.
                            if (!start()) error("$label rejected")
                            val (status, _) = waiter.await()
                            // Any callback status other than GATT_SUCCESS becomes an exception
                            // carrying that status, for example "discover failed status=133".
                            if (status != BluetoothGatt.GATT_SUCCESS) error("$label failed status=$status")
                            Log.i("ZennoNoBle", "OP_OK device=$id operation=$label status=$status")
                        } finally {
                            if (pending === waiter) {
                                pending = null
                                pendingType = ""
                                pendingTarget = null
                            }
                        }
                    },
                )
            } catch (error: Throwable) {
                // Walks the cause chain, so an exception that only wraps a BleOperationTimeout or
                // TimeoutCancellationException deeper in the chain is still logged with
                // outcome=timeout.
                val outcome =
                    generateSequence(error) { it.cause }
                        .any {
                            it is BleOperationTimeout ||
                                it is TimeoutCancellationException
                        }
                        .let { if (it) "timeout" else "callback_or_api_failure" }
                Log.w(
                    "ZennoNoBle",
                    "OP_FAIL device=$id operation=$label outcome=$outcome closeOnTimeout=$closeOnTimeout error=${error.message}"
                )
                throw error
            }
        }

        @SuppressLint("MissingPermission")
        suspend fun connectAndSubscribe() {
            state(BleConnectionState.CONNECTING)
            // Connects with autoConnect off and the LE transport, waiting up to 15 s. On API 26
            // and above the preferred PHY from the runtime settings is passed in; start returns
            // false when connectGatt returns null.
            operation("connect", "connect", 15_000, start = {
                val preferredPhy = runtimeSettings.current().preferredPhy
                val phyMask = if (preferredPhy == "2M") {
                    BluetoothDevice.PHY_LE_2M_MASK
                } else {
                    BluetoothDevice.PHY_LE_1M_MASK
                }
                gatt = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    device.connectGatt(context, false, cb, BluetoothDevice.TRANSPORT_LE, phyMask)
                } else {
                    device.connectGatt(context, false, cb, BluetoothDevice.TRANSPORT_LE)
                }
                Log.i(
                    "ZennoNoBle",
                    "CONNECT_PHY_PREFERENCE device=$id preferredPhy=$preferredPhy mask=$phyMask",
                )
                gatt != null
            })
            // A fixed 500 ms pause separates the completed connect from service discovery.
            delay(500)
            state(BleConnectionState.DISCOVERING)
            operation("discover", "services", BleSafety.SERVICE_DISCOVERY_TIMEOUT_MS, start = { gatt?.discoverServices() == true })
            state(BleConnectionState.SUBSCRIBING)
            // The service list is empty when gatt is null, which leads to the "ADTX notify
            // missing" error below.
            val services = gatt?.services.orEmpty()
            services.forEach { service ->
                val inventory = service.characteristics.joinToString(",") { characteristic ->
                    val descriptors = characteristic.descriptors.joinToString("+") { it.uuid.toString() }
                    "${characteristic.uuid}[props=${characteristic.properties},descriptors=$descriptors]"
                }
                Log.i("ZennoNoBle", "GATT service device=$id service=${service.uuid} characteristics=$inventory")
            }
            // The JOYCON2 service wins over everything else. The legacy service is matched by
            // BleSafety.service, or failing that by any service with an allowlisted
            // characteristic. When neither is found, the code falls through to the ADTX path.
            val joyconService = services.firstOrNull { it.uuid == Joycon2Protocol.service }
            val legacyService = services.firstOrNull { it.uuid == BleSafety.service }
                ?: services.firstOrNull { service ->
                    service.characteristics.any { it.uuid in BleSafety.legacyNotificationAllowlist }
                }
            if (joyconService != null) {
                setupJoycon2(joyconService)
            } else if (legacyService != null) {
                protocol = BleProtocol.LEGACY_IHPSS
                // semgImu is subscribed only when it can notify, followed by a 300 ms pause before
                // the next step.
                legacyService.getCharacteristic(BleSafety.semgImu)
                    ?.takeIf { (it.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 }
                    ?.let {
                        subscribe(it)
                        delay(300)
                    }
                legacyService.getCharacteristic(BleSafety.rawSemg)
                    ?.takeIf { (it.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 }
                    ?.let { it ->
                        // An MTU timeout is logged and setup continues at the negotiated MTU.
                        try {
                            // Only BleOperationTimeout is caught here; any other MTU failure
                            // propagates and fails the whole connect.
                            operation("request_mtu", "mtu", 8_000, closeOnTimeout = false) { gatt?.requestMtu(BleSafety.PREFERRED_MTU) == true }
                        } catch (timeout: BleOperationTimeout) {
                            Log.w(
                                "ZennoNoBle",
                                "MTU_TIMEOUT device=$id; retaining live stream at negotiatedMtu=$negotiatedMtu",
                            )
                        }
                        // The raw stream needs an MTU of at least 247. For example, a device that
                        // negotiates 185 keeps only its semgImu subscription.
                        if (negotiatedMtu >= 247) {
                            subscribe(it)
                            delay(300)
                        } else {
                            Log.w("ZennoNoBle", "RAW_NOTIFY_SKIPPED device=$id mtu=$negotiatedMtu required=247")
                        }
                    }
            }
            // Runs when no JOYCON2 service exists and the legacy path subscribed nothing. If
            // either ADTX characteristic is missing the connect fails; otherwise it subscribes to
            // notify and then writes the start command, waiting up to 15 s for the write callback.
            if (joyconService == null && subscribed.isEmpty()) {
                val notify = services.flatMap { it.characteristics }.firstOrNull { it.uuid == BleSafety.adtxNotify }
                    ?: error("No safe legacy subscriptions; ADTX notify missing")
                val write = services.flatMap { it.characteristics }.firstOrNull { it.uuid == BleSafety.adtxWrite }
                    ?: error("ADTX write missing")
                protocol = BleProtocol.ADTX_ITRI
                subscribe(notify)
                operation("adtx.start", "write", 15_000, target = write.uuid, start = {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // From API 33 writeCharacteristic returns a status code; older APIs set
                        // the value on the characteristic and return a boolean.
                        gatt?.writeCharacteristic(write, PacketDecoder.adtxStartSensing(), BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothGatt.GATT_SUCCESS
                    } else {
                        @Suppress("DEPRECATION")
                        write.value = PacketDecoder.adtxStartSensing()
                        @Suppress("DEPRECATION")
                        gatt?.writeCharacteristic(write) == true
                    }
                })
            }
            // READY is published only after at least one subscription has succeeded. Monitoring
            // starts only after READY.
            if (subscribed.isEmpty()) error("No supported characteristic was subscribed")
            state(BleConnectionState.READY)
            startHealthLogging()
        }

        @SuppressLint("MissingPermission")
        suspend fun setupJoycon2(service: BluetoothGattService) {
            val input = service.getCharacteristic(Joycon2Protocol.input)
                ?: error("Joy-Con 2 input characteristic is missing")
            val write = service.getCharacteristic(Joycon2Protocol.write)
                ?: error("Joy-Con 2 command characteristic is missing")
            if ((input.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
                error("Joy-Con 2 input characteristic cannot notify")
            }
            protocol = BleProtocol.JOYCON2
            // A failed MTU request does not abort the subscription and the
            // IMU activation sequence.
            val joyconMtuProbe = runCatching {
                operation(
                    "joycon.request_mtu",
                    "mtu",
                    timeoutMs = 8_000,
                    closeOnTimeout = false,
                ) { gatt?.requestMtu(247) == true }
            }
            // A cancelled connect stops here instead of going on as a failed MTU request.
            currentCoroutineContext().ensureActive()
            joyconMtuProbe.onFailure { error ->
                Log.w(
                    "ZennoNoBle",
                    "JOYCON_MTU_REQUEST_FAILED device=$id error=${error.message}",
                )
            }
            if (negotiatedMtu < 66) {
                error("Joy-Con 2 needs ATT MTU 66 or larger; negotiated $negotiatedMtu")
            }
            // Subscribes before sending any command. Each feature-init command is preceded by 500
            // ms, including the first. These writes bypass operation() and use no-response writes,
            // so "sent" means only that the local stack accepted the write. A rejected command
            // aborts setup and reports its 1-based index.
            subscribe(input)
            write.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            Joycon2Protocol.featureInitCommands().forEachIndexed { index, command ->
                delay(500L)
                val sent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    gatt?.writeCharacteristic(
                        write,
                        command,
                        BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE,
                    ) == BluetoothGatt.GATT_SUCCESS
                } else {
                    @Suppress("DEPRECATION")
                    write.value = command
                    @Suppress("DEPRECATION")
                    gatt?.writeCharacteristic(write) == true
                }
                if (!sent) error("Joy-Con 2 IMU setup command ${index + 1} was rejected")
            }
            Log.i(
                "ZennoNoBle",
                "JOYCON2_STREAM_ENABLED device=$id characteristic=${input.uuid} mtu=$negotiatedMtu",
            )
        }

        @SuppressLint("MissingPermission")
        suspend fun subscribe(c: BluetoothGattCharacteristic) {
            BleSafety.assertMaySubscribe(c.uuid)
            notificationSubscriptionMutex.withLock {
                val now = SystemClock.elapsedRealtime()
                val subscriptionWait = (
                    lastNotificationSubscriptionAtMs + BleSafety.NOTIFICATION_SUBSCRIPTION_GAP_MS -
                        now
                    ).coerceAtLeast(0L)
                if (lastNotificationSubscriptionAtMs > 0L && subscriptionWait > 0L) {
                    Log.i(
                        "ZennoNoBle",
                        "NOTIFY_SCHEDULE_WAIT device=$id characteristic=${c.uuid} " +
                            "waitMs=$subscriptionWait minGapMs=800",
                    )
                    delay(subscriptionWait)
                }
                val subscriptionStartMs = SystemClock.elapsedRealtime()
                // This is the 1-based position of this characteristic among the session's
                // subscriptions, used only in the log.
                val subscriptionOrder = subscribed.size + 1
                Log.i(
                    "ZennoNoBle",
                    "NOTIFY_SCHEDULE_START device=$id characteristic=${c.uuid} " +
                        "order=$subscriptionOrder minGapMs=800",
                )
                try {
                    // The characteristic is added to subscribed only after the CCCD write
                    // succeeds, so a failed write leaves the list unchanged.
                    enableNotifications(c)
                    subscribed += c
                } catch (error: Throwable) {
                    // A failed subscription still starts the next gap.
                    lastNotificationSubscriptionAtMs = SystemClock.elapsedRealtime()
                    Log.i(
                        "ZennoNoBle",
                        "NOTIFY_SCHEDULE_DONE device=$id characteristic=${c.uuid} " +
                            "order=$subscriptionOrder outcome=failed " +
                            "elapsedMs=${lastNotificationSubscriptionAtMs - subscriptionStartMs} " +
                            "nextGapMs=800",
                    )
                    throw error
                }
                val subscriptionDoneMs = SystemClock.elapsedRealtime()
                lastNotificationSubscriptionAtMs = subscriptionDoneMs
                Log.i(
                    "ZennoNoBle",
                    "NOTIFY_SCHEDULE_DONE device=$id characteristic=${c.uuid} " +
                        "order=$subscriptionOrder outcome=enabled " +
                        "elapsedMs=${subscriptionDoneMs - subscriptionStartMs} " +
                        "nextGapMs=800",
                )
            }
        }

        @SuppressLint("MissingPermission")
        private suspend fun enableNotifications(c: BluetoothGattCharacteristic) {
            val local = gatt?.setCharacteristicNotification(c, true) == true
            if (!local) error("local notify rejected")
            val cccd = c.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")) ?: error("CCCD missing")
            operation("cccd.${c.uuid}", "descriptor", 12_000, target = c.uuid) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    gatt?.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == BluetoothGatt.GATT_SUCCESS
                } else {
                    @Suppress("DEPRECATION")
                    cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    @Suppress("DEPRECATION")
                    gatt?.writeDescriptor(cccd) == true
                }
            }
        }

        private fun startHealthLogging() {
            // The previous job is cancelled first, so each session runs at most one health loop.
            // connectedAtMonoMs and lastNotificationMonoMs are set only if they are still unset.
            healthLogJob?.cancel()
            val nowMono = SystemClock.elapsedRealtime()
            if (connectedAtMonoMs == 0L) {
                connectedAtMonoMs = nowMono
            }
            // Subscription time is the initial inactivity anchor.
            if (lastNotificationMonoMs == null) {
                lastNotificationMonoMs = nowMono
            }
            startInactivityMonitoring()
            healthLogJob = scope.launch {
                healthLoggingLoop()
            }
        }

        private fun startInactivityMonitoring() {
            // The previous monitor is cancelled before a new one is launched in the manager's
            // scope.
            inactivityMonitorJob?.cancel()
            inactivityMonitorJob = scope.launch {
                inactivityMonitoringLoop(this@BleManager)
            }
        }

        suspend fun disconnectAndClose(reason: String = "cleanup") = closeMutex.withLock {
            val gattToClose = synchronized(this) { gatt } ?: run {
                closeImmediately(reason)
                return@withLock
            }
            val needsDisconnect = synchronized(this) {
                gatt === gattToClose && state != BleConnectionState.DISCONNECTED
            }
            if (!needsDisconnect) {
                closeImmediately(reason, expectedGatt = gattToClose, requestDisconnect = false, callbackReceived = true)
                return@withLock
            }
            // Register the waiter before calling disconnect(); it belongs to
            // this session and this gatt only.
            val callbackSignal = CompletableDeferred<Int>()
            // The check is repeated under the lock, because another path may have closed or
            // replaced the gatt since the check above.
            val registered = synchronized(this) {
                if (gatt === gattToClose && state != BleConnectionState.DISCONNECTED) {
                    pendingDisconnect = callbackSignal
                    true
                } else {
                    false
                }
            }
            if (!registered) {
                closeImmediately(reason, expectedGatt = gattToClose, requestDisconnect = false, callbackReceived = true)
                return@withLock
            }
            val waitStartedMs = SystemClock.elapsedRealtime()
            val disconnectIssued = runCatching { gattToClose.disconnect() }
                .onFailure { error ->
                    Log.w(
                        "ZennoNoBle",
                        "GATT_DISCONNECT_CALL_FAILED device=$id reason=$reason " +
                            "error=${error.message}",
                    )
                }.isSuccess
            val waitLimitMs = DISCONNECT_CALLBACK_TIMEOUT_MS
            Log.i(
                "ZennoNoBle",
                "GATT_DISCONNECT_BEGIN device=$id reason=$reason " +
                    "disconnectIssued=$disconnectIssued waitLimitMs=$waitLimitMs",
            )
            // The wait happens only when disconnect() did not throw. For example, if disconnect()
            // throws, the session closes immediately with disconnectAlreadyIssued=false and
            // callbackReceived=false.
            val callbackStatus = if (disconnectIssued) {
                withTimeoutOrNull(
                    waitLimitMs,
                ) { callbackSignal.await() }
            } else {
                null
            }
            // A null status means the 3 s wait ran out, or the disconnect call failed and no wait
            // happened.
            val callbackReceived = callbackStatus != null
            if (!callbackReceived) {
                Log.w(
                    "ZennoNoBle",
                    "GATT_DISCONNECT_FALLBACK device=$id reason=$reason " +
                        "waitMs=${SystemClock.elapsedRealtime() - waitStartedMs} " +
                        "callbackReceived=false",
                )
            }
            synchronized(this) {
                // The slot is cleared only if it still holds this waiter.
                if (pendingDisconnect === callbackSignal) pendingDisconnect = null
            }
            // Close whether or not the disconnect callback arrived.
            closeImmediately(
                reason,
                expectedGatt = gattToClose,
                requestDisconnect = false,
                disconnectAlreadyIssued = disconnectIssued,
                callbackReceived = callbackReceived,
            )
            Unit
        }

        /**
         * Idempotent: it returns early if the gatt differs from expectedGatt, or if the session is
         * already DISCONNECTED with no gatt. requestDisconnect defaults to true only when no
         * expectedGatt is given, so direct callers get a disconnect before close, while
         * disconnectAndClose passes false because it already issued one. For example, a timeout
         * during CONNECTING with gatt set calls disconnect() and then close().
         */
        @Synchronized
        fun closeImmediately(
            reason: String = "cleanup",
            expectedGatt: BluetoothGatt? = null,
            requestDisconnect: Boolean = expectedGatt == null,
            disconnectAlreadyIssued: Boolean = false,
            callbackReceived: Boolean = false,
        ) {
            val gattToClose = gatt
            val stateAtClose = state
            if (expectedGatt != null && gattToClose !== expectedGatt) {
                // The expected gatt was already replaced; leave the current one alone.
                Log.i(
                    "ZennoNoBle",
                    "GATT_CLOSE_SKIP device=$id reason=$reason staleGatt=true",
                )
                return
            }
            if (gattToClose == null && stateAtClose == BleConnectionState.DISCONNECTED) return
            epoch += 1
            healthLogJob?.cancel(); healthLogJob = null
            inactivityMonitorJob?.cancel(); inactivityMonitorJob = null
            // Cancelling the pending waiter makes an operation that is still awaiting it throw, so
            // it stops right away.
            pending?.cancel(); pending = null; pendingType = ""; pendingTarget = null
            pendingDisconnect?.cancel(); pendingDisconnect = null
            // gatt is cleared before disconnect() and close() run, so code reading gatt after this
            // point sees null rather than a closing handle.
            gatt = null
            val issueFallbackDisconnect = requestDisconnect &&
                gattToClose != null &&
                stateAtClose != BleConnectionState.DISCONNECTED
            val actualDisconnectIssued = disconnectAlreadyIssued || issueFallbackDisconnect
            Log.i(
                "ZennoNoBle",
                "GATT_CLOSE device=$id reason=$reason state=$stateAtClose " +
                    "disconnectIssued=$actualDisconnectIssued " +
                    "callbackReceived=$callbackReceived",
            )
            if (issueFallbackDisconnect) runCatching { gattToClose?.disconnect() }
            runCatching { gattToClose?.close() }
            // The session always ends DISCONNECTED, which also publishes a final snapshot.
            state(BleConnectionState.DISCONNECTED)
        }
    }

    companion object {
        /**
         * Upper bound on how long disconnectAndClose waits for the disconnect callback before
         * closing anyway.
         */
        private const val DISCONNECT_CALLBACK_TIMEOUT_MS = 3_000L
    }
}
