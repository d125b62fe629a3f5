// Stands in for CameraX's video Recorder (androidx.camera.video), whose recording pipeline needs a
// camera device. It keeps the video encoder factory and creates the encoder through it.
package androidx.camera.video

import androidx.camera.video.internal.encoder.Encoder
import androidx.camera.video.internal.encoder.EncoderConfig
import androidx.camera.video.internal.encoder.EncoderFactory
import androidx.camera.video.internal.encoder.EncoderImpl
import java.util.concurrent.Executor

class Recorder private constructor(private val videoEncoderFactory: EncoderFactory) {
    /** Creates the encoder that a recording's video frames go through. */
    fun createVideoEncoder(executor: Executor, config: EncoderConfig): Encoder =
        videoEncoderFactory.createEncoder(executor, config)

    class Builder {
        private var videoEncoderFactory = EncoderFactory(::EncoderImpl)

        fun setVideoEncoderFactory(factory: EncoderFactory): Builder = apply { videoEncoderFactory = factory }

        fun build(): Recorder = Recorder(videoEncoderFactory)
    }
}
