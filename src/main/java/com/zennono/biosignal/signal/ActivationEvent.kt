/*
 * Transitions reported by add; NONE means the state did not change on that sample.
 */
package com.zennono.biosignal.signal

enum class ActivationEvent {
    NONE,
    ACTIVATED,
    RELEASED,
}
