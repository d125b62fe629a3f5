/*
 * The two directions a muscle transition can take.
 */
package com.zennono.biosignal.signal

enum class NativeMuscleTransitionType {
  ACTIVATED,
  RELEASED,
}
