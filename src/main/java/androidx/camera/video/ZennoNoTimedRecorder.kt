/*
 * The encoder factory installed by build wraps each encoded frame so that, while a recording is
 * active, the first read of its buffer appends a Stamp to a per-recorder State. begin clears that
 * State and starts collection, and finish stops it, takes a snapshot, reads the video track of the
 * written file with MediaExtractor and compares it frame by frame. The State is shared between the
 * encoder's callback thread and the callers of begin and finish, so every access to it is locked.
 * Calls must follow the order build, then begin before recording, then finish once the file is
 * complete.
 */
package androidx.camera.video

import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Build
import android.os.SystemClock
import androidx.camera.video.internal.encoder.EncodedData
import androidx.camera.video.internal.encoder.Encoder
import androidx.camera.video.internal.encoder.EncoderCallback
import androidx.camera.video.internal.encoder.EncoderImpl
import java.io.BufferedWriter
import java.io.File
import java.io.OutputStreamWriter
import java.nio.ByteBuffer
import java.util.WeakHashMap
import java.util.concurrent.Executor
import kotlin.math.abs
import org.json.JSONObject

/**
 * Wraps the CameraX video encoder so that every encoded frame records its presentation time
 * together with an estimated SystemClock.elapsedRealtimeNanos value. After recording, a
 * `<path>.timing.jsonl` sidecar is written only when the recorded frames match the video
 * track of the written file one to one.
 */
object ZennoNoTimedRecorder {
    /**
     * ptsUs is the encoder's presentation time in microseconds, and monoNs is that time multiplied
     * by 1000 plus the measured clock offset. errorNs is half of the tightest sampling window plus
     * a fixed 1000 ns.
     */
    data class Stamp(
        val ptsUs: Long,
        val monoNs: Long,
        val size: Long,
        val errorNs: Long,
    )

    /**
     * Every field is read and written only while holding this object's monitor. Frames are
     * appended only while active is true, and realtime is set by begin and read by finish.
     */
    private class State {
        val frames = ArrayList<Stamp>()
        var active = false
        var realtime = false
    }

    /**
     * The WeakHashMap is guarded by synchronized(states) because it is not thread-safe, and its
     * weak keys do not keep a Recorder reachable.
     */
    private val states = WeakHashMap<Recorder, State>()

    /**
     * The factory closure captures the same State that is later registered for the returned
     * recorder, so frames stamped by any encoder it creates land where begin and finish look.
     */
    @JvmStatic
    fun build(builder: Recorder.Builder): Recorder {
        val state = State()
        builder.setVideoEncoderFactory { executor, config ->
            val impl = EncoderImpl(executor, config)
            // Kotlin delegation forwards every Encoder member to impl except setEncoderCallback,
            // which wraps the callback so that each EncodedData passed on is wrapped as well.
            object : Encoder by impl {
                override fun setEncoderCallback(callback: EncoderCallback, executor: Executor) {
                    impl.setEncoderCallback(object : EncoderCallback by callback {
                        override fun onEncodedData(data: EncodedData) {
                            callback.onEncodedData(object : EncodedData by data {
                                // The flag belongs to one wrapped frame, so that frame is stamped
                                // once. A frame whose buffer is never read gets no Stamp, and the
                                // count check in finish then fails.
                                private var seen = false
                                // The first buffer access of each frame records its clock mapping.
                                override fun getByteBuffer(): ByteBuffer {
                                    if (!seen) {
                                        seen = true
                                        // Holding the State lock keeps begin and finish from
                                        // clearing or snapshotting frames in the middle of an
                                        // append.
                                        synchronized(state) {
                                            if (state.active) {
                                                // Keep the tightest of three nanoTime/elapsedRealtimeNanos pairings.
                                                var tightestWindowNs = Long.MAX_VALUE
                                                var clockOffsetNs = 0L
                                                repeat(3) {
                                                    val before = System.nanoTime()
                                                    val boottimeNs = SystemClock.elapsedRealtimeNanos()
                                                    val after = System.nanoTime()
                                                    val windowNs = after - before
                                                    if (windowNs < tightestWindowNs) {
                                                        tightestWindowNs = windowNs
                                                        // Offset from the midpoint of the nanoTime window to
                                                        // elapsedRealtimeNanos; before=1000, after=1400,
                                                        // boottime=5000 gives windowNs=400, midpoint=1200 and
                                                        // clockOffsetNs=3800.
                                                        clockOffsetNs = boottimeNs - (before + windowNs / 2)
                                                    }
                                                }
                                                // The pts is treated as nanoTime-based. With pts
                                                // 2_000_000 µs and offset 3800, monoNs is
                                                // 2_000_003_800, and a 400 ns window gives errorNs
                                                // 1200.
                                                state.frames += Stamp(
                                                    ptsUs = data.presentationTimeUs,
                                                    monoNs = data.presentationTimeUs * 1_000 + clockOffsetNs,
                                                    size = data.size(),
                                                    errorNs = tightestWindowNs / 2 + 1_000,
                                                )
                                            }
                                        }
                                    }
                                    // The underlying buffer is returned unchanged, so the
                                    // downstream consumer sees the same bytes.
                                    return data.byteBuffer
                                }
                            })
                        }
                    }, executor)
                }
            }
        }
        val recorder = builder.build()
        synchronized(states) { states[recorder] = state }
        return recorder
    }

