/*
 * Holds a floating text's words, board position, colour, size, duration and zero-started progress.
 */
package com.soltazo.loomwing.game

import androidx.compose.ui.graphics.Color

/** A floating callout that rises and fades. */
class Callout(val text: String, val x: Float, val y: Float, val color: Color, val size: Float, val dur: Float) {
    var t = 0f
}
