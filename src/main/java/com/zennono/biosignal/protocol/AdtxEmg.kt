package com.zennono.biosignal.protocol

/** ADTX EMG 프레임 하나의 원시값과 전압값이다. */
data class AdtxEmg(
  val index: Int,
  val receivedAtMs: Long,
  val rawCh1: List<Int>,
  val rawCh2: List<Int>,
  val ch1Volts: List<Double>,
  val ch2Volts: List<Double>
)
