/*
 * Each bed pairs a raw looping track with the volume its player uses.
 */
package com.soltazo.loomwing.audio

import com.soltazo.loomwing.R

/** The continuous looping beds. */
enum class Bed(val res: Int, val volume: Float) {
    MENU(R.raw.ambient_menu, 0.75f),
    LOOM(R.raw.ambient_loom, 0.70f),
}
