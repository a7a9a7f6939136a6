/*
 * Holds a region's cell indices, origin, colour and zero-started progress.
 */
package com.soltazo.loomwing.game

import androidx.compose.ui.graphics.Color

/** One realised region, lent a moment's colour. */
class Ripple(val cells: IntArray, val ox: Float, val oy: Float, val color: Color) {
    var t = 0f
}
