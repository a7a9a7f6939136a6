/*
 * Fixed colors shared across the theme, each a Compose Color built from a 0xAARRGGBB literal and
 * read directly, as in Loom.ink. star and ribbon hold the same value but are separate fields, so
 * changing one leaves the other.
 */
package com.soltazo.loomwing.ui.theme

import androidx.compose.ui.graphics.Color

// Shared palette.
object Loom {
    // ink
    val ink = Color(0xFF2A1B3D)
    val inkSoft = Color(0xFF4A3A60)

    // the cloth
    val cream = Color(0xFFFFF6E6)
    val paper = Color(0xFFFFEFD6)
    val paperDeep = Color(0xFFF2D9B3)

    // kite/ribbon
    val kite = Color(0xFFF0463A)
    val kiteLit = Color(0xFFFF8366)  // highlight
    val kiteDeep = Color(0xFFB8261F)  // shadow
    // ribbon gold
    val ribbon = Color(0xFFFFC53D)
    // wood
    val wood = Color(0xFFBD7C42)
    /**
     * woodLit and woodDark pair with wood as its lit and shaded tones, the same scheme as the kite
     * trio.
     */
    val woodLit = Color(0xFFE5A867)
    val woodDark = Color(0xFF7A4520)

    // accents
    val star = Color(0xFFFFC53D)
    val muted = Color(0xFF8B7A9C)
    val danger = Color(0xFFE8384F)
    val good = Color(0xFF3DBE7A)
    val snag = Color(0xFFD63A6A)
    val snagLit = Color(0xFFFF8FB0)
    val moth = Color(0xFFE2D2FF)         // a soft violet
    val mothDeep = Color(0xFF8E6CD6)
    val steel = Color(0xFFDCE5EE)
    val steelDark = Color(0xFF8C9AA8)
    val spindleWood = Color(0xFFC98A4B)
    val spindleYarn = Color(0xFFFFD25A)
}
