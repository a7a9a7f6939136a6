/*
 * Carries the measured banner text layouts and card metrics from measurement to drawing.
 */
package com.soltazo.loomwing.game

import androidx.compose.ui.text.TextLayoutResult

data class IntroBannerLayout(
    val title: TextLayoutResult,
    val subtitle: TextLayoutResult,
    val width: Float,
    val height: Float,
    val padding: Float,
    val gap: Float,
)
