/*
 * Holds a hoop's centre, colour, maximum radius, duration and zero-started progress.
 */
package com.soltazo.loomwing.game

import androidx.compose.ui.graphics.Color

/** An expanding embroidered hoop. */
class Ring(val x: Float, val y: Float, val color: Color, val maxR: Float, val dur: Float) {
    var t = 0f
}
