/*
 * Lists the haptic kinds that Haptics.perform maps to platform feedback constants, with throttling
 * and API fallbacks.
 */
package com.soltazo.loomwing.audio

enum class Haptic {
    TICK,     // CLOCK_TICK, at most one every 70ms
    TAP,      // VIRTUAL_KEY
    CAPTURE,  // KEYBOARD_TAP
    BIG,      // LONG_PRESS
    SNAP,     // REJECT on API >= 30, else LONG_PRESS
    SUCCESS,  // CONFIRM on API >= 30 (else KEYBOARD_TAP) + a CLOCK_TICK 120ms later
}
