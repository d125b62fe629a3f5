/*
 * Wraps either a sample or a muscle transition for feed listeners.
 */
package com.zennono.biosignal.signal

sealed class NativeSignalEvent {
  data class Sample(val value: NativeSignalSample) : NativeSignalEvent()
  data class Muscle(val value: NativeMuscleTransition) : NativeSignalEvent()
}
