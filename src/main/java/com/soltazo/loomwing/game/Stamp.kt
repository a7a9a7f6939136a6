/*
 * Holds a word with its colour, duration, tilt and zero-started progress.
 */
package com.soltazo.loomwing.game

import androidx.compose.ui.graphics.Color

/** A bright word blossoming out of a point on the board. */
class Stamp(val text: String, val color: Color, val dur: Float, val tilt: Float) {
    var t = 0f
}
