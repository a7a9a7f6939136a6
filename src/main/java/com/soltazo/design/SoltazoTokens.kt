/*
 * Holds fixed design values in one object: colors, spacing, corner radii, font sizes and weights,
 * animation durations and elevations. Each token is a plain val set from a literal, and no token
 * is computed from another. Colors come in two groups, a raw palette and semantic roles, and the
 * semantic group repeats palette hex values.
 */
package com.soltazo.design

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object SoltazoTokens {
    /**
     * Every color literal starts with an 0xFF alpha byte, so all colors here are fully opaque;
     * Color(Long) reads the value as ARGB.
     */
    val colorPalettePrimary: Color = Color(0xFF7FC800)
    val colorPalettePrimaryLight: Color = Color(0xFFD9FF4D)
    val colorPalettePrimaryDark: Color = Color(0xFF5FAA00)
    val colorPaletteSurface: Color = Color(0xFFF3FFE6)
    val colorPaletteBackground: Color = Color(0xFFFAFCFB)
    val colorPaletteText: Color = Color(0xFF0D0D11)
    val colorPaletteWhite: Color = Color(0xFFFFFFFF)
    val colorPalettePurple: Color = Color(0xFFA67CFF)
    val colorPalettePink: Color = Color(0xFFFF6EB6)
    val colorPaletteBlue: Color = Color(0xFF5BC9FF)
    val colorPaletteYellow: Color = Color(0xFFFFD630)
    val colorPaletteGray900: Color = Color(0xFF1E1F24)
    val colorPaletteGray700: Color = Color(0xFF4D5158)
    val colorPaletteGray500: Color = Color(0xFF737980)
    val colorPaletteGray300: Color = Color(0xFFD7DBE0)
    val colorPaletteGray100: Color = Color(0xFFF1F3F5)
    val colorPaletteBorder: Color = Color(0xFF777E72)
    val colorPaletteSuccess: Color = Color(0xFF176B3A)
    val colorPaletteSuccessSoft: Color = Color(0xFFD8FBE4)
    val colorPaletteWarning: Color = Color(0xFF705000)
    val colorPaletteWarningSoft: Color = Color(0xFFFFF0B3)
    val colorPaletteDanger: Color = Color(0xFFB42318)
    val colorPaletteDangerSoft: Color = Color(0xFFFFE4DF)
    val colorPaletteInfo: Color = Color(0xFF145675)
    val colorPaletteInfoSoft: Color = Color(0xFFDEF3FF)
    val colorPaletteFocus: Color = Color(0xFF3A6600)
    /**
     * Semantic colors repeat palette literals instead of pointing at them. For example,
     * colorSemanticAction copies colorPalettePrimaryLight and colorSemanticActionHover copies
     * colorPalettePrimary, so changing a palette value leaves its semantic twin unchanged.
     */
    val colorSemanticAction: Color = Color(0xFFD9FF4D)
    val colorSemanticActionHover: Color = Color(0xFF7FC800)
    val colorSemanticActionPressed: Color = Color(0xFF5FAA00)
    val colorSemanticCanvas: Color = Color(0xFFFAFCFB)
    val colorSemanticSurface: Color = Color(0xFFFFFFFF)
    val colorSemanticSurfaceTint: Color = Color(0xFFF3FFE6)
    val colorSemanticText: Color = Color(0xFF0D0D11)
    val colorSemanticMuted: Color = Color(0xFF4D5158)
    val colorSemanticBorder: Color = Color(0xFF777E72)
    val colorSemanticSubtleBorder: Color = Color(0xFFD7DBE0)
    val colorSemanticFocus: Color = Color(0xFF3A6600)
    val colorSemanticSuccess: Color = Color(0xFF176B3A)
    val colorSemanticDanger: Color = Color(0xFFB42318)
    val colorSemanticWarning: Color = Color(0xFF705000)
    val colorSemanticInfo: Color = Color(0xFF145675)

    /**
     * Each spacing name carries its own dp value, so spaceS24 is 24.dp.
     */
    val spaceS0: Dp = 0.dp
    val spaceS4: Dp = 4.dp
    val spaceS8: Dp = 8.dp
    val spaceS12: Dp = 12.dp
    val spaceS16: Dp = 16.dp
    val spaceS24: Dp = 24.dp
    val spaceS32: Dp = 32.dp
    val spaceS48: Dp = 48.dp
    val spaceS64: Dp = 64.dp

    val radiusSmall: Dp = 8.dp
    val radiusField: Dp = 12.dp
    val radiusCard: Dp = 20.dp
    val radiusLarge: Dp = 32.dp
    /**
     * With a 999.dp radius, any component up to 1998.dp tall gets fully rounded, pill-shaped ends.
     */
    val radiusPill: Dp = 999.dp

    val fontSizeDisplay: TextUnit = 48.sp
    val fontSizeH1: TextUnit = 36.sp
    val fontSizeH2: TextUnit = 28.sp
    val fontSizeH3: TextUnit = 22.sp
    val fontSizeBody: TextUnit = 16.sp
    val fontSizeSmall: TextUnit = 14.sp
    val fontSizeCaption: TextUnit = 13.sp
    val fontSizeLabel: TextUnit = 12.sp

    /**
     * Plain Ints on the 100 to 900 weight scale, to be wrapped, for example, as
     * FontWeight(fontWeightBold).
     */
    val fontWeightRegular: Int = 400
    val fontWeightMedium: Int = 500
    val fontWeightSemibold: Int = 600
    val fontWeightBold: Int = 700
    val fontWeightExtrabold: Int = 800

    /**
     * Plain Int durations, which fit Compose animation specs such as tween that take
     * durationMillis as an Int.
     */
    val durationFast: Int = 120
    val durationNormal: Int = 180
    val durationSlow: Int = 300

    val elevationNone: Dp = 0.dp
    val elevationSmall: Dp = 2.dp
    val elevationMedium: Dp = 6.dp
    val elevationLarge: Dp = 12.dp
}
