package com.zennono.biosignal.ble

/** Forwards Unity package messages to the installed receiver, if any. */
object UnityPackageMessageBridge {
  /**
   * Volatile, so a sink installed on one thread is seen by dispatch on another.
   */
  @Volatile
  private var sink: ((String, String, String) -> Unit)? = null

  fun install(callback: ((String, String, String) -> Unit)?) {
    sink = callback
  }

  @JvmStatic
  fun dispatch(gameObject: String, method: String, message: String) {
    // Dropped when nothing is installed yet; a later install replaces the previous sink.
    sink?.invoke(gameObject, method, message)
  }
}
