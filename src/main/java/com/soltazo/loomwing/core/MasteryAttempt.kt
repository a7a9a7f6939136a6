/*
 * Collects mastery marks through repeated capture calls during one attempt. completed then reports
 * them only for a clear, adding FLAWLESS when no kites were lost.
 */
package com.soltazo.loomwing.core

class MasteryAttempt {
    private val earned = mutableSetOf<MasteryMark>()

    fun capture(gained: Int, threadLength: Int, grand: Boolean, knots: Int) {
        // The gain must be at least 40 and at least eight times the thread length, so a length of
        // 5 needs 40. The Long product avoids overflow.
        if (threadLength > 0 && gained >= 40 && gained.toLong() >= threadLength * 8L) earned.add(MasteryMark.EFFICIENT)
        if (grand) earned.add(MasteryMark.GRAND)
        if (knots > 0) earned.add(MasteryMark.KNOT)
    }

    fun completed(cleared: Boolean, lostKites: Int): Set<MasteryMark> = when {
        !cleared -> emptySet()
        lostKites == 0 -> earned + MasteryMark.FLAWLESS
        else -> earned.toSet()
    }
}
