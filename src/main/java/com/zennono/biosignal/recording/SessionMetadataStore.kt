/*
 * Keeps recording-session metadata as rows in one JSON file under the given directory. Each public
 * method loads the whole file, changes rows in memory and rewrites the file through a temporary
 * copy. upsert finds or creates a row by record_id and copies only the keys listed in EDITABLE,
 * after normalize cleans each value. delete only stamps deleted_at, and list hides those rows
 * unless asked. All three public methods are synchronized on the instance, so their
 * load-modify-save steps don't interleave.
 */
package com.zennono.biosignal.recording

import java.io.File
import java.time.Instant
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

class SessionMetadataStore(filesDir: File) {
    private val file = File(File(filesDir, "biosignal-recordings"), "session-metadata.json")

    @Synchronized
    fun list(includeDeleted: Boolean = false): JSONArray {
        val rows = load()
        return JSONArray().also { result ->
            for (index in 0 until rows.length()) {
                val row = rows.getJSONObject(index)
                // org.json's isNull is true both for a missing key and for JSONObject.NULL, so
                // rows written without deleted_at still count as live.
                if (includeDeleted || row.isNull("deleted_at")) result.put(row)
            }
        }
    }

    @Synchronized
    fun upsert(patch: JSONObject): JSONObject {
        val recordId = patch.getString("record_id")
        // Allows 1 to 80 letters, digits, underscores or hyphens, and the check runs before the
        // file is read; a patch without record_id already fails at getString.
        require(Regex("[A-Za-z0-9_-]{1,80}").matches(recordId)) { "Invalid record_id" }
        val rows = load()
        val now = Instant.now().toString()
        // Takes the last matching row, even a soft-deleted one; deleted_at is not editable, so an
        // upsert on a deleted row leaves it deleted.
        val row = (0 until rows.length()).map(rows::getJSONObject).findLast { it.getString("record_id") == recordId }
            ?: JSONObject()
                .put("id", UUID.randomUUID().toString())
                .put("record_id", recordId)
                .put("exercise_name", JSONObject.NULL)
                .put("reps", JSONObject.NULL)
                .put("weight_kg", JSONObject.NULL)
                .put("reference_source", "none")
                .put("device_count", JSONObject.NULL)
                .put("started_at", JSONObject.NULL)
                .put("stopped_at", JSONObject.NULL)
                .put("created_at", now)
                .put("deleted_at", JSONObject.NULL)
                .also(rows::put)
        // Patch keys that are absent leave stored values alone, while an explicit null clears the
        // field to JSONObject.NULL.
        EDITABLE.forEach { key -> if (patch.has(key)) row.put(key, normalize(key, patch.get(key))) }
        row.put("updated_at", now).put("sync_state", "local")
        save(rows)
        return row
    }

    @Synchronized
    fun delete(recordId: String): Boolean {
        val rows = load()
        for (index in 0 until rows.length()) {
            val row = rows.getJSONObject(index)
            if (row.getString("record_id") == recordId) {
                val now = Instant.now().toString()
                // Stamps only the first matching row; when nothing matches, the method returns
                // false and doesn't write.
                row.put("deleted_at", now).put("updated_at", now).put("sync_state", "local")
                save(rows)
                return true
            }
        }
        return false
    }

    /**
     * For example, reps 3.7 becomes 3, reps "-2" becomes null, weight_kg "NaN" becomes null, an
     * unknown reference_source becomes "none" and a blank exercise_name becomes null; keys without
     * a case, such as started_at, pass through unchanged.
     */
    private fun normalize(key: String, value: Any?): Any =
        if (value == null || value == JSONObject.NULL) JSONObject.NULL else when (key) {
            "exercise_name" -> value.toString().trim().take(80).ifEmpty { JSONObject.NULL }
            "reps", "device_count", "video_countdown_s" -> (value as? Number)?.toInt()?.takeIf { it >= 0 }
                ?: value.toString().toIntOrNull()?.takeIf { it >= 0 } ?: JSONObject.NULL
            "weight_kg", "video_started_mono_ms", "video_stopped_mono_ms" -> ((value as? Number)?.toDouble()
                ?: value.toString().toDoubleOrNull())?.takeIf { it.isFinite() && it >= 0.0 } ?: JSONObject.NULL
            "reference_source" -> value.toString().takeIf { it in setOf("none", "phone", "joycon") } ?: "none"
            "video_file", "video_facing" -> value.toString().take(120)
            else -> value
        }

    private fun load(): JSONArray = file.takeIf(File::exists)?.let {
        // A missing, unreadable or malformed file yields an empty array, so the next save replaces
        // it with only the rows added since.
        runCatching { JSONObject(it.readText()).getJSONArray("rows") }.getOrDefault(JSONArray())
    } ?: JSONArray()

    private fun save(rows: JSONArray) {
        file.parentFile?.mkdirs()
        // The new content is written to a sibling .tmp file first, so the real file is only
        // replaced by a rename; if that rename fails, the old file is deleted and the rename is
        // tried again.
        val temporary = File(file.parentFile, "${file.name}.tmp")
        temporary.writeText(
            JSONObject().put("schemaVersion", 1).put("table", "recording_sessions").put("rows", rows).toString(),
        )
        if (!temporary.renameTo(file)) {
            file.delete()
            temporary.renameTo(file)
        }
    }

    companion object {
        /**
         * These are the only patch keys upsert copies, so id, record_id, created_at, updated_at,
         * deleted_at and sync_state can't be set through a patch.
         */
        private val EDITABLE = listOf(
            "exercise_name",
            "reps",
            "weight_kg",
            "reference_source",
            "device_count",
            "started_at",
            "stopped_at",
            "video_file",
            "video_facing",
            "video_countdown_s",
            "video_started_mono_ms",
            "video_stopped_mono_ms",
            "video_timing_quality",
            "video_timing_file",
            "video_frame_count",
            "video_clock_error_bound_ns",
            "video_start_requested_mono_ms",
            "video_stop_requested_mono_ms",
        )
    }
}
