/*
 * Holds the app's visual theme: four chapter palettes, a Fredoka font family, a type scale, and
 * the Material color scheme and shared design palette built from the Loom colors. ChapterLook
 * values reach screens only through look(), which maps any chapter number onto CHAPTERS. LoomTheme
 * installs the Loom color scheme and LoomType, so composables inside it read them from
 * MaterialTheme. loomAppearance() turns the same Loom colors into a SoltazoAppearance for the
 * shared design components.
 */
package com.soltazo.loomwing.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.soltazo.design.SoltazoAppearance
import com.soltazo.loomwing.R

/**
 * Indexes 0 to 3 are what look() reaches, so order matters: chapter 5 gives 5 mod 4 = 1, and
 * chapter -1 gives 3, the dark palette. Adding or removing an entry changes which look every
 * chapter past the end wraps to. Only entry 3 sets dark to true; the rest keep the false default.
 */
val CHAPTERS = listOf(
    // 0)
    ChapterLook(
        skyTop = Color(0xFF6CC6F2), skyBottom = Color(0xFFFFE2BE), warp = Color(0xFFFFFFFF),
        calico = Color(0xFFF7E6C8),
        patches = listOf(Color(0xFFF9735B), Color(0xFFFFC24B), Color(0xFF7CC98A), Color(0xFF5FB4F0)),
        accent = Color(0xFFFFC24B), hill = Color(0xFF7CC98A), hillFar = Color(0xFFA9DDA0),
    ),
    // 1)
    ChapterLook(
        skyTop = Color(0xFF2E78CC), skyBottom = Color(0xFF9BE3F0), warp = Color(0xFFE6F6FF),
        calico = Color(0xFFDCE7FF),
        patches = listOf(Color(0xFF3D4FB8), Color(0xFF6A93E0), Color(0xFFF2F6FF), Color(0xFF3CC7B8)),
        accent = Color(0xFF7CF0E2), hill = Color(0xFF2F9E9A), hillFar = Color(0xFF6CC8C0),
    ),
    // 2)
    ChapterLook(
        skyTop = Color(0xFF6B5A8E), skyBottom = Color(0xFFF4A85C), warp = Color(0xFFFFE9C8),
        calico = Color(0xFFF5DFB4),
        patches = listOf(Color(0xFFF5A623), Color(0xFFD9573B), Color(0xFFA9B84A), Color(0xFFFFF0D2)),
        accent = Color(0xFFFFD15C), hill = Color(0xFFB8873F), hillFar = Color(0xFFD9A963),
    ),
    // 3) The dark chapter.
    ChapterLook(
        skyTop = Color(0xFF17113F), skyBottom = Color(0xFF4E3C93), warp = Color(0xFFCFC3F5),
        calico = Color(0xFFD5CCF5),
        patches = listOf(Color(0xFF9370E8), Color(0xFFE2649F), Color(0xFF39C4AE), Color(0xFFF2C14E)),
        accent = Color(0xFFF2C14E), hill = Color(0xFF2E2566), hillFar = Color(0xFF443A85),
        night = true,
    ),
)

/** The look for a chapter; chapter numbers wrap around the list, negatives included. */
fun look(chapter: Int): ChapterLook = CHAPTERS[chapter.mod(CHAPTERS.size)]

// Fredoka is a variable font. Declaring FontVariation.weight() per weight is
// what makes Compose render that weight instead of the font's default one.
@OptIn(ExperimentalTextApi::class)
private fun fredoka(w: Int) = Font(
    R.font.fredoka,
    FontWeight(w),
    variationSettings = FontVariation.Settings(FontVariation.weight(w)),
)

/**
 * Only weights 500, 600 and 700 are declared, each tied to its own variation setting. LoomType
 * asks only for SemiBold (600) and Bold (700), so those resolve to exact matches. A style asking
 * for any other weight gets whichever declared font Compose's weight matching picks, not a true
 * variable-axis weight.
 */
val Fredoka: FontFamily = FontFamily(
    fredoka(500),
    fredoka(600),
    fredoka(700),
)

/**
 * Each style given here replaces the Material default for that slot as a whole, and slots not
 * named keep Material's defaults. bodyLarge and bodyMedium set no fontFamily, so body text stays
 * in the platform default font rather than Fredoka. labelMedium sets no lineHeight.
 */
val LoomType = Typography(
    displayLarge = TextStyle(fontFamily = Fredoka, fontWeight = FontWeight.Bold, fontSize = 58.sp, lineHeight = 64.sp),
    displayMedium = TextStyle(fontFamily = Fredoka, fontWeight = FontWeight.Bold, fontSize = 42.sp, lineHeight = 48.sp),
    displaySmall = TextStyle(fontFamily = Fredoka, fontWeight = FontWeight.Bold, fontSize = 34.sp, lineHeight = 40.sp),
    headlineMedium = TextStyle(fontFamily = Fredoka, fontWeight = FontWeight.Bold, fontSize = 26.sp, lineHeight = 30.sp),
    titleLarge = TextStyle(fontFamily = Fredoka, fontWeight = FontWeight.SemiBold, fontSize = 21.sp, lineHeight = 25.sp),
    titleMedium = TextStyle(fontFamily = Fredoka, fontWeight = FontWeight.SemiBold, fontSize = 18.sp, lineHeight = 22.sp),
    bodyLarge = TextStyle(fontSize = 17.sp, lineHeight = 24.sp),
    bodyMedium = TextStyle(fontSize = 15.sp, lineHeight = 21.sp),
    labelLarge = TextStyle(fontFamily = Fredoka, fontWeight = FontWeight.Bold, fontSize = 19.sp, letterSpacing = 0.4.sp, lineHeight = 23.sp),
    labelMedium = TextStyle(fontFamily = Fredoka, fontWeight = FontWeight.SemiBold, fontSize = 13.sp, letterSpacing = 1.6.sp),
)

/**
 * Always builds a light scheme, whatever a ChapterLook's dark flag says, because the colors come
 * from Loom, not from look().
 */
@Composable
fun LoomTheme(content: @Composable () -> Unit) {
    // Color roles not named here keep the lightColorScheme defaults. outline uses the same ink as
    // body text.
    val colors = lightColorScheme(
        primary = Loom.kite,
        onPrimary = Loom.cream,
        secondary = Loom.ribbon,
        onSecondary = Loom.ink,
        background = Loom.paper,
        onBackground = Loom.ink,
        surface = Loom.paper,
        onSurface = Loom.ink,
        surfaceVariant = Loom.paperDeep,
        onSurfaceVariant = Loom.inkSoft,
        error = Loom.danger,
        outline = Loom.ink,
        surfaceContainer = Loom.paper,
        surfaceContainerHigh = Loom.cream,
    )
    // Only composables inside content read these values through MaterialTheme.colorScheme and
    // MaterialTheme.typography. Code outside LoomTheme sees Material's defaults instead.
    MaterialTheme(colorScheme = colors, typography = LoomType, content = content)
}

// Palette for the shared `:design` components, built from the loom colors.
internal fun loomAppearance() = SoltazoAppearance(
    action = Loom.kite,
    onAction = Loom.cream,
    actionHover = Loom.kite.copy(alpha = 0.9f),
    actionPressed = Loom.kiteDeep,
    surface = Loom.paper,
    canvas = Loom.cream,
    surfaceTint = Loom.paperDeep,
    muted = Loom.ink,
    text = Loom.inkSoft,
    border = Loom.ink.copy(alpha = 0.35f),
    subtleBorder = Loom.ink.copy(alpha = 0.18f),
    focus = Loom.kite,
    dark = false,
)