    @JvmStatic
    fun begin(recorder: Recorder, realtime: Boolean) {
        // A recorder not created by build has no State and is ignored.
        val state = synchronized(states) { states[recorder] } ?: return
        synchronized(state) {
            // Clearing discards frames left over from any earlier recording.
            state.frames.clear()
            state.active = true
            state.realtime = realtime
        }
    }

    @JvmStatic
    fun finish(recorder: Recorder, path: String): String? {
        val state = synchronized(states) { states[recorder] } ?: return null
        // Setting active to false stops further stamps, and the copy lets the file work below run
        // without holding the lock.
        val frames = synchronized(state) { state.active = false; state.frames.toList() }
        // Returns null with no file written when no frames were stamped, realtime was off, or the
        // API level is below 28.
        if (frames.isEmpty() || !state.realtime || Build.VERSION.SDK_INT < 28) return null
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(path)
            // Picks the first track whose MIME type starts with "video/". A return from inside try
            // still runs the release in finally.
            val video = (0 until extractor.trackCount).firstOrNull { index ->
                extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true
            } ?: return null
            extractor.selectTrack(video)
            val packets = ArrayList<Pair<Long, Long>>()
            // sampleTime becomes negative once the track is exhausted, which ends the loop.
            while (extractor.sampleTime >= 0) {
                packets += extractor.sampleTime to extractor.sampleSize
                extractor.advance()
            }
            // Sorting both lists by pts pairs frames by rank rather than by arrival order.
            val cameraFrames = frames.sortedBy(Stamp::ptsUs)
            val mediaPackets = packets.sortedBy(Pair<Long, Long>::first)
            if (mediaPackets.size != cameraFrames.size || mediaPackets.isEmpty()) return null
            // Align the first camera PTS to the first packet PTS; every later camera sample must
            // then agree within 100 µs in the same order.
            val epochOffset = cameraFrames.first().ptsUs - mediaPackets.first().first
            var residual = 0L
            for (index in mediaPackets.indices) {
                // With camera pts 5_000_000 and 5_033_400 and packets 0 and 33_350, epochOffset is
                // 5_000_000. The second delta is then 50 µs, which passes and makes residual
                // 50_000 ns.
                val delta = abs(cameraFrames[index].ptsUs - mediaPackets[index].first - epochOffset)
                if (delta > 100) return null
                residual = maxOf(residual, delta * 1_000)
            }
            // outputStream truncates any existing sidecar at this path.
            val sidecar = File("$path.timing.jsonl")
            BufferedWriter(OutputStreamWriter(sidecar.outputStream(), Charsets.UTF_8), 8 * 1024).use { writer ->
                writer.writeRow(JSONObject()
                    .put("type", "video_clock").put("schemaVersion", 1)
                    .put("clock", "android.elapsedRealtimeNanos")
                    .put("source", "camerax_encoded_pts")
                    .put("verified", true)
                    .put("frameCount", mediaPackets.size)
                    .put("clockErrorBoundNs", cameraFrames.maxOf { it.errorNs } + residual)
                    .put("maxPtsResidualNs", residual))
                for (index in mediaPackets.indices) writer.writeRow(JSONObject()
                    .put("type", "video_frame").put("index", index)
                    .put("ptsUs", mediaPackets[index].first)
                    .put("monoNs", cameraFrames[index].monoNs.toString())
                    .put("sourcePtsUs", cameraFrames[index].ptsUs)
                    .put("clockErrorBoundNs", cameraFrames[index].errorNs + residual))
            }
            // The writer is already closed by use before the absolute path is returned.
            return sidecar.absolutePath
        } finally {
            // Release runs on every path, including early null returns and exceptions.
            extractor.release()
        }
    }

    /**
     * Writes one JSON object per line, giving the JSON Lines layout of the sidecar.
     */
    private fun java.io.BufferedWriter.writeRow(obj: JSONObject) {
        write(obj.toString())
        newLine()
    }
}
