package com.zennono.biosignal.ble

import android.Manifest
import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothManager
import android.os.Looper
import java.util.UUID
import com.zennono.nativeapp.SensorSimulator
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Drives UnityBleCompatTest through the plugin stand-in against a sensor played by SensorSimulator. */
@RunWith(RobolectricTestRunner::class)
class UnityBleCompatTestTest {
    private lateinit var activity: Activity
    private lateinit var test: UnityBleCompatTest
    private lateinit var device: BluetoothDevice

    @Before
    fun sensor() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        shadowOf(activity.application as Application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = activity.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON)
        SensorSimulator.sensor(JSONObject().put("address", ADDRESS).put("name", "IHPSS-A1").put("services", JSONArray().put(uuid("3a00").toString())))
        SensorSimulator.sensor(JSONObject().put("address", "11:22:33:44:55:66").put("name", "Phone"))
        device = adapter.getRemoteDevice(ADDRESS)
        test = UnityBleCompatTest(activity)
    }

    @Test
    fun scanStartNotificationsSecondStartAndStop() {
        val scan = test.scan(activity).getJSONArray("discoveredDevices")
        assertEquals(1, scan.length())
        assertEquals(ADDRESS, scan.getJSONObject(0).getString("deviceId"))

        test.start(activity, ADDRESS, "")
        waitFor { session().getString("state") == "STREAMING" && session().isNull("pendingOperation") && session().getInt("rssiReadCount") > 0 }
        repeat(3) { notify("3a01") }
        repeat(2) { notify("3a11") }
        val streaming = session()
        assertEquals(185, streaming.getInt("mtu"))
        assertEquals(3, streaming.getJSONObject("packetCounts").getInt("3A01"))
        assertEquals(2, streaming.getJSONObject("packetCounts").getInt("3A11"))
        assertEquals("IHPSS-A1", streaming.getString("deviceName"))

        val refused = runCatching { test.start(activity, ADDRESS.lowercase(), "") }.exceptionOrNull()
        assertTrue(refused is IllegalStateException && "already active" in refused.message!!)

        val stopped = runBlocking { test.stop(activity) }
        assertEquals("STOPPED", stopped.getString("state"))
        assertEquals(0, stopped.getJSONArray("sessions").length())
        assertTrue(shadowOf(gatt()).isClosed)
    }

    @Test
    fun stopForceClosesAGattThatNeverReportsTheDisconnect() {
        test.scan(activity)
        test.start(activity, ADDRESS, "IHPSS-A1")
        waitFor { session().getString("state") == "WAITING_MTU_DELAY" }
        // The plugin never hears the peripheral's answer to disconnect().
        shadowOf(gatt()).setGattCallback(object : BluetoothGattCallback() {})
        val stopped = runBlocking { test.stop(activity) }
        assertEquals("STOPPED", stopped.getString("state"))
        assertTrue(shadowOf(gatt()).isClosed)
    }

    private fun gatt(): BluetoothGatt = shadowOf(device).bluetoothGatts.single()

    private fun notify(characteristic: String) =
        SensorSimulator.notify(JSONObject().put("address", ADDRESS).put("characteristic", uuid(characteristic).toString()).put("hex", "00".repeat(20)))

    private fun session(): JSONObject = test.state().getJSONArray("sessions").getJSONObject(0)

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!runCatching(condition).getOrDefault(false)) {
            check(System.currentTimeMillis() < end) { "timed out: ${test.state()}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private companion object {
        const val ADDRESS = "AA:BB:CC:DD:EE:01"
        fun uuid(short: String): UUID = UUID.fromString("0000$short-0000-1000-8000-00805f9b34fb")
    }
}
