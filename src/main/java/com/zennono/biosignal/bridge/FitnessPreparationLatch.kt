package com.zennono.biosignal.bridge

/**
 * 장치 ID별 준비 상태를 기록한다.
 */
class FitnessPreparationLatch {
  private val ready = mutableSetOf<String>()
  private val resetAt = mutableMapOf<String, Long>()

  /** 리셋 이후에 보고된 준비 패킷만 관측해 남아 있는 이전 준비 플래그가 새 준비를 가리지 않게 한다. */
  @Synchronized
  fun observe(id: String, gyroBiasReady: Boolean, monoMs: Long) {
    // A reset stores nowMs, so ready reports stamped before it are ignored; an id never reset
    // accepts any time.
    if (gyroBiasReady && monoMs >= (resetAt[id] ?: Long.MIN_VALUE)) ready.add(id)
  }

  @Synchronized
  fun isReady(id: String): Boolean = ready.contains(id)

  /** 주어진 장치 ID만 초기화하고 리셋 시각을 기록한다. */
  @Synchronized
  fun reset(ids: List<String>, nowMs: Long) {
    ids.forEach {
      ready.remove(it)
      resetAt[it] = nowMs
    }
  }
}
