/*
 * Drives the SensorConnectionService under Robolectric against sensors played by SensorSimulator,
 * and checks what reaches a BleSessionObserver. setUp grants the Bluetooth permissions, enables
 * the shadow adapter, starts the service with the ensure-running intent and only then attaches the
 * observer. tearDown undoes this in reverse order. The observer's callbacks arrive on other
 * threads, so each one lands in a thread-safe queue, and every test polls that queue with a
 * timeout instead of reading it at once. The tests cover scanning and connecting, overflow of a
 * packet lane, reconnects of bound sensors, stalls, recording rows and the service's notification
 * intents.
 */
package com.zennono.nativeapp

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.zennono.biosignal.ble.BindingRepository
import com.zennono.biosignal.ble.BleConnectionState
import com.zennono.biosignal.ble.BleDeviceSnapshot
import com.zennono.biosignal.ble.BleManager
import com.zennono.biosignal.ble.BleSessionClient
import com.zennono.biosignal.ble.BleSessionObserver
import com.zennono.biosignal.ble.BleSessionRuntime
import com.zennono.biosignal.bridge.BackgroundServiceActions
import java.time.Duration
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class SensorConnectionServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The shadow adapter behind this is the one the tests switch on in setUp and off in the
     * reconnect test.
     */
    private val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    /**
     * JUnit builds a new test instance for each test, so every test starts with empty queues.
     */
    private val observer = Observer()
    private lateinit var controller: ServiceController<SensorConnectionService>

    /**
     * Each callback keeps only what an assertion reads. A callback the tests don't check is left
     * empty.
     */
    private class Observer : BleSessionObserver {
        val packets = LinkedBlockingQueue<String>()
        val stalls = LinkedBlockingQueue<String>()
        val drops = LinkedBlockingQueue<Long>()
        val unexpected = LinkedBlockingQueue<String>()
        val reconnected = LinkedBlockingQueue<String>()
        // This is volatile because the test thread sets it while the service's delivery thread
        // calls it. The lane test uses it to hold that thread inside onPacket.
        @Volatile var onPacketHook: () -> Unit = {}
        override fun onPacket(deviceId: String, uuid: UUID, bytes: ByteArray, monotonicMs: Long, wallClockMs: Long, receivedMonoNs: Long) {
            onPacketHook()
            // The bytes are shown as lowercase hex, so the bytes 01 02 03 04 05 become
            // "0102030405".
            packets.add("$deviceId $uuid ${bytes.joinToString("") { "%02x".format(it) }}")
        }
        override fun onAdapterStateChanged(enabled: Boolean) {}
        override fun onUnexpectedDisconnect(deviceId: String, reason: String) { unexpected.add(deviceId) }
        // Only whether idle time passed 8 s is kept, so the assertion does not depend on the exact
        // idle value.
        override fun onPacketStall(deviceId: String, idleMs: Long) { stalls.add("$deviceId ${idleMs > 8_000}") }
        override fun onPacketQueueDrops(deviceId: String, characteristic: String, droppedPackets: Long, reason: String, pending: Int) { drops.add(droppedPackets) }
        override fun onServiceReconnectReady(device: BleDeviceSnapshot) { reconnected.add(device.deviceId) }
        override fun onServiceReconnectFailed(deviceId: String, reason: String) {}
    }

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(true)
        // The manager spaces scans by the monotonic clock, which Robolectric starts near zero.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
        // Arguments 0 and 1 are the start flags and the start id. Later deliveries in the
        // notification test use ids 2, 3 and 4.
        controller = Robolectric.buildService(SensorConnectionService::class.java, Intent("com.zennono.nativeapp.SENSOR_LINK_ENSURE_RUNNING"))
            .create().startCommand(0, 1)
        BleSessionRuntime.attach(observer)
    }

    @After
    fun tearDown() {
        BleSessionRuntime.detach(observer)
        controller.destroy()
    }

    /**
     * The sensor advertises the IHPSS service 3A00, whose notify characteristics the simulator
     * builds at connect time.
     */
    private fun ihpss(address: String) =
        SensorSimulator.sensor(JSONObject().put("address", address).put("name", "IHPSS-L").put("rssi", -50).put("services", org.json.JSONArray().put(IHPSS_SERVICE)))

    /**
     * The host byte is spliced into the manufacturer payload under company id 1363. The scan test
     * expects the "00" sensor to be listed as "Joy-Con 2 L" and the "01" sensor to be left out.
     */
    private fun joycon(address: String, hostByte: String) = SensorSimulator.sensor(
        JSONObject("""{"address":"$address","name":"","rssi":-60,"manufacturerData":{"1363":"00000000006720000000${hostByte}0000000000"},"services":["ab7de9be-89fe-49ad-828f-118f09df7fd0"]}"""),
    )

    @Test
    fun scanListsSupportedSensorsAndConnectStreamsToTheObserver() {
        ihpss("AA:00:00:00:00:01")
        joycon("AA:00:00:00:00:02", "00")
        joycon("AA:00:00:00:00:03", "01")
        // This device advertises no known service, so the exact-map assertion below requires it to
        // be filtered out.
        SensorSimulator.sensor(JSONObject("""{"address":"AA:00:00:00:00:04","name":"Speaker","rssi":-40}"""))
        val client = BleSessionClient(app)
        val states = LinkedBlockingQueue<BleConnectionState>()
        // Only state changes of the IHPSS sensor are queued, so the drain loop below is not fed by
        // other devices.
        client.onStateChanged = { device, state -> if (device.deviceId == "AA:00:00:00:00:01") states.add(state) }
        assertTrue(shadowOf(controller.get()).lastForegroundNotification != null)

        val found = runBlocking { client.scan(300) }
        assertEquals(mapOf("AA:00:00:00:00:01" to "IHPSS-L", "AA:00:00:00:00:02" to "Joy-Con 2 L"), found.associate { it.deviceId to it.name })

        val ready = runBlocking { client.connect("AA:00:00:00:00:01") }
        assertEquals(BleConnectionState.READY, ready.state)
        // The simulator also offers 3A12, so this checks that exactly 3A01 and then 3A11 are
        // subscribed.
        assertEquals(listOf(SEMG_IMU, RAW_SEMG), ready.subscribedCharacteristics)
        SensorSimulator.notify(JSONObject().put("address", "AA:00:00:00:00:01").put("characteristic", SEMG_IMU).put("hex", "0102030405"))
        assertEquals("AA:00:00:00:00:01 $SEMG_IMU 0102030405", observer.packets.poll(3, TimeUnit.SECONDS))
        // This drops earlier states queued during the connect until READY arrives.
        while (states.poll(3, TimeUnit.SECONDS) != BleConnectionState.READY) Unit
        assertEquals("READY", client.lastEvent("AA:00:00:00:00:01"))

        // A manual disconnect is not an unexpected drop and schedules no reconnect.
        runBlocking { client.disconnect("AA:00:00:00:00:01") }
        assertNull(observer.unexpected.poll(300, TimeUnit.MILLISECONDS))
        assertFalse(BleSessionRuntime.hasReconnects())
        client.close()
    }

    @Test
    fun fullLaneDropsAreReportedOnceWithTheirCount() {
        // The first packet parks the delivery thread in the hook. That empties the lane, so
        // LANE_CAPACITY + 5 further packets fill it and overflow by exactly 5. The drop report
        // must carry that 5 in one report. After release, no second report may follow within 1.2
        // s.
        val service = controller.get()
        val entered = CountDownLatch(1)
        val release = CountDownLatch(1)
        observer.onPacketHook = { entered.countDown(); release.await() }
        val uuid = UUID.fromString(SEMG_IMU)
        service.enqueuePacket("dev", uuid, byteArrayOf(0), 0, 0, 0)
        // The flood must start only once the worker is held. Otherwise it could drain the lane
        // while packets are still being added, and fewer than 5 would drop.
        assertTrue(entered.await(3, TimeUnit.SECONDS))
        repeat(SensorConnectionService.LANE_CAPACITY + 5) { service.enqueuePacket("dev", uuid, byteArrayOf(1), 0, 0, 0) }
        assertEquals(5L, observer.drops.poll(3, TimeUnit.SECONDS))
        release.countDown()
        assertNull(observer.drops.poll(1_200, TimeUnit.MILLISECONDS))
    }

    @Test
    fun boundDeviceReconnectsAfterADropButNotWithBluetoothOff() {
        val id = "AA:00:00:00:00:11"
        ihpss(id)
        val ready = runBlocking { BleSessionRuntime.awaitManager(app).connect(id) }
        // Binding the READY snapshot is what makes the later drop count for a reconnect.
        BindingRepository(app).bind(listOf(ready))
        drop(id)
        assertEquals(id, observer.unexpected.poll(3, TimeUnit.SECONDS))
        assertTrue(BleSessionRuntime.hasReconnects())
        // Attempt 0 waits ReconnectPolicy's 1 s before connecting again.
        assertNull(observer.reconnected.poll(700, TimeUnit.MILLISECONDS))
        assertEquals(id, observer.reconnected.poll(10, TimeUnit.SECONDS))

        // With Bluetooth off, the drop is still reported as unexpected. Within 300 ms, however, no
        // reconnect may be pending.
        shadowOf(adapter).setEnabled(false)
        drop(id)
        assertEquals(id, observer.unexpected.poll(3, TimeUnit.SECONDS))
        Thread.sleep(300)
        assertFalse(BleSessionRuntime.hasReconnects())
    }

    @Test
    fun aNewStartReconnectsBoundDevices() {
        val id = "AA:00:00:00:00:31"
        // The binding stays in place, but the manual disconnect leaves no reconnect pending. Only
        // the restarted service below can bring the sensor back.
        boundThenDisconnected(id)
        controller.destroy()
        // Reassigning the controller makes tearDown destroy this second instance.
        controller = Robolectric.buildService(SensorConnectionService::class.java, Intent("com.zennono.nativeapp.SENSOR_LINK_ENSURE_RUNNING"))
            .create().startCommand(0, 1)
        assertEquals(id, observer.reconnected.poll(10, TimeUnit.SECONDS))
    }

    @Test
    fun aSecondBoundReconnectTriggerLeavesTheRunningReconnectAlone() {
        val id = "AA:00:00:00:00:41"
        val manager = boundThenDisconnected(id)
        BleSessionRuntime.scheduleBoundReconnects()
        // The deadline is 10 s, counted in nanoseconds.
        val deadline = System.nanoTime() + 10_000_000_000L
        // This polls the manager's snapshot every 5 ms until the first trigger's reconnect is in
        // CONNECTING, so the second trigger hits a reconnect that is still running.
        while (manager.snapshot().none { it.deviceId == id && it.state == BleConnectionState.CONNECTING }) {
            assertTrue("never CONNECTING", System.nanoTime() < deadline)
            Thread.sleep(5)
        }
        BleSessionRuntime.scheduleBoundReconnects()
        // The running reconnect still has to finish and report READY after the second trigger.
        assertEquals(id, observer.reconnected.poll(10, TimeUnit.SECONDS))
    }

    @Test
    fun silentReadyDeviceRaisesAStall() {
        val id = "AA:00:00:00:00:21"
        ihpss(id)
        runBlocking { BleSessionRuntime.awaitManager(app).connect(id) }
        // The sensor never sends a packet. Advancing the shadowed clock 30 s pushes its idle time
        // past 8 s, so the stall report reads true.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30))
        assertEquals("$id true", observer.stalls.poll(12, TimeUnit.SECONDS))
    }

    @Test
    fun serviceFollowsRecordingAndNotificationIntents() {
        val service = controller.get()
        // The nanoTime suffix keeps session ids of separate runs from matching.
        val sessionId = "s${System.nanoTime()}"
        // The arguments are the session id, the monotonic and wall start times, and the sensor "A"
        // the session is for.
        val file = runBlocking { BleSessionRuntime.startRecording(sessionId, SystemClock.elapsedRealtime(), System.currentTimeMillis(), "A") }
        assertTrue(file.isFile && BleSessionRuntime.isRecording())
        // A session for sensor A leaves out sensor B's rows, but not its connection events.
        listOf("A", "B").forEach { id ->
            service.recorder.recordDeviceImu(id, "3A01", 1L, listOf(0.0, 0.0, 9.8), listOf(0.0, 0.0, 0.0), 2L, 3L, "m/s^2", listOf(0, 0, 1), listOf(0, 0, 0))
            service.recorder.recordConnectionEvent(id, "READY", 4L)
        }
        // This skips the first line, then reduces each later row to "type deviceId" for a compact
        // comparison.
        val rows = file.readLines().map(::JSONObject).drop(1).map { "${it.getString("type")} ${it.getString("deviceId")}" }
        assertEquals(listOf("device_imu A", "connection_event A", "connection_event B"), rows)
        // RECORDING_STARTED carries the session id, which must then appear in the foreground
        // notification.
        controller.withIntent(Intent("com.zennono.nativeapp.RECORDING_STARTED").putExtra("sessionId", sessionId)).startCommand(0, 2)
        assertTrue(notificationText(shadowOf(service).lastForegroundNotification).contains(sessionId))
        assertEquals(file, runBlocking { BleSessionRuntime.stopRecording(SystemClock.elapsedRealtime()) })
        // A second stop finds no recording and returns null.
        assertNull(runBlocking { BleSessionRuntime.stopRecording(SystemClock.elapsedRealtime()) })

        // The helper only starts the service with an intent. Robolectric records that intent
        // instead of delivering it, so the next line fetches it and delivers it through the
        // controller.
        BackgroundServiceActions.update(app, "pose")
        controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 3)
        assertEquals("pose", notificationText(shadowOf(service).lastForegroundNotification))
        // The fail action makes the service stop itself and post "deviceId: reason" as a separate
        // notification.
        BackgroundServiceActions.fail(app, reason = "lost", deviceId = "AA")
        controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 4)
        assertTrue(shadowOf(service).isStoppedBySelf)
        val notices = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(listOf("AA: lost"), notices.map(::notificationText))
    }

    private fun drop(address: String) = SensorSimulator.drop(JSONObject().put("address", address))

    /** A bound sensor, connected once and then disconnected by hand. */
    private fun boundThenDisconnected(id: String): BleManager {
        ihpss(id)
        val manager = runBlocking { BleSessionRuntime.awaitManager(app) }
        // The READY snapshot returned by connect is what gets bound.
        BindingRepository(app).bind(listOf(runBlocking { manager.connect(id) }))
        runBlocking { manager.disconnect(id) }
        return manager
    }

    /**
     * If EXTRA_TEXT is absent, Kotlin's toString on the null value yields the text "null".
     */
    private fun notificationText(notification: Notification) = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    private companion object {
        // These are 16-bit UUIDs on the Bluetooth base UUID, built the same way as
        // SensorSimulator's uuid16.
        const val IHPSS_SERVICE = "00003a00-0000-1000-8000-00805f9b34fb"
        const val SEMG_IMU = "00003a01-0000-1000-8000-00805f9b34fb"
        const val RAW_SEMG = "00003a11-0000-1000-8000-00805f9b34fb"
    }
}
