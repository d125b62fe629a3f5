/*
 * Drives a Bluetooth LE connection test through the UnityBluetoothLE plugin and tracks each device
 * as a Session keyed by its upper-cased address. Calls go out to the plugin, mostly on the main
 * thread. Results come back as '~'-separated strings into onUnityMessage, which advances the
 * session's state string and schedules the next step after a fixed delay on the IO scope. The
 * required order is scan (which initializes the plugin and fills the discovered map), then start
 * per device, then stop or close. Each delayed step first checks that its session is still the
 * registered one and still in the expected state, so a stopped or replaced session is left alone.
 */
package com.zennono.biosignal.ble

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothGatt
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import com.zennono.biosignal.protocol.PacketDecoder
import com.zennono.biosignal.signal.OrientationProcessor
import com.shatalmic.unityandroidbluetoothlelib.UnityBluetoothLE
import com.unity3d.player.UnityPlayer
import java.util.ArrayDeque
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject

/**
 * Developer-only adapter that drives the Unity BLE JAR through the same per-device
 * scan / connect / MTU / subscribe / read flow as the Unity StartingExample, on a
 * path separate from the production protocol manager.
 *
 * It is a JAR/protocol compatibility test, not execution of the Unity managed C#
 * runtime or its closure behavior.
 */
class UnityBleCompatTest(private val context: Context) {

    /**
     * One scan result: deviceId is the upper-cased address from a DiscoveredPeripheral message,
     * and rssi is null when the fourth field is missing or not an integer.
     */
    data class DiscoveredDevice(
        val deviceId: String,
        val name: String,
        val rssi: Int?,
    )

    /**
     * SupervisorJob keeps one failed delayed step or polling loop from cancelling the others;
     * close() cancels the whole scope, after which nothing launched here runs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Guards scan, start, state, stopScan and every Session.snapshot; stop() and onUnityMessage do
     * not take it.
     */
    private val lock = Any()
    /**
     * Maps each address to its scan result. A new scan clears it only when no session is active,
     * so running sessions keep their entries and start() can require the address to be present.
     */
    private val discovered = ConcurrentHashMap<String, DiscoveredDevice>()
    /**
     * Active sessions keyed by sessionKey. isCurrent compares identity against this map, so
     * removing or replacing an entry makes that session's pending coroutines do nothing.
     */
    private val sessions = ConcurrentHashMap<String, Session>()
    /**
     * One periodic health-log job per address; start() cancels any earlier job for the same
     * address before storing the new one.
     */
    private val healthJobs = ConcurrentHashMap<String, Job>()
    /**
     * One RSSI polling loop per address, created by startRssiPolling and cancelled by stop() or
     * close().
     */
    private val rssiJobs = ConcurrentHashMap<String, Job>()
    /**
     * Shared by all sessions; calculate receives the device id with each sample.
     */
    private val orientation = OrientationProcessor()

    @Volatile private var initialized = false
    @Volatile private var scanning = false
    /**
     * Null until the first scan initializes it, and it stays set after stop() de-initializes, so a
     * later scan reuses the same getInstance result.
     */
    @Volatile internal var plugin: UnityBluetoothLE? = null
    /**
     * The last snapshot of a stopped session, returned by state() when no session remains; it
     * starts as the idle template.
     */
    @Volatile private var lastState = idleState()

