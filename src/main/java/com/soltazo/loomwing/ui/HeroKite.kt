package com.soltazo.loomwing.ui

/** Placement of the hero kite: center x and y plus a size scale. */
data class HeroKite(val x: Float = 0.5f, val y: Float = 0.36f, val size: Float = 1f)
