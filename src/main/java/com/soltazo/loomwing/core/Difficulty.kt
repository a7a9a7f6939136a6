/*
 * Each constant scales enemies, time and score by its factors, while lives is an absolute count
 * rather than a multiplier.
 */
package com.soltazo.loomwing.core

/**
 * Per-difficulty multipliers for creatures, time and score, plus lives.
 * Relaxed scores the least, Taut the most.
 */
enum class Difficulty(
    val enemy: Float,
    val time: Float,
    val lives: Int,
    val score: Float,
) {
    RELAXED(enemy = 0.8f, time = 1.25f, lives = 5, score = 0.75f),
    STANDARD(enemy = 1f, time = 1f, lives = 3, score = 1f),
    /**
     * TAUT keeps STANDARD's three lives but cuts time to 85%.
     */
    TAUT(enemy = 1.2f, time = 0.85f, lives = 3, score = 1.5f),
}
