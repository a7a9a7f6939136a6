package com.soltazo.loomwing.ui

import androidx.compose.ui.graphics.Color
import com.soltazo.loomwing.ui.theme.Loom

/** One choice in a popup: a labelled glyph with its background colour and text colour. */
data class PopupAction(
    val label: String,
    val icon: Glyph,
    val onClick: () -> Unit,
    val color: Color = Loom.kite,
    val textColor: Color = Loom.cream,
)
