/*
 * Exercises NativeRecorder, which writes each session as JSON lines in a directory, and
 * RecordingDownloadsExporter, which copies finished sessions out. A session must be started before
 * rows are written; rows sent before start or after stop are dropped, and stop, abort or the next
 * start closes the file with a session_end trailer whose status is complete, incomplete,
 * interrupted or aborted. export returns the file paired with a flag that is true here only for a
 * session that ended complete, and null when no file exists. Each test works in its own temporary
 * directory, deleted afterwards.
 */
package com.zennono.biosignal.recording

import java.io.File
import java.nio.file.Files
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NativeRecorderTest {
    private val filesDir = Files.createTempDirectory("recorder").toFile()

    @After
    fun deleteFiles() {
        filesDir.deleteRecursively()
    }

    /**
     * Skips blank lines and parses every other line as one JSON row.
     */
    private fun rows(file: File) = file.readLines().filter(String::isNotBlank).map(::JSONObject)

    @Test
    fun writesStopsAndExportsASession() {
        val recorder = NativeRecorder(filesDir)
        // Sent before any session starts, so it must not appear in the file.
        recorder.recordConnectionEvent("dev", "BEFORE_START", 1L)
        val file = recorder.start("s1", 100.0, 30.0, wallMs = 5_000L, monoMs = 10L)
        assertEquals("s1", recorder.active?.sessionId)
        recorder.recordConnectionEvent("dev", "READY", 11L, 5_001L, "{\"a\":1}")
        recorder.recordDeviceImu(
            deviceId = "dev", source = "3A01", deviceTimestamp = 7L,
            accelerationMps2 = listOf(0.0, 0.0, 9.8), angularVelocityDps = listOf(1.0, 2.0, 3.0),
            monotonicMs = 12L, wallClockMs = 5_002L, accSampleFormat = "m/s^2",
            accelerationRaw = listOf(0, 0, 4096), angularVelocityRaw = listOf(1, 2, 3),
            quality = "{\"pitchDegrees\":1.5}", semgValue = 900,
        )
        recorder.recordMuscleEvent("dev", "MuscleActivated", 3.0, 0.5, null, 13L)
        // Exporting an open session gives the file with the flag false.
        assertEquals(file to false, recorder.export("s1"))

        assertEquals(file, recorder.stop(20L, 5_010L))
        assertFalse(recorder.isRecording)
        // A second stop has no session to close and returns null.
        assertNull(recorder.stop(21L))
        recorder.recordConnectionEvent("dev", "AFTER_STOP", 22L)

        val rows = rows(file)
        assertEquals(
            listOf("session_start", "connection_event", "device_imu", "muscle_event", "session_end"),
            rows.map { it.getString("type") },
        )
        // Rows keep their own field types: the start row keeps the rate as given, and the quality
        // text comes back as a JSON object.
        assertEquals(100.0, rows[0].getDouble("rawRateHz"), 0.0)
        assertEquals("{\"a\":1}", rows[1].getString("detail"))
        assertEquals(9.8, rows[2].getJSONArray("accelerationMps2").getDouble(2), 0.0)
        assertEquals(1.5, rows[2].getJSONObject("quality").getDouble("pitchDegrees"), 0.0)
        assertEquals("complete", rows[4].getString("status"))
        assertEquals(file to true, recorder.export("s1"))
        assertNull(recorder.export("missing"))

        // The active session's files stay behind; the others and the metadata go to Downloads.
        recorder.start("s2", 100.0, 30.0, 6_000L, 30L)
        val result = RecordingDownloadsExporter.exportAll(
            RuntimeEnvironment.getApplication(), file.parentFile!!, recorder.activeSessionId(), JSONArray().put(JSONObject().put("record_id", "s1")),
        ) as JSONObject
        // Only the closed s1 file is copied, together with the one metadata row passed in.
        assertEquals(listOf("s1.jsonl"), (0 until result.getJSONArray("files").length()).map(result.getJSONArray("files")::getString))
        assertEquals(1, result.getInt("metadataRows"))
    }

    @Test
    fun recoversAnInterruptedSessionAtTheNextStart() {
        val file = NativeRecorder(filesDir).run {
            // This recorder is never stopped, as when the process is killed during recording.
            start("s1", 100.0, 30.0, 5_000L, 10L).also { recordGripEvent("dev", "{\"grip\":true}", 11L, 5_001L) }
        }
        // The process ended in the middle of a row.
        file.appendText("{\"type\":\"conn")

        val next = NativeRecorder(filesDir)
        // Starting a new session closes the leftover file as interrupted.
        next.start("s2", 100.0, 30.0, 6_000L, 20L)
        // The last line must parse as a whole trailer, so the torn fragment cannot remain joined
        // to it.
        val trailer = JSONObject(file.readLines().last())
        assertEquals("interrupted", trailer.getString("status"))
        assertEquals(file to false, next.export("s1"))
        assertEquals(listOf("session_start", "grip_event"), file.readLines().take(2).map { JSONObject(it).getString("type") })
    }

    @Test
    fun markIncompleteAndAbortMarkTheSession() {
        val recorder = NativeRecorder(filesDir)
        val first = recorder.start("s1", 100.0, 30.0, 5_000L, 10L)
        recorder.markIncomplete("packet_queue_overflow")
        // A repeated reason is written once, as the count below shows.
        recorder.markIncomplete("packet_queue_overflow")
        recorder.stop(20L)
        val rows = rows(first)
        assertEquals(1, rows.count { it.getString("type") == "incomplete" })
        // A session marked incomplete ends with that status and its reasons, and exports with the
        // flag false.
        assertEquals("incomplete", rows.last().getString("status"))
        assertEquals("packet_queue_overflow", rows.last().getJSONArray("reasons").getString(0))
        assertEquals(first to false, recorder.export("s1"))

        val second = recorder.start("s2", 100.0, 30.0, 6_000L, 30L)
        recorder.recordRotationStroke("phone", "dev", "{\"accepted\":true}", 31L, 6_001L)
        // Abort closes the session at once, writing its reason into the trailer.
        recorder.abort("recording_write_failure:disk full")
        assertNull(recorder.activeSessionId())
        val trailer = rows(second).last()
        assertEquals("aborted", trailer.getString("status"))
        assertEquals("recording_write_failure:disk full", trailer.getString("reason"))
        assertEquals(second to false, recorder.export("s2"))
        // Rows written before the abort remain in the file.
        assertTrue(rows(second).any { it.getString("type") == "rotation_stroke" })
    }
}
