/*
 * Holds a run's outcome as plain immutable values, with one shared constant for runs that ended
 * unfinished.
 */
package com.soltazo.loomwing.core

/**
 * The outcome of a run.
 *
 * @property ms run time in milliseconds — zero for an unfinished run (see [NOT_FINISHED]).
 * @property score the run's final score.
 * @property progress the run's progress value.
 */
data class WeaveResult(
    val cleared: Boolean,
    val ms: Int,
    val score: Int,
    val progress: Int,
) {
    /**
     * Every field of NOT_FINISHED is false or zero, so any result built with those values equals
     * it.
     */
    companion object {
        /** The run that did not finish. */
        val NOT_FINISHED = WeaveResult(cleared = false, ms = 0, score = 0, progress = 0)
    }
}
