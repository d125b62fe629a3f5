/*
 * Names for rotation stroke directions, including axial and ambiguous cases.
 */
package com.zennono.biosignal.signal.motion

enum class RotationDirection {
    UP, DOWN, LEFT, RIGHT, AXIAL_POSITIVE, AXIAL_NEGATIVE, AMBIGUOUS,
}
