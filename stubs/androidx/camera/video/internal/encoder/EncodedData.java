// Stands in for CameraX's EncodedData (androidx.camera.video.internal.encoder), one encoded frame of
// the device's video pipeline. A Java interface, so that Kotlin reads its getters as properties.
package androidx.camera.video.internal.encoder;

import java.nio.ByteBuffer;

public interface EncodedData {
    ByteBuffer getByteBuffer();

    long getPresentationTimeUs();

    long size();
}
