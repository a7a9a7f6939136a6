/*
 * Holds one set of semantic colors plus a dark flag. Each field defaults to a SoltazoTokens
 * semantic color, so callers override only the roles they need through named arguments or the data
 * class copy().
 */
package com.soltazo.design

import androidx.compose.ui.graphics.Color

/**
 * onAction defaults to the same token as text, and dark is false unless set.
 */
data class SoltazoAppearance(
    val action: Color = SoltazoTokens.ColorSemanticAction,
    val onAction: Color = SoltazoTokens.ColorSemanticText,
    val actionHover: Color = SoltazoTokens.ColorSemanticActionHover,
    val actionPressed: Color = SoltazoTokens.ColorSemanticActionPressed,
    val canvas: Color = SoltazoTokens.ColorSemanticCanvas,
    val surface: Color = SoltazoTokens.ColorSemanticSurface,
    val surfaceTint: Color = SoltazoTokens.ColorSemanticSurfaceTint,
    val text: Color = SoltazoTokens.ColorSemanticText,
    val muted: Color = SoltazoTokens.ColorSemanticMuted,
    val border: Color = SoltazoTokens.ColorSemanticBorder,
    val subtleBorder: Color = SoltazoTokens.ColorSemanticSubtleBorder,
    val focus: Color = SoltazoTokens.ColorSemanticFocus,
    val dark: Boolean = false,
)
