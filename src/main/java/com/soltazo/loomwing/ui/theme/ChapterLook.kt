package com.soltazo.loomwing.ui.theme

import androidx.compose.ui.graphics.Color

// The palette per chapter.
data class ChapterLook(
    val skyTop: Color,
    val skyBottom: Color,
    val warp: Color,
    val calico: Color,
    val patches: List<Color>,
    val accent: Color,
    val hill: Color,
    val hillFar: Color,
    val night: Boolean = false,
)
