/*
 * Sealed set of event records, each carrying the payload for one kind of game occurrence, with
 * cell coordinates on most cases.
 */
package com.soltazo.loomwing.core

sealed interface Event {
    /**
     * Array fields compare by reference in data-class equality, so two Captures with equal cell
     * contents are not equal.
     */
    data class Capture(val cells: IntArray, val gained: Int, val threadLen: Int,
                       val chain: Int, val grand: Boolean, val points: Int,
                       val knots: List<Point>, val x: Int, val y: Int) : Event
    data class Nibble(val x: Int, val y: Int) : Event
    data class Snap(val cause: Cause, val x: Int, val y: Int, val lost: IntArray, val lives: Int) : Event
    data class SpoolAppear(val kind: SpoolKind, val x: Int, val y: Int) : Event
    data class SpoolTaken(val kind: SpoolKind, val actual: SpoolKind, val x: Int, val y: Int) : Event
    data class Warn(val seconds: Int) : Event
    data class Cleared(val result: Result) : Event
    data class Over(val score: Int) : Event
    /**
     * Carries no payload, so a single instance serves every use.
     */
    data object Launch : Event
}
