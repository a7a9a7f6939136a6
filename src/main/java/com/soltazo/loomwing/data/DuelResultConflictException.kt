package com.soltazo.loomwing.data

/**
 * Thrown when this player's result is already recorded.
 */
class DuelResultConflictException : IllegalStateException(
    "Your result is already recorded.",
)
