package com.zennono.biosignal.signal

/** Process-wide shared signal feed. */
object NativeSignalBus {
  /**
   * Single instance; every publisher and observer in the process shares it.
   */
  val shared = NativeSignalFeed()
}
