// Stands in for CameraX's video encoder interfaces (androidx.camera.video.internal.encoder), whose
// pipeline needs a camera device and a hardware codec.
package androidx.camera.video.internal.encoder

import java.util.concurrent.Executor

interface Encoder {
    fun setEncoderCallback(callback: EncoderCallback, executor: Executor)

    /** Takes one frame, in place of the camera surface that feeds the real encoder. */
    fun encodeFrame(presentationTimeUs: Long, frame: ByteArray)
}

interface EncoderCallback {
    fun onEncodedData(encodedData: EncodedData)
}

fun interface EncoderFactory {
    fun createEncoder(executor: Executor, config: EncoderConfig): Encoder
}

class EncoderConfig(val mimeType: String)
