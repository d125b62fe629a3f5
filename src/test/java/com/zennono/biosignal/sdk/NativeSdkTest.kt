package com.zennono.biosignal.sdk

import com.zennono.biosignal.protocol.PacketDecoder
import com.zennono.biosignal.recording.NativeRecorderRuntime
import java.io.File
import java.nio.ByteBuffer
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeSdkTest {
    @get:Rule val folder = TemporaryFolder()

    private val signals = mutableListOf<JSONObject>()
    private val events = mutableListOf<JSONObject>()
    private var now = 1_000L

    private fun sdk(filesDir: File = folder.root, ready: List<String> = emptyList()) = NativeSdk(
        filesDir,
        "node-1",
        { JSONArray(ready.map { JSONObject().put("deviceId", it).put("state", "READY") }) },
        { now },
        { 5_000_000L + now },
        { signals += it },
        { events += it },
    )

    // 3A01: big-endian time, sEMG, three accelerometer and three gyroscope shorts.
    private fun packet3a01(time: Int, semg: Int): ByteArray = ByteBuffer.allocate(18)
        .putInt(time).putShort(semg.toShort())
        .putShort(0).putShort(0).putShort(1000).putShort(0).putShort(0).putShort(0)
        .array()

    private fun pose(pitch: Double) = JSONObject().put("pitch", pitch).put("roll", 0.0)

    @Test
    fun raw3a01PacketIsRecordedAndDerivedIntoANativeSignalSample() {
        val recorder = NativeRecorderRuntime.get(folder.newFolder("recorder"))
        recorder.start("session-1", 100.0, 30.0, 5_000_000L, 900L)
        val sdk = sdk()
        val derived = listOf(100, 300).mapIndexed { index, semgValue ->
            val bytes = packet3a01(index, semgValue)
            val frame = sdk.recordRaw("dev-a", "00003a01-0000-1000-8000-00805f9b34fb", bytes, 1_000L + index, 5_001_000L + index, 7L)
            val journal = File(folder.root, "native-sdk/session-1.jsonl").readLines().map(::JSONObject).last()
            assertEquals("raw_packet", journal.getString("type"))
            assertEquals(frame.packetId, journal.getString("packetId"))
            assertEquals(Base64.getEncoder().encodeToString(bytes), journal.getString("bytesBase64"))
            // The summary as the module builds it for a decoded 3A01 packet.
            val legacy = PacketDecoder.legacy3a01(bytes)
            sdk.deriveRecorded(frame, pose(12.5).put("semg", legacy.semg).put("quality", "available"))!!
        }
        recorder.stop(2_000L)

        // The single-sample 3A01 sEMG gets its features over the device's recent samples.
        assertEquals(100.0, derived[1].getDouble("rms"), 1e-9)
        assertEquals(200.0, derived[1].getDouble("iemg"), 1e-9)
        val sample = signals.last()
        assertEquals("dev-a", sample.getString("deviceId"))
        assertEquals(1_001L, sample.getLong("monoMs"))
        assertEquals(5_001_001L, sample.getLong("utcMs"))
        assertEquals(300, sample.getInt("semg"))
        assertEquals(100.0, sample.getDouble("rms"), 1e-9)
        assertEquals(100.0, sample.getDouble("mav"), 1e-9)
        assertEquals(12.5, sample.getDouble("pitch"), 1e-9)
        assertEquals(0.0, sample.getDouble("roll"), 1e-9)
        assertEquals("node-1", sample.getString("sourceId"))
        assertEquals("dev-a:2", sample.getString("sourcePacketId"))
        assertTrue(sample.getBoolean("valid"))
        assertFalse(sample.getBoolean("stale"))

        // A 3A11 block brings its own features and stays out of the 3A01 window: [100, 300, 500].
        val block = JSONObject().put("semg", 50).put("rms", 40.0).put("mav", 30.0).put("iemg", 300.0)
        sdk.deriveRecorded(sdk.recordRaw("dev-a", "00003a11-0000-1000-8000-00805f9b34fb", ByteArray(0), 1_002L, 5_001_002L, 7L), block)
        val next = sdk.deriveRecorded(sdk.recordRaw("dev-a", "3a01", packet3a01(3, 500), 1_003L, 5_001_003L, 7L), pose(0.0).put("semg", 500))!!
        assertEquals(400.0, next.getDouble("iemg"), 1e-9)
    }

    @Test
    fun calibratedKneePairGivesRelativePitchUntilInvalidated() {
        // The thigh sorts after the shank by id, so only the capture order puts it first.
        val sdk = sdk(ready = listOf("z-thigh", "a-shank"))
        sdk.deriveRecorded(sdk.recordRaw("z-thigh", "3a01", ByteArray(0), now, now, 0L), pose(10.0))
        sdk.deriveRecorded(sdk.recordRaw("a-shank", "3a01", ByteArray(0), now, now, 0L), pose(-5.0))
        val capture = sdk.command(
            JSONObject().put("requestId", "r1").put("method", "calibration.capture").put(
                "params",
                JSONObject().put(
                    "sensors",
                    JSONArray()
                        .put(JSONObject().put("deviceId", "a-shank").put("bodySegment", "shank"))
                        .put(JSONObject().put("deviceId", "z-thigh").put("bodySegment", "thigh")),
                ),
            ),
        )
        assertTrue(capture.toString(), capture.getBoolean("ok"))
        assertEquals("CALIBRATED", capture.getJSONObject("data").getString("status"))

        now = 1_200L
        val derived = sdk.deriveRecorded(sdk.recordRaw("z-thigh", "3a01", ByteArray(0), now, now, 0L), pose(40.0))!!
        assertEquals(30.0, derived.getDouble("relativePitchDeg"), 1e-9)
        val knee = signals.last()
        assertEquals(NativeSdk.KNEE_ID, knee.getString("deviceId"))
        assertEquals(30.0, knee.getDouble("angleDeg"), 1e-9)
        assertEquals(listOf("z-thigh", "a-shank"), knee.getJSONArray("deviceIds").let { a -> (0 until a.length()).map(a::getString) })
        assertTrue(knee.getBoolean("valid"))

        val invalidate = sdk.command(
            JSONObject().put("method", "calibration.invalidate").put("params", JSONObject().put("reason", "unbound")),
        )
        assertTrue(invalidate.getBoolean("ok"))
        assertEquals("UNCALIBRATED", invalidate.getJSONObject("data").getString("status"))
        val count = signals.size
        val after = sdk.deriveRecorded(sdk.recordRaw("z-thigh", "3a01", ByteArray(0), now, now, 0L), pose(40.0))!!
        assertFalse(after.has("relativePitchDeg"))
        assertEquals(count + 1, signals.size)
    }

    @Test
    fun unknownMethodIsRefused() {
        val reply = sdk().command(JSONObject().put("requestId", "r9").put("method", "game.teleport"))
        assertEquals(2, reply.getInt("schemaVersion"))
        assertEquals("r9", reply.getString("requestId"))
        assertFalse(reply.getBoolean("ok"))
        assertTrue(reply.getJSONObject("error").getString("message").contains("game.teleport"))
    }

    @Test
    fun failedPacketIsReported() {
        val sdk = sdk()
        val frame = sdk.recordRaw("dev-b", "6e400003", byteArrayOf(1), 1_500L, 5_001_500L, 0L)
        sdk.packetFailed(frame, "Unrecognized packet")
        val event = events.single()
        assertEquals("PACKET_FAILED", event.getString("type"))
        assertEquals("dev-b", event.getString("deviceId"))
        assertEquals(frame.packetId, event.getString("packetId"))
        assertEquals("Unrecognized packet", event.getString("message"))
        assertEquals(1_500L, event.getLong("monoMs"))
    }
}
