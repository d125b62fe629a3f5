package com.zennono.biosignal.ble

/** Pure reconnect decisions. */
object ReconnectPolicy {
  /**
   * Equals delaysMs.lastIndex; from this attempt onward the delay stays at its 60 s cap.
   */
  const val MAX_BACKOFF_ATTEMPT = 6

  /**
   * Indexed by attempt number: attempt 3 waits 8 000 ms, and attempt 10 is clamped to 60 000 ms.
   */
  private val delaysMs = longArrayOf(1_000, 2_000, 4_000, 8_000, 16_000, 32_000, 60_000)

  /**
   * A scheduled attempt may start only while the enabled flag holds, no manual disconnect
   * occurred, and the adapter is on. Returns the backoff delay, or null to cancel instead of
   * scheduling.
   */
  fun delayBeforeAttempt(
    attempt: Int,
    enabled: Boolean,
    manuallyDisconnected: Boolean,
    adapterOn: Boolean,
  ): Long? =
    if (!enabled || manuallyDisconnected || !adapterOn || attempt < 0) null
    else delaysMs[attempt.coerceAtMost(delaysMs.lastIndex)]

  /** Gate for scheduling a reconnect; manual=true bypasses the enabled flags. */
  fun shouldAttempt(globalEnabled: Boolean, deviceEnabled: Boolean, manual: Boolean = false): Boolean =
    manual || (globalEnabled && deviceEnabled)
}