    /**
     * Per-device progress record. state and pendingOperation are free-form strings written by
     * start(), onUnityMessage and the delayed coroutines, and the delayed steps compare state by
     * exact string to decide whether to proceed.
     */
    internal inner class Session(
        val deviceId: String,
        val deviceName: String,
    ) {
        @Volatile
        var state: String = "CONNECTING"

        @Volatile
        var pendingOperation: String? = "connectGatt"

        // 23 is the default BLE ATT MTU, kept until MtuChanged reports the negotiated value.
        @Volatile
        var mtu: Int = 23

        // Counts 3A01 values decoded from Base64, whether they came from the initial read or from
        // notifications; packetCount3A11 counts 3A11 notifications the same way.
        val packetCount = AtomicLong(0)
        val packetCount3A11 = AtomicLong(0)
        val rssiReadCount = AtomicLong(0)

        @Volatile
        var lastRssi: Int? = null

        // Both lists are guarded by synchronizing on the list itself, and duplicate entries are
        // skipped on insert.
        val services = mutableListOf<String>()
        val characteristics = mutableListOf<String>()
        // Bounded log of at most MAX_HISTORY entries, oldest dropped first. It has its own monitor
        // because log() runs from callbacks and coroutines that do not hold the class lock.
        private val history = ArrayDeque<JSONObject>()
        val startedAtMs = System.currentTimeMillis()
        // Monotonic start time used for elapsedMs, so wall-clock changes do not affect it;
        // startedAtMs is wall time and also orders sessions in state().
        val startedAtMonoMs = SystemClock.elapsedRealtime()
        @Volatile var lastPacketMonoMs: Long? = null
        @Volatile var last3A11PacketMonoMs: Long? = null
        // Both 3A01 and 3A11 must be discovered before targetFound flips and the MTU step is
        // scheduled; targetFound keeps that step from being scheduled twice.
        @Volatile var primaryFound = false
        @Volatile var secondaryFound = false
        @Volatile var targetFound = false
        // Set by the first startRssiPolling call so that later calls return early.
        @Volatile var rssiPollingStarted = false
        // Completed by the DisconnectedPeripheral callback; stop() waits on it through
        // awaitDisconnect.
        @Volatile var disconnectSignal = CompletableDeferred<Unit>()
        @Volatile var posePitchDeg: Double? = null
        @Volatile var poseRollDeg: Double? = null
        @Volatile var lastPoseMonoMs: Long? = null

        // Appends to the bounded history and mirrors the line to Logcat with the current state. It
        // does not need the class lock.
        fun log(message: String) {
            val entry = JSONObject()
                .put("atMs", System.currentTimeMillis())
                .put("message", message)
            synchronized(history) {
                history.addLast(entry)
                // With MAX_HISTORY 48, the 49th entry evicts the first, so the log always holds
                // the 48 newest lines.
                while (history.size > MAX_HISTORY) history.removeFirst()
            }
            Log.i(TAG, "device=$deviceId state=$state $message")
        }

        // Builds the JSON view under the class lock. Ages are computed from the monotonic clock at
        // call time: a packet stamped at 10_000 and read at 12_500 reports lastPacketAgeMs 2500.
        // Null timestamps become JSON null, and log entries are re-parsed copies, so the returned
        // array shares no objects with the live history.
        fun snapshot(): JSONObject = synchronized(lock) {
            JSONObject()
                .put("deviceId", deviceId)
                .put("deviceName", deviceName)
                .put("state", state)
                .put("pendingOperation", pendingOperation ?: JSONObject.NULL)
                .put("mtu", mtu)
                .put(
                    "packetCounts",
                    JSONObject()
                        .put("3A01", packetCount.get())
                        .put("3A11", packetCount3A11.get()),
                )
                .put("rssiReadCount", rssiReadCount.get())
                .put("lastRssi", lastRssi ?: JSONObject.NULL)
                .put("services", JSONArray(synchronized(services) { services.toList() }))
                .put("characteristics", JSONArray(synchronized(characteristics) { characteristics.toList() }))
                .put("scanning", scanning)
                .put("discoveredDevices", discoveredJson())
                .put("startedAtMs", startedAtMs)
                .put(
                    "lastPacketAgeMs",
                    lastPacketMonoMs?.let { SystemClock.elapsedRealtime() - it }
                        ?: JSONObject.NULL,
                )
                .put(
                    "last3A11PacketAgeMs",
                    last3A11PacketMonoMs?.let { SystemClock.elapsedRealtime() - it }
                        ?: JSONObject.NULL,
                )
                .put("posePitchDeg", posePitchDeg ?: JSONObject.NULL)
                .put("poseRollDeg", poseRollDeg ?: JSONObject.NULL)
                .put(
                    "poseAgeMs",
                    lastPoseMonoMs?.let { SystemClock.elapsedRealtime() - it }
                        ?: JSONObject.NULL,
                )
                .put("elapsedMs", SystemClock.elapsedRealtime() - startedAtMonoMs)
                .put("log", JSONArray(synchronized(history) { history.map { JSONObject(it.toString()) } }))
            .put("initialized", initialized)
        }
    }

