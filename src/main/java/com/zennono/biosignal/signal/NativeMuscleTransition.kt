/*
 * One muscle activation or release seen on a device, with its signal values.
 */
package com.zennono.biosignal.signal

data class NativeMuscleTransition(
  val deviceId: String,
  val receivedMonoMs: Long,
  val type: NativeMuscleTransitionType,
  val signal: Double,
  val slope: Double,
  val threshold: Double?,
)
