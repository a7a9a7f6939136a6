/*
 * Pairs a label and glyph with a no-argument run callback.
 */
package com.soltazo.loomwing.ui.screens

import com.soltazo.loomwing.ui.Glyph

data class SocialAction(
    val label: String,
    val glyph: Glyph,
    val run: () -> Unit,
)