    /**
     * Initializes the plugin on first use, then starts a scan whose results arrive as
     * DiscoveredPeripheral messages. Throws IllegalStateException if a scan is already running.
     */
    fun scan(activity: Activity): JSONObject = synchronized(lock) {
        check(!scanning) { "Unity plugin scan is already active" }
        ensureInitialized(activity)
        // Keeps the map while sessions exist, so their addresses stay known and start() for
        // another device still sees earlier results.
        if (sessions.isEmpty()) {
            discovered.clear()
        }
        scanning = true
        managerLog("Unity JAR androidBluetoothScanForPeripheralsWithServices(\"\", false, 0xFF) activeSessions=${sessions.keys.sorted()}")
        // The scan runs until stopScan, stop or close, or until the first DiscoveredCharacteristic
        // callback of any session turns it off.
        plugin!!.androidBluetoothScanForPeripheralsWithServices("", false, SCAN_RECORD_TYPE)
        state()
    }

    /**
     * Registers a session for an address found by the last scan and returns the combined state at
     * once; the connect itself happens 500 ms later on the IO scope. Missing permissions, an
     * uninitialized plugin, an existing session for the address or an unknown address each throw
     * IllegalStateException.
     */
    fun start(
        activity: Activity,
        deviceId: String,
        deviceName: String,
    ): JSONObject = synchronized(lock) {
        check(adapterPermissionGranted()) { "Bluetooth scan/connect permission is missing" }
        check(initialized) { "Run the Unity JAR scan first so its device map contains this address" }

        // Normalized as sessionKey does, so lower-case or padded input maps to the same key as the
        // upper-cased scan result.
        val address = sessionKey(deviceId)
        check(!sessions.containsKey(address)) { "Unity compatibility session for $address is already active" }
        check(discovered.containsKey(address)) {
            "Address $address was not found by the Unity JAR scan; scan again"
        }

        ensureCurrentActivity(activity)
        // A blank deviceName falls back to the scanned name, or to an empty string if there is
        // none.
        val name = deviceName.ifBlank { discovered[address]?.name.orEmpty() }

        val session = Session(address, name)
        session.state = "WAITING_CONNECT_DELAY"
        session.pendingOperation = "unitySampleDelay:500ms"
        sessions[address] = session
        session.log("Selected device; C# SetState(Connect, 0.5f)")
        if (sessions.size > 1) {
            session.log(
                "PARALLEL_JAR_STRESS: same per-device StartingExample flow is running concurrently; " +
                    "JAR callbacks include device address. This does not execute the Unity managed C# " +
                    "runtime or emulate caller-specific delegate closures.",
            )
        }

        // After 500 ms, connects only if the session is still registered and nothing has moved it
        // out of WAITING_CONNECT_DELAY in the meantime.
        scope.launch {
            delay(500L)
            if (!isCurrent(session) || session.state != "WAITING_CONNECT_DELAY") return@launch
            session.state = "CONNECTING"
            session.pendingOperation = "connectGatt"
            session.log("C# ConnectToPeripheral(address) -> Android JAR androidBluetoothConnectToPeripheral")
            session.log("JAR connectGatt(autoConnect=false, TRANSPORT_LE) is posted to the Unity main Activity")
            withContext(Dispatchers.Main.immediate) {
                connectToPeripheral(this@UnityBleCompatTest, address)
            }
        }
        // Cancels any leftover job for this address before replacing it, so one health loop runs
        // per address.
        healthJobs[address]?.cancel()
        healthJobs[address] = scope.launch {
            // Periodic health log while this session is the current one.
            while (isActive && isCurrent(session)) {
                delay(10_000L)
                if (!isCurrent(session)) break
                // -1 marks that no packet has arrived yet.
                val idle3A01 = session.lastPacketMonoMs?.let { SystemClock.elapsedRealtime() - it } ?: -1L
                val idle3A11 = session.last3A11PacketMonoMs?.let { SystemClock.elapsedRealtime() - it } ?: -1L
                val idlePose = session.lastPoseMonoMs?.let { SystemClock.elapsedRealtime() - it } ?: -1L
                session.log(
                    "HEALTH state=${session.state} pending=${session.pendingOperation ?: "none"} " +
                        "mtu=${session.mtu} 3A01=${session.packetCount.get()} " +
                        "idle3A01Ms=$idle3A01 3A11=${session.packetCount3A11.get()} " +
                        "idle3A11Ms=$idle3A11 posePitch=${session.posePitchDeg ?: "none"} " +
                        "poseRoll=${session.poseRollDeg ?: "none"} poseIdleMs=$idlePose " +
                        "RSSI_reads=${session.rssiReadCount.get()} lastRSSI=${session.lastRssi ?: "none"}",
                )
            }
        }
        state()
    }

