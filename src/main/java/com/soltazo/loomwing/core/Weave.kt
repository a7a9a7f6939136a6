package com.soltazo.loomwing.core

/**
 * One play session's inputs: the pace, a deterministic seed and the difficulty.
 *
 * @property weeklyIndex the weekly serial behind the run; null when there is none.
 */
data class Weave(
    val pace: Pace,
    val seed: Long,
    val difficulty: Difficulty,
    val weeklyIndex: Int? = null,
)
