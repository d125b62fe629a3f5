// Stands in for CameraX's EncoderImpl (androidx.camera.video.internal.encoder), which drives a
// hardware codec on a device. Frames pass through unchanged and reach the callback as encoded data.
package androidx.camera.video.internal.encoder

import java.nio.ByteBuffer
import java.util.concurrent.Executor

class EncoderImpl(private val executor: Executor, val config: EncoderConfig) : Encoder {
    private var callback: EncoderCallback? = null
    private var callbackExecutor: Executor? = null

    override fun setEncoderCallback(callback: EncoderCallback, executor: Executor) {
        this.callback = callback
        callbackExecutor = executor
    }

    override fun encodeFrame(presentationTimeUs: Long, frame: ByteArray) {
        executor.execute {
            val target = callback ?: return@execute
            val data = object : EncodedData {
                override fun getByteBuffer(): ByteBuffer = ByteBuffer.wrap(frame).asReadOnlyBuffer()
                override fun getPresentationTimeUs(): Long = presentationTimeUs
                override fun size(): Long = frame.size.toLong()
            }
            callbackExecutor?.execute { target.onEncodedData(data) }
        }
    }
}