    /**
     * Returns the oldest session's snapshot as the top-level object, or a copy of lastState when
     * there is none. Every session's snapshot is listed under "sessions", and the global flags are
     * overwritten with their current values.
     */
    fun state(): JSONObject = synchronized(lock) {
        val all = sessions.values.sortedBy { it.startedAtMs }
        (all.firstOrNull()?.snapshot() ?: JSONObject(lastState.toString())).apply {
            put("sessions", JSONArray(all.map { it.snapshot() }))
            put("initialized", initialized)
            put("scanning", scanning)
            put("discoveredDevices", discoveredJson())
        }
    }

    /**
     * When no scan is running, only returns state. Initialization and the discovered map are kept,
     * so start() can still be called.
     */
    fun stopScan(activity: Activity): JSONObject = synchronized(lock) {
        if (scanning) {
            ensureCurrentActivity(activity)
            plugin?.androidBluetoothStopScan()
            scanning = false
            managerLog("Unity JAR androidBluetoothStopScan; initialized state and discovered device map retained")
        }
        state()
    }

    /**
     * Suspends instead of taking the class lock. Sessions are torn down one at a time, oldest
     * first: each disconnect goes out on the main thread, the session waits up to 3 s for
     * DisconnectedPeripheral, and it is force-closed if none arrives. Then any scan is stopped and
     * the plugin de-initialized.
     */
    suspend fun stop(activity: Activity?): JSONObject {
        sessions.values.sortedBy { it.startedAtMs }.forEach { session ->
            if (!isCurrent(session)) return@forEach
            session.state = "DISCONNECTING"
            session.pendingOperation = "userDisconnect"
            session.log("C# DisconnectPeripheral(address) requested by STOP TEST")
            // A missing Activity or a plugin exception is only logged, and the wait below still
            // runs, so cleanup reaches the timeout path.
            runCatching {
                withContext(Dispatchers.Main.immediate) {
                    val uiActivity =
                        checkNotNull(activity) {
                            "The app Activity is unavailable; keep the test page in the foreground"
                        }
                    ensureCurrentActivity(uiActivity)
                    plugin?.androidBluetoothDisconnectPeripheral(session.deviceId)
                }
            }.onFailure {
                session.log("STOP TEST disconnect request failed: ${it.message}")
            }
            try {
                // On timeout, forceCloseGatt removes the plugin's GATT handle directly.
                withTimeout(3_000L) { awaitDisconnect(session) }
            } catch (e: TimeoutCancellationException) {
                session.log("STOP cleanup did not receive DisconnectedPeripheral within 3000ms; force closing the JAR GATT handle")
                forceCloseGatt(session.deviceId)
            }
            healthJobs.remove(session.deviceId)?.cancel()
            rssiJobs.remove(session.deviceId)?.cancel()
            session.pendingOperation = null
            session.state = "STOPPED"
            session.log("Unity compatibility session stopped")
            // Keeps the final snapshot so state() can still report this session after it is
            // removed.
            lastState = session.snapshot()
            // The two-argument remove deletes the entry only if the map still holds this exact
            // session.
            sessions.remove(session.deviceId, session)
        }
        if (scanning) {
            withContext(Dispatchers.Main.immediate) {
                plugin?.androidBluetoothStopScan()
            }
            scanning = false
        }
        // De-initialization needs an Activity. If activity is null, checkNotNull throws here and
        // the exception leaves stop().
        if (initialized) {
            withContext(Dispatchers.Main.immediate) {
                val uiActivity =
                    checkNotNull(activity) {
                        "The app Activity is unavailable; keep the test page in the foreground"
                    }
                ensureCurrentActivity(uiActivity)
                plugin?.androidBluetoothDeInitialize()
            }
            initialized = false
            // Passes null to the bridge in place of this instance's receiver and resets
            // UnityPlayer.currentActivity, so the next scan goes through ensureInitialized again.
            UnityPackageMessageBridge.install(null)
            UnityPlayer.currentActivity = null
        }
        return state()
    }

    /**
     * Synchronous teardown. It cancels all jobs and issues stop and disconnect calls on the
     * caller's thread, swallowing their exceptions and not waiting for callbacks. It then
     * force-closes each GATT handle, resets the flags and cancels the scope, so this instance
     * launches no further work.
     */
    fun close() {
        healthJobs.values.forEach { it.cancel() }
        rssiJobs.values.forEach { it.cancel() }
        if (sessions.isNotEmpty()) {
            runCatching { plugin?.androidBluetoothStopScan() }
            sessions.values.forEach { session ->
                runCatching { plugin?.androidBluetoothDisconnectPeripheral(session.deviceId) }
                forceCloseGatt(session.deviceId)
            }
        }
        runCatching { if (initialized) plugin?.androidBluetoothDeInitialize() }
        sessions.clear()
        healthJobs.clear()
        rssiJobs.clear()
        scanning = false
        initialized = false
        UnityPackageMessageBridge.install(null)
        UnityPlayer.currentActivity = null
        scope.cancel()
    }

