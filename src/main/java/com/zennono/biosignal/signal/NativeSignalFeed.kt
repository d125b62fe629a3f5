/*
 * Keeps the newest sample per device and fans samples and muscle transitions out to listeners. One
 * lock guards the table and listener map. Listeners are copied under the lock and called outside
 * it, so a callback may observe, close or publish without deadlocking. A listener's exception is
 * swallowed and the remaining listeners still run.
 */
package com.zennono.biosignal.signal

import java.io.Closeable

/** Thread-safe latest-sample table and event feed. */
class NativeSignalFeed {
  private val lock = Any()
  private val latest = LinkedHashMap<String, NativeSignalSample>()
  private val listeners = LinkedHashMap<Long, (NativeSignalEvent) -> Unit>()
  private var nextListenerId = 0L

  fun observe(listener: (NativeSignalEvent) -> Unit): Closeable {
    val id: Long
    synchronized(lock) {
      id = ++nextListenerId
      listeners[id] = listener
    }
    return Closeable {
      synchronized(lock) { listeners.remove(id) }
    }
  }

  fun latest(deviceId: String): NativeSignalSample? = synchronized(lock) { latest[deviceId] }

  fun latestFresh(deviceId: String, nowMonoMs: Long, maxAgeMs: Long): NativeSignalSample? {
    require(maxAgeMs >= 0)
    val sample = synchronized(lock) { latest[deviceId] }
    return sample?.takeIf {
      // Rejects samples stamped after now. Example: received 1000, now 1250, maxAge 200 gives an
      // age of 250, so the result is null.
      nowMonoMs >= it.receivedMonoMs && nowMonoMs - it.receivedMonoMs <= maxAgeMs
    }
  }

  fun publish(sample: NativeSignalSample): Boolean {
    require(sample.deviceId.isNotBlank())
    val observers: List<(NativeSignalEvent) -> Unit>
    synchronized(lock) {
      val current = latest[sample.deviceId]
      // An older sample is dropped and not broadcast; an equal timestamp replaces the stored one.
      if (current != null && sample.receivedMonoMs < current.receivedMonoMs) return false
      latest[sample.deviceId] = sample
      observers = listeners.values.toList()
    }
    broadcast(observers, NativeSignalEvent.Sample(sample))
    return true
  }

  /**
   * Transitions are neither stored nor checked for order.
   */
  fun publish(transition: NativeMuscleTransition) {
    val observers = synchronized(lock) { listeners.values.toList() }
    broadcast(observers, NativeSignalEvent.Muscle(transition))
  }

  fun clear(deviceId: String): NativeSignalSample? = synchronized(lock) { latest.remove(deviceId) }

  private fun broadcast(
    observers: List<(NativeSignalEvent) -> Unit>,
    event: NativeSignalEvent,
  ) {
    observers.forEach { runCatching { it(event) } }
  }
}
