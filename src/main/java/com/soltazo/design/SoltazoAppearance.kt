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
    val action: Color = SoltazoTokens.colorSemanticAction,
    val onAction: Color = SoltazoTokens.colorSemanticText,
    val actionHover: Color = SoltazoTokens.colorSemanticActionHover,
    val actionPressed: Color = SoltazoTokens.colorSemanticActionPressed,
    val canvas: Color = SoltazoTokens.colorSemanticCanvas,
    val surface: Color = SoltazoTokens.colorSemanticSurface,
    val surfaceTint: Color = SoltazoTokens.colorSemanticSurfaceTint,
    val text: Color = SoltazoTokens.colorSemanticText,
    val muted: Color = SoltazoTokens.colorSemanticMuted,
    val border: Color = SoltazoTokens.colorSemanticBorder,
    val subtleBorder: Color = SoltazoTokens.colorSemanticSubtleBorder,
    val focus: Color = SoltazoTokens.colorSemanticFocus,
    val dark: Boolean = false,
)