    /**
     * After the first call, this only updates the Activity. The bridge is installed before
     * androidBluetoothInitialize, so messages produced during initialization can reach
     * onUnityMessage.
     */
    private fun ensureInitialized(activity: Activity) {
        ensureCurrentActivity(activity)
        if (initialized) return
        UnityPackageMessageBridge.install(unityMessageReference(this))
        plugin = UnityBluetoothLE.getInstance()
        plugin!!.androidBluetoothInitialize(true, false)
        initialized = true
        managerLog("Unity JAR androidBluetoothInitialize(true, false)")
    }

    /**
     * The plugin calls below read UnityPlayer.currentActivity, so it is set before each call.
     */
    private fun ensureCurrentActivity(activity: Activity) {
        UnityPlayer.currentActivity = activity
    }

    /**
     * Below Android 12 (API 31) the runtime BLUETOOTH_SCAN and BLUETOOTH_CONNECT permissions do
     * not exist, so the check passes.
     */
    private fun adapterPermissionGranted(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        return context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) ==
            PackageManager.PERMISSION_GRANTED &&
            context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED
    }

    /**
     * Receives every plugin message and ignores anything not addressed to
     * BluetoothLEReceiver.OnBluetoothMessage. Each branch checks the field count before indexing,
     * finds the session by address, updates its state and, for connect-flow steps, launches the
     * next delayed call. For example, "MtuChanged~<address>~185" sets mtu to 185 and schedules the
     * subscribe 100 ms later.
     */
    internal fun onUnityMessage(gameObject: String, method: String, message: String) {
        // JAR messages are '~'-separated: the callback name first, then its arguments.
        if (gameObject != UNITY_GAME_OBJECT || method != UNITY_CALLBACK) return
        val parts = message.split('~')
        when (parts.firstOrNull()) {
            "Initialized" -> managerLog("Unity JAR Initialized callback")
            "DeInitialized" -> managerLog("Unity JAR DeInitialized callback")
            "DiscoveredPeripheral" -> if (parts.size >= 3) {
                // Upper-cased to match sessionKey, so findSession and start() agree on the key.
                val id = parts[1].uppercase()
                val name = parts[2]
                val rssi = parts.getOrNull(3)?.toIntOrNull()
                // put returns the previous value, so null means the address is new; repeated
                // advertisements update rssi without logging again.
                val firstSighting = discovered.put(id, DiscoveredDevice(id, name, rssi)) == null
                if (firstSighting && isTargetDevice(name)) {
                    managerLog("Unity scan found $id name=$name rssi=${rssi ?: "-"}")
                }
            }
            "ConnectedPeripheral" -> findSession(parts.getOrNull(1))?.let { session ->
                session.pendingOperation = "discoverServices"
                session.state = "DISCOVERING"
                session.log("ConnectedPeripheral callback; Unity JAR calls discoverServices() immediately after sending this message")
            }
            "DiscoveredService" -> if (parts.size >= 3) {
                findSession(parts[1])?.let { session ->
                    synchronized(session.services) {
                        // Repeated service callbacks do not duplicate entries.
                        if (parts[2] !in session.services) session.services += parts[2]
                    }
                    // The match ignores case, so any casing of the service UUID still reaches
                    // SERVICES_DISCOVERED.
                    if (parts[2].equals(TARGET_SERVICE, true)) {
                        session.pendingOperation = null
                        session.state = "SERVICES_DISCOVERED"
                        session.log("service callback ${parts[2]}; JAR requests CONNECTION_PRIORITY_BALANCED before enumerating callbacks")
                    } else {
                        session.log("service callback ${parts[2]}")
                    }
                }
            }
            "DiscoveredCharacteristic" -> if (parts.size >= 4) {
                findSession(parts[1])?.let { session ->
                    val service = parts[2].lowercase()
                    val characteristic = parts[3].lowercase()
                    synchronized(session.characteristics) {
                        val value = "$service/$characteristic"
                        if (value !in session.characteristics) session.characteristics += value
                    }
                    // The first characteristic callback from any session stops the shared scan,
                    // which also ends discovery for devices not yet found.
                    if (scanning) {
                        plugin?.androidBluetoothStopScan()
                        scanning = false
                        session.log("C# StartingExample calls StopScan() on the first characteristic callback")
                    }
                    session.log("characteristic callback service=$service characteristic=$characteristic")
                    if (service == TARGET_SERVICE && characteristic == TARGET_CHARACTERISTIC) {
                        session.primaryFound = true
                    }
                    if (service == TARGET_SERVICE && characteristic == SECONDARY_DISCOVERY_CHARACTERISTIC) {
                        session.secondaryFound = true
                    }
                    // Fires once per session. If 3A01 arrives first and then 3A11, the 3A11
                    // callback schedules the MTU step, and targetFound blocks any repeat.
                    if (
                        service == TARGET_SERVICE &&
                        session.primaryFound &&
                        session.secondaryFound &&
                        !session.targetFound
                    ) {
                        session.targetFound = true
                        session.state = "WAITING_MTU_DELAY"
                        session.pendingOperation = "unitySampleDelay:2000ms"
                        session.log("3A01 and 3A11 found; StartingExample ButtonUUID + LedUUID discovery gate; C# SetState(RequestMTU, 2f)")
                        scope.launch {
                            delay(2_000L)
                            // Skips the step if the session was stopped, replaced or moved to
                            // another state during the 2 s wait.
                            if (!isCurrent(session) || session.state != "WAITING_MTU_DELAY") return@launch
                            session.state = "REQUESTING_MTU"
                            session.pendingOperation = "requestMtu:185"
                            session.log("C# RequestMtu(address, 185); JAR ignores requestMtu() Boolean result")
                            withContext(Dispatchers.Main.immediate) {
                                requestMtu(this@UnityBleCompatTest, session)
                            }
                        }
                    }
                }
            }
            "MtuChanged" -> if (parts.size >= 3) {
                findSession(parts[1])?.let { session ->
                    session.mtu = parts[2].toIntOrNull() ?: session.mtu
                    session.pendingOperation = "unitySampleDelay:100ms"
                    session.state = "WAITING_SUBSCRIBE_DELAY"
                    session.log("MtuChanged callback mtu=${session.mtu}; C# SetState(Subscribe, 0.1f)")
                    scope.launch {
                        delay(100L)
                        if (!isCurrent(session) || session.state != "WAITING_SUBSCRIBE_DELAY") return@launch
                        session.state = "SUBSCRIBING"
                        session.pendingOperation = "cccd:3A01"
                        session.log("C# SubscribeCharacteristicWithDeviceAddress(address, 3A00, 3A01)")
                        withContext(Dispatchers.Main.immediate) {
                            subscribeCharacteristic(this@UnityBleCompatTest, session)
                        }
                    }
                }
            }
            "DidUpdateNotificationStateForCharacteristic" -> if (parts.size >= 3) {
                findSession(parts[1])?.let { session ->
                    if (parts[2].equals(TARGET_CHARACTERISTIC, true)) {
                        session.pendingOperation = null
                        session.state = "STREAMING"
                        session.log("descriptor-write success callback for 3A01; C# then calls ReadCharacteristic(3A01), schedules ReadRSSI, and the extended test queues 3A11 after 300 ms")
                        session.log("C# ReadCharacteristic(address, 3A00, 3A01) initial read")
                        session.pendingOperation = "read:3A01 + unityTestDelay:300ms"
                        scope.launch {
                            withContext(Dispatchers.Main.immediate) {
                                readCharacteristic(this@UnityBleCompatTest, session)
                            }
                        }
                        startRssiPolling(session)
                        scope.launch {
                            delay(300L)
                            // Proceeds in any state except the terminal ones, unlike the other
                            // delayed steps, which each require one exact state.
                            if (
                                isCurrent(session) &&
                                session.state !in setOf("DISCONNECTING", "DISCONNECTED", "STOPPED")
                            ) {
                                session.state = "SUBSCRIBING_3A11"
                                session.pendingOperation = "cccd:3A11"
                                session.log("EXTENDED TEST (beyond StartingExample): subscribe 3A11, serialized 300 ms after 3A01 descriptor callback")
                                withContext(Dispatchers.Main.immediate) {
                                    subscribeSecondaryCharacteristic(this@UnityBleCompatTest, session)
                                }
                            }
                        }
                    } else if (parts[2].equals(SECONDARY_DISCOVERY_CHARACTERISTIC, true)) {
                        session.pendingOperation = null
                        session.state = "STREAMING"
                        session.log("descriptor-write success callback for extended 3A11 subscription")
                    }
                }
            }
            "DidUpdateValueForCharacteristic" -> if (parts.size >= 4) {
                findSession(parts[1])?.let { session ->
                    if (
                        parts[2].equals(TARGET_CHARACTERISTIC, true) ||
                        parts[2].equals(SECONDARY_DISCOVERY_CHARACTERISTIC, true)
                    ) {
                        val secondary =
                            parts[2].equals(SECONDARY_DISCOVERY_CHARACTERISTIC, true)
                        // A value that arrives while the session is still SUBSCRIBING also starts
                        // polling; startRssiPolling returns early if polling has already begun.
                        if (!secondary && session.state == "SUBSCRIBING") {
                            startRssiPolling(session)
                        }
                        // Undecodable Base64 is logged and is not counted as a packet.
                        runCatching {
                            Base64.decode(parts[3], Base64.DEFAULT)
                        }.onSuccess { bytes ->
                        if (secondary) {
                            session.packetCount3A11.incrementAndGet()
                            session.last3A11PacketMonoMs = SystemClock.elapsedRealtime()
                            if (session.packetCount3A11.get() == 1L) {
                                session.log("first decoded extended 3A11 value (notification) bytes=${bytes.size}")
                            }
                        } else {
                            session.packetCount.incrementAndGet()
                            val arrivedAt = SystemClock.elapsedRealtime()
                            session.lastPacketMonoMs = arrivedAt
                            // An orientation failure is logged on its own, so the packet still
                            // counts and lastPacketMonoMs is still updated.
                            runCatching {
                                val packet = PacketDecoder.legacy3a01(bytes)
                                val pose =
                                    orientation.calculate(
                                        packet.accX,
                                        packet.accY,
                                        packet.accZ,
                                        session.deviceId,
                                    )
                                session.posePitchDeg = pose.pitch
                                session.poseRollDeg = pose.roll
                                session.lastPoseMonoMs = arrivedAt
                            }.onFailure {
                                session.log("3A01 orientation decode error: ${it.message}")
                            }
                            if (session.packetCount.get() == 1L) {
                                session.log("first decoded C# 3A01 value (read or notification) bytes=${bytes.size}")
                            }
                        }
                        }.onFailure {
                            session.log("C# Base64 decode error characteristic=${if (secondary) "3A11" else "3A01"}: ${it.message}")
                        }
                    }
                }
            }
            "DisconnectedPeripheral" -> findSession(parts.getOrNull(1))?.let { session ->
                session.disconnectSignal.complete(Unit)
                session.pendingOperation = null
                session.state = "DISCONNECTED"
                session.log("DisconnectedPeripheral callback")
            }
            "DidReadRSSI" -> if (parts.size >= 3) {
                findSession(parts[1])?.let { session ->
                    parts[2].toIntOrNull()?.let { rssi ->
                        session.lastRssi = rssi
                        session.rssiReadCount.incrementAndGet()
                        session.log("C# ReadRSSI callback: $rssi dBm")
                    }
                }
            }
            "Error" -> {
                // The Error callback carries no device address, so it is logged
                // globally instead of being attached to a session.
                managerLog("Unity JAR address-less Error callback; concurrent device attribution is unknown: ${parts.drop(1).joinToString("~")}")
            }
            "Log" -> Unit
            else -> managerLog("Unity message ${parts.firstOrNull() ?: "empty"}")
        }
    }

    /**
     * Normalizes the incoming address the same way start() does, so callbacks with lower-case
     * addresses still find the session.
     */
    private fun findSession(deviceId: String?): Session? =
        deviceId?.let { sessions[sessionKey(it)] }

    /**
     * Identity check: true only while this exact Session object is registered, so after a stop and
     * restart for the same address, the old session's coroutines stop acting.
     */
    private fun isCurrent(session: Session): Boolean =
        sessions[sessionKey(session.deviceId)] === session

    private fun sessionKey(deviceId: String): String = deviceId.trim().uppercase()

    /**
     * Uses reflection to reach the plugin's private deviceGattMap, removes the entry whose key
     * matches the address ignoring case, and disconnects and closes that BluetoothGatt. A missing
     * field or a null plugin throws inside runCatching and is logged as a warning. A value that is
     * not a map makes the cast return null, and the method returns without logging.
     */
    private fun forceCloseGatt(deviceId: String) {
        runCatching {
            val field = UnityBluetoothLE::class.java.getDeclaredField("deviceGattMap")
            field.isAccessible = true
            @Suppress("UNCHECKED_CAST")
            val map = field.get(plugin) as? MutableMap<String, BluetoothGatt>
            val mapKey = map?.keys?.firstOrNull { it.equals(deviceId, true) } ?: return@runCatching
            // Removing the entry first means the plugin no longer finds the handle, even if
            // disconnect or close throws.
            map.remove(mapKey)?.let {
                runCatching { it.disconnect() }
                runCatching { it.close() }
            }
        }.onFailure {
            Log.w(TAG, "Unable to force close Unity JAR GATT: ${it.message}")
        }
    }

    /**
     * Runs at most one loop per session, ending when the session is replaced, leaves the map or
     * reaches a terminal state. From a start at t=0, reads happen near 1 s, 3 s and 5 s, plus
     * main-thread dispatch time.
     */
    private fun startRssiPolling(session: Session) {
        if (session.rssiPollingStarted) return
        session.rssiPollingStarted = true
        rssiJobs[session.deviceId]?.cancel()
        // One RSSI polling loop per session: first read after 1 s, then every 2 s.
        rssiJobs[session.deviceId] = scope.launch {
            delay(1_000L)
            while (
                isActive &&
                isCurrent(session) &&
                session.state !in setOf("DISCONNECTING", "DISCONNECTED", "STOPPED")
            ) {
                session.log("C# ReadRSSI(address); next ReadRSSI state in 2 s")
                withContext(Dispatchers.Main.immediate) {
                    readRssi(this@UnityBleCompatTest, session)
                }
                delay(2_000L)
            }
        }
    }

    /**
     * Lists only names accepted by isTargetDevice, ordered by DiscoveredDeviceComparator; the
     * underlying map still holds every sighting.
     */
    private fun discoveredJson() = JSONArray(
        discovered.values
            .filter { isTargetDevice(it.name) }
            .sortedWith(DiscoveredDeviceComparator())
            .map {
            JSONObject()
                .put("deviceId", it.deviceId)
                .put("name", it.name)
                .put("rssi", it.rssi ?: JSONObject.NULL)
        },
    )

    /**
     * Prefix match after trimming and upper-casing, so lower-case or padded names also qualify.
     */
    private fun isTargetDevice(name: String): Boolean {
        val normalized = name.trim().uppercase()
        return normalized.startsWith("IHPSS") || normalized.startsWith("ADT")
    }

    private fun managerLog(message: String) = Log.i(TAG, message)

    /**
     * Placeholder that state() returns before any session has been stopped; its values describe an
     * idle, uninitialized plugin.
     */
    private fun idleState() = JSONObject()
        .put("deviceId", JSONObject.NULL)
        .put("deviceName", "")
        .put("state", "IDLE")
        .put("pendingOperation", JSONObject.NULL)
        .put("mtu", 23)
        .put("packetCounts", JSONObject())
        .put("initialized", false)
        .put("services", JSONArray())
        .put("characteristics", JSONArray())
        .put("scanning", false)
        .put("discoveredDevices", JSONArray())
        .put("sessions", JSONArray())
        .put("startedAtMs", JSONObject.NULL)
        .put("lastPacketAgeMs", JSONObject.NULL)
        .put("last3A11PacketAgeMs", JSONObject.NULL)
        .put("elapsedMs", JSONObject.NULL)
        .put("log", JSONArray())

    companion object {
        private const val TAG = "UnityBleCompat"

        // Unity GameObject and method that receive the JAR's messages.
        private const val UNITY_GAME_OBJECT = "BluetoothLEReceiver"
        private const val UNITY_CALLBACK = "OnBluetoothMessage"
        private const val SCAN_RECORD_TYPE = 0xFF
        // Caps Session.history.
        private const val MAX_HISTORY = 48

        // Full 128-bit UUIDs in lower case. DiscoveredCharacteristic lower-cases incoming values
        // before comparing with ==, while the other branches compare ignoring case.
        private const val TARGET_SERVICE = "00003a00-0000-1000-8000-00805f9b34fb"
        private const val TARGET_CHARACTERISTIC = "00003a01-0000-1000-8000-00805f9b34fb"
        private const val SECONDARY_DISCOVERY_CHARACTERISTIC = "00003a11-0000-1000-8000-00805f9b34fb"
    }
}
