/*
 * Pairs a locale code and display label with a layout direction, which is left-to-right by
 * default.
 */
package com.soltazo.design

import androidx.compose.ui.unit.LayoutDirection

data class SoltazoLocale(
    val code: String,
    val label: String,
    val layoutDirection: LayoutDirection = LayoutDirection.Ltr,
)
