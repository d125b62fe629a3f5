/*
 * Names the three phases a motion update can report.
 */
package com.zennono.biosignal.signal.motion

enum class MotionPhase { IDLE, ACTIVE, COOLDOWN }
