package com.soltazo.loomwing.data

import com.soltazo.loomwing.core.Difficulty
import kotlinx.serialization.Serializable

/**
 * Player preferences. Every sensory effect is individually toggleable.
 */
@Serializable
data class Settings(
    val ambience: Boolean = true,
    val sfx: Boolean = true,
    val haptics: Boolean = true,
    val reduceMotion: Boolean = false,
    val shake: Boolean = true,
    val difficulty: Difficulty = Difficulty.STANDARD,
)
