/*
 * Lazily creates one shared NativeRecorder with double-checked locking; later calls return it and
 * ignore their filesDir.
 */
package com.zennono.biosignal.recording

import java.io.File

object NativeRecorderRuntime {
    @Volatile
    private var current: NativeRecorder? = null

    fun get(filesDir: File): NativeRecorder {
        current?.let { return it }
        synchronized(this) {
            return current ?: NativeRecorder(filesDir).also { current = it }
        }
    }
}
