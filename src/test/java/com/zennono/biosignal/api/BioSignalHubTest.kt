package com.zennono.biosignal.api

import android.app.Application
import com.zennono.biosignal.ble.BindingRepository
import com.zennono.biosignal.ble.BleConnectionState
import com.zennono.biosignal.ble.BleDeviceSnapshot
import com.zennono.ihpss.protocol.IhpssProtocol
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BioSignalHubTest {
    private fun summary(monoMs: Long, pitch: Double) = JSONObject()
        .put("receivedAtMs", 1_700_000_000_000L + monoMs).put("receivedMonoMs", monoMs).put("deviceTimestamp", 7)
        .put("pitch", pitch).put("roll", 1.0).put("accX", 0.1).put("accY", 0.2).put("accZ", 9.8)
        .put("gyroX", 1.0).put("gyroY", 2.0).put("gyroZ", 3.0).put("semg", 123)

    @Test
    fun batchesPosesSemgJointSamplesAndEventsInSequence() {
        val context = RuntimeEnvironment.getApplication()
        BindingRepository(context).bind(listOf("a", "b").map { BleDeviceSnapshot(it, "IHPSS-$it", BleConnectionState.READY) })
        val batches = CopyOnWriteArrayList<JSONObject>()
        val local = CopyOnWriteArrayList<JSONObject>()
        val hub = BioSignalHub(context, { batches += it }, { local += it }, { throw AssertionError(it) })

        hub.publishLocal("a", IhpssProtocol.semgImuUuid, ByteArray(18), summary(1_000L, 30.0))
        hub.publishLocal("b", IhpssProtocol.semgImuUuid, ByteArray(18), summary(1_100L, 10.0))
        hub.publishEvent("TapEvent", "a", 1_200L, JSONObject().put("taps", 3))
        hub.flush()
        // The 100 ms timer may have taken part of the data first; read every batch delivered.
        fun all(channel: String) = batches.flatMap { b -> b.getJSONObject("signals").optJSONArray(channel)?.let { a -> List(a.length()) { a.getJSONObject(it) } }.orEmpty() }
        val deadline = System.currentTimeMillis() + 3_000
        while ((batches.sumOf { it.getJSONArray("events").length() } < 1 || local.size < batches.size) && System.currentTimeMillis() < deadline) Thread.sleep(20)

        assertEquals(List(batches.size) { it + 1L }, batches.map { it.getLong("sequence") })
        assertEquals(batches.map { it.toString() }, local.map { it.toString() })
        val first = batches.first()
        assertEquals(1, first.getInt("schemaVersion"))
        assertEquals(hub.nodeId, first.getString("sourceId"))
        assertEquals("a", first.getJSONObject("channelMap").getString("dev1"))
        assertEquals("b", first.getJSONObject("channelMap").getString("dev2"))
        assertEquals(30.0, all("posedev1").single().getDouble("pitchDeg"), 0.0)
        assertEquals("m/s2", all("posedev2").single().getString("accUnit"))
        assertEquals(123, all("semgdev1").single().getJSONArray("samplesCh1").getInt(0))
        // The second pose arrives within 1 s of the first, so a joint sample is built from both.
        val joint = all("jointsample1").single()
        assertEquals(20.0, joint.getDouble("jointAngleDeg"), 1e-9)
        assertEquals(false, joint.getBoolean("calibrated"))
        assertEquals("TapEvent", batches.flatMap { b -> List(b.getJSONArray("events").length()) { b.getJSONArray("events").getJSONObject(it) } }.single().getString("type"))
        assertEquals(2L, batches.last().getLong("nativePacketCount"))

        // Remote batches: wrong schema and repeated sequences are refused; accepted ones are relabelled.
        val count = batches.size
        val remote = JSONObject().put("schemaVersion", 1).put("sequence", 5).put("signals", JSONObject())
        assertTrue(runCatching { hub.acceptRemote("peer", JSONObject(remote.toString()).put("schemaVersion", 2)) }.isFailure)
        hub.acceptRemote("peer", remote)
        assertTrue(runCatching { hub.acceptRemote("peer", remote) }.isFailure)
        val relayed = batches.drop(count).single()
        assertEquals("remote", relayed.getString("origin"))
        assertEquals("peer", relayed.getString("sourceId"))

        // An unbound device took slot 3, so a device bound third afterwards gets slot 4, not a shared 3.
        hub.publishLocal("x", IhpssProtocol.semgImuUuid, ByteArray(18), summary(1_300L, 5.0))
        BindingRepository(context).bind(listOf("a", "b", "c").map { BleDeviceSnapshot(it, "IHPSS-$it", BleConnectionState.READY) })
        hub.refreshBoundSlots()
        hub.publishEvent("TapEvent", "c", 1_400L, JSONObject())
        hub.flush()
        val channelMap = batches.last().getJSONObject("channelMap")
        assertEquals("x", channelMap.getString("dev3"))
        assertEquals("c", channelMap.getString("dev4"))

        hub.close()
        val closedCount = batches.size
        hub.publishEvent("TapEvent", "a", 2_000L, JSONObject())
        hub.flush()
        assertEquals(closedCount, batches.size)
        assertTrue(runCatching { hub.acceptRemote("peer", remote.put("sequence", 6)) }.isFailure)
    }
}
