package androidx.camera.video

import android.media.MediaExtractor
import android.media.MediaFormat
import androidx.camera.video.internal.encoder.EncodedData
import androidx.camera.video.internal.encoder.EncoderCallback
import androidx.camera.video.internal.encoder.EncoderConfig
import com.zennono.biosignal.recording.VideoTimingManifest
import java.io.File
import java.nio.file.Files
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Plays the video track of the written file: one packet per (ptsUs, size). */
@Implements(MediaExtractor::class)
class VideoTrackExtractor {
    companion object {
        var packets: List<Pair<Long, Long>> = emptyList()
    }

    private var position = 0

    @Implementation fun setDataSource(path: String) = Unit
    @Implementation fun getTrackCount() = 1
    @Implementation fun getTrackFormat(index: Int): MediaFormat = MediaFormat.createVideoFormat("video/avc", 640, 480)
    @Implementation fun selectTrack(index: Int) = Unit
    @Implementation fun getSampleTime() = packets.getOrNull(position)?.first ?: -1L
    @Implementation fun getSampleSize() = packets.getOrNull(position)?.second ?: -1L
    @Implementation fun advance() = ++position < packets.size
    @Implementation fun release() = Unit
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [VideoTrackExtractor::class])
class ZennoNoTimedRecorderTest {
    private val video = File(Files.createTempDirectory("video").toFile(), "clip.mp4").apply { writeBytes(ByteArray(8)) }

    private var cameraStartUs = 0L

    @After
    fun deleteFiles() {
        video.parentFile!!.deleteRecursively()
    }

    /** Records three frames through the wrapped encoder, as the muxer reads them. */
    private fun record(): Recorder {
        val recorder = ZennoNoTimedRecorder.build(Recorder.Builder())
        ZennoNoTimedRecorder.begin(recorder, realtime = true)
        val encoder = recorder.createVideoEncoder(Runnable::run, EncoderConfig("video/avc"))
        encoder.setEncoderCallback(object : EncoderCallback {
            override fun onEncodedData(encodedData: EncodedData) { encodedData.byteBuffer; encodedData.byteBuffer }
        }, Runnable::run)
        // Camera frames are stamped on the encoder's System.nanoTime base, as on a device.
        cameraStartUs = System.nanoTime() / 1_000
        listOf(0L, 33_333L, 66_666L).forEach { encoder.encodeFrame(cameraStartUs + it, ByteArray(4)) }
        return recorder
    }

    @Test
    fun writesTheSidecarForMatchingFramesAndTheManifestReadsIt() {
        val recorder = record()
        // The file's track starts at 0, in decode order.
        VideoTrackExtractor.packets = listOf(33_333L to 4L, 0L to 4L, 66_666L to 4L)
        val path = ZennoNoTimedRecorder.finish(recorder, video.path)
        assertEquals("${video.path}.timing.jsonl", path)

        val timing = VideoTimingManifest.read(File(path!!), "android.elapsedRealtimeNanos")
        assertEquals(3, timing.getInt("video_frame_count"))
        assertEquals("frame_pts", timing.getString("video_timing_quality"))
        val frames = File(path).readLines().drop(1).map(::JSONObject)
        assertEquals(listOf(0L, 33_333L, 66_666L), frames.map { it.getLong("ptsUs") })
        assertEquals(cameraStartUs, frames[0].getLong("sourcePtsUs"))
    }

    @Test
    fun writesNoSidecarForACountMismatch() {
        val recorder = record()
        VideoTrackExtractor.packets = listOf(0L to 4L, 33_333L to 4L)
        assertNull(ZennoNoTimedRecorder.finish(recorder, video.path))
        assertFalse(File("${video.path}.timing.jsonl").exists())
    }
}
