/*
 * Checks a JSON-lines video frame timeline and reduces it to the video timing fields that
 * SessionMetadataStore accepts. The first line is a header and each later line is one frame. Any
 * failed check throws, with a message starting VIDEO_TIMING_INVALID.
 */
package com.zennono.biosignal.recording

import java.io.File

import org.json.JSONObject

object VideoTimingManifest {
    fun read(file: File, clock: String): JSONObject {
        // Blank lines are skipped, and any other line that isn't a JSON object throws
        // JSONException.
        val rows = file.readLines().filter(String::isNotBlank).map(::JSONObject)
        val header = rows.firstOrNull() ?: error("VIDEO_TIMING_INVALID: empty frame timeline")
        val frameCount = header.optInt("frameCount")
        val errorBound = header.optDouble("clockErrorBoundNs", Double.NaN)
        // frameCount must equal the number of frame lines, so 30 frames need 31 non-blank lines;
        // the clock must match the caller's clock.
        require(
            header.optString("type") == "video_clock" &&
                header.optInt("schemaVersion") == 1 &&
                header.optString("clock") == clock &&
                header.optBoolean("verified") &&
                frameCount > 0 &&
                frameCount == rows.size - 1 &&
                errorBound.isFinite() &&
                errorBound >= 0.0
        ) { "VIDEO_TIMING_INVALID: unverified or incomplete frame timeline" }
        var previousMonoNs: Long? = null; var previousPtsUs: Long? = null
        var firstMonoNs: Long? = null; var lastMonoNs: Long? = null
        rows.drop(1).forEachIndexed { expectedIndex, frame ->
            val monoNs = frame.getString("monoNs").toLong(); val ptsUs = frame.getLong("ptsUs")
            require(
                frame.getString("type") == "video_frame" && frame.getInt("index") == expectedIndex &&
                    monoNs >= 0 && ptsUs >= 0 && (previousMonoNs == null || monoNs > previousMonoNs!!) &&
                    (previousPtsUs == null || ptsUs > previousPtsUs!!)
            ) { "VIDEO_TIMING_INVALID: unordered frame timeline" }
            previousMonoNs = monoNs; previousPtsUs = ptsUs
            if (firstMonoNs == null) firstMonoNs = monoNs
            lastMonoNs = monoNs
        }
        // The `!!` calls hold because frameCount > 0 guarantees at least one frame; nanoseconds
        // become fractional milliseconds, so 1_500_000 gives 1.5.
        return JSONObject()
            .put("video_timing_quality", "frame_pts")
            .put("video_frame_count", frameCount)
            .put("video_clock_error_bound_ns", errorBound)
            .put("video_started_mono_ms", firstMonoNs!! / 1_000_000.0)
            .put("video_stopped_mono_ms", lastMonoNs!! / 1_000_000.0)
    }
}
