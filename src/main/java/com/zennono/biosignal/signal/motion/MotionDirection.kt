/*
 * Lists six axis directions plus AMBIGUOUS as motion labels.
 */
package com.zennono.biosignal.signal.motion

enum class MotionDirection {
    RIGHT,
    LEFT,
    FORWARD,
    BACKWARD,
    UP,
    DOWN,
    AMBIGUOUS,
}
