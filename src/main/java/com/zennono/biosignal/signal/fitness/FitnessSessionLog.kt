/*
 * Records a session as a JSON-lines file under the fitness-sessions directory, with one object per
 * line tagged by "t": a start row built from the header, then frame, event and end rows. Rows are
 * serialized on the caller's thread and written by one daemon worker. That worker opens the file
 * lazily and alone touches the writer and flush time. close queues the end row and a final
 * flush-and-close, then shuts the worker down.
 */
package com.zennono.biosignal.signal.fitness

import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONObject

class FitnessSessionLog(filesDir: File, val sessionId: String, header: JSONObject) {
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "fitness-session-log").apply { isDaemon = true }
    }
    private val file = File(File(filesDir, DIRECTORY).also(File::mkdirs), "${safe(sessionId)}.jsonl")
    private var writer: BufferedWriter? = null
    private var lastFlushMs = 0L
    @Volatile private var closed = false

    init {
        // Runs before this session's file exists, so it is not counted among the 30 kept.
        prune(file.parentFile!!)
        // Reparsing copies the header, so these puts leave the caller's object unchanged.
        submit(JSONObject(header.toString()).put("t", "start")
            .put("sessionId", sessionId).put("wallMs", System.currentTimeMillis()))
    }

    fun frame(frame: OnlineFitnessCounter.Frame, receivedMs: Long) {
        // Missing values are written as JSONObject.NULL so the key is still present, because put
        // with null would remove it.
        submit(JSONObject().put("t", "f").put("d", frame.deviceId).put("m", frame.monoMs)
            .put("rx", receivedMs).put("q", JSONArray(frame.q.toList()))
            .put("adc", frame.semgAdc ?: JSONObject.NULL)
            .put("u", frame.alignmentUncertaintyMs ?: JSONObject.NULL)
            .put("g", if (frame.orientationGap) 1 else 0)
            .put("b", if (frame.gyroBiasReady) 1 else 0))
    }

    fun event(event: OnlineFitnessCounter.Event) {
        submit(JSONObject(event.data).put("t", "e").put("type", event.type).put("monoMs", event.monoMs))
    }

    fun close(reason: String) {
        if (closed) return
        // Queued before closed is set, since submit ignores rows once closed.
        submit(JSONObject().put("t", "end").put("reason", reason)
            .put("wallMs", System.currentTimeMillis()))
        closed = true
        executor.execute { runCatching { writer?.flush(); writer?.close() }; writer = null }
        executor.shutdown()
        executor.awaitTermination(2, TimeUnit.SECONDS)
    }

    private fun submit(row: JSONObject) {
        if (closed) return
        val line = row.toString()
        // After shutdown, execute throws RejectedExecutionException, and the row is dropped here.
        runCatching {
            // A failed open or write drops the row; the error never ends the worker thread.
            executor.execute { runCatching {
                // A row that slipped past the closed check finds the writer already closed and is
                // dropped, so the log is never reopened.
                if (closed && writer == null) return@execute
                // FileOutputStream without append truncates any earlier log with the same
                // sanitized id.
                val out = writer ?: BufferedWriter(
                    OutputStreamWriter(FileOutputStream(file), Charsets.UTF_8), 64 * 1024).also { writer = it }
                out.write(line); out.newLine()
                val now = System.currentTimeMillis()
                // Flushes at most once per second. Rows written since the last flush wait in the
                // 64 KiB buffer until a later write passes the mark or close flushes them.
                if (now - lastFlushMs >= 1_000) { out.flush(); lastFlushMs = now }
            } }
        }
    }

    companion object {
        const val DIRECTORY = "fitness-sessions"
        private const val KEEP_SESSIONS = 30
        /**
         * For example, "run 1/a" becomes "run_1_a", and the result is cut to 96 characters.
         */
        private fun safe(id: String) = id.replace(Regex("[^A-Za-z0-9._-]"), "_").take(96)
        // Keeps only the newest session logs.
        private fun prune(directory: File) {
            // Sorts newest first, keeps the first 30 .jsonl files and deletes the rest.
            directory.listFiles { file -> file.extension == "jsonl" }
                ?.sortedByDescending(File::lastModified)?.drop(KEEP_SESSIONS)?.forEach(File::delete)
        }
    }
}
