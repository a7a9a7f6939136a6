/*
 * Builds the design system's Compose theme. A variable Sora font, pinned at five weights, feeds
 * typeStyle, which fills the Material typography. SoltazoTheme maps a SoltazoAppearance into a
 * Material color scheme and token-based shapes, then publishes the appearance and its text color
 * through composition locals. SoltazoText reads that typography back by mapping its own style enum
 * onto Material slots, so outside SoltazoTheme it gets Material's defaults instead. SoltazoStack
 * and SoltazoInline are layout wrappers that space their children by token gaps.
 */
package com.soltazo.design

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.runtime.CompositionLocalProvider

/**
 * Every entry uses the same variable font file but fixes its weight axis through
 * variationSettings, so asking for FontWeight.Bold draws the 700 instance of that one file.
 */
@OptIn(ExperimentalTextApi::class)
private val Sora = FontFamily(
  Font(R.font.sora_variable, weight = FontWeight.Normal, variationSettings = FontVariation.Settings(FontVariation.weight(SoltazoTokens.fontWeightRegular))),
  Font(R.font.sora_variable, weight = FontWeight.Medium, variationSettings = FontVariation.Settings(FontVariation.weight(SoltazoTokens.fontWeightMedium))),
  Font(R.font.sora_variable, weight = FontWeight.SemiBold, variationSettings = FontVariation.Settings(FontVariation.weight(SoltazoTokens.fontWeightSemibold))),
  Font(R.font.sora_variable, weight = FontWeight.Bold, variationSettings = FontVariation.Settings(FontVariation.weight(SoltazoTokens.fontWeightBold))),
  Font(R.font.sora_variable, weight = FontWeight.ExtraBold, variationSettings = FontVariation.Settings(FontVariation.weight(SoltazoTokens.fontWeightExtrabold))),
)

/**
 * Slots not set here, such as titleLarge or labelSmall, keep Material's default styles and so do
 * not use Sora. headlineSmall, bodyMedium and bodySmall get Normal weight from typeStyle's
 * default.
 */
val SoltazoTypography = Typography(
  displayLarge = typeStyle(SoltazoTokens.fontSizeDisplay, FontWeight.ExtraBold),
  headlineLarge = typeStyle(SoltazoTokens.fontSizeH1, FontWeight.Bold),
  headlineMedium = typeStyle(SoltazoTokens.fontSizeH2, FontWeight.SemiBold),
  headlineSmall = typeStyle(SoltazoTokens.fontSizeH3),
  bodyLarge = typeStyle(SoltazoTokens.fontSizeBody, FontWeight.Medium),
  bodyMedium = typeStyle(SoltazoTokens.fontSizeSmall),
  bodySmall = typeStyle(SoltazoTokens.fontSizeCaption),
  labelLarge = typeStyle(SoltazoTokens.fontSizeSmall, FontWeight.SemiBold),
  labelMedium = typeStyle(SoltazoTokens.fontSizeLabel, FontWeight.SemiBold),
)

/** The appearance provided by the nearest [SoltazoTheme]; defaults to the standard appearance. */
val LocalSoltazoAppearance: ProvidableCompositionLocal<SoltazoAppearance> =
  staticCompositionLocalOf { SoltazoAppearance() }

/**
 * A custom typography replaces SoltazoTypography as a whole, while the appearance drives both the
 * Material color scheme and LocalSoltazoAppearance.
 */
@Composable
fun SoltazoTheme(
  appearance: SoltazoAppearance = SoltazoAppearance(),
  typography: Typography = SoltazoTypography,
  content: @Composable () -> Unit,
) {
  MaterialTheme(
    colorScheme = schemeFor(appearance),
    typography = typography,
    shapes = Shapes(
      small = RoundedCornerShape(SoltazoTokens.radiusSmall),
      medium = RoundedCornerShape(SoltazoTokens.radiusField),
      large = RoundedCornerShape(SoltazoTokens.radiusCard),
    ),
  ) {
    // Providing LocalContentColor as appearance.text is what gives SoltazoText its default color,
    // so text follows a dark or light appearance without passing a color.
    CompositionLocalProvider(
      LocalSoltazoAppearance provides appearance,
      LocalContentColor provides appearance.text,
      content = content,
    )
  }
}

/**
 * The default color is read from LocalContentColor where this is called, so an enclosing provider
 * can recolor text without passing a color.
 */
@Composable
fun SoltazoText(
  text: String,
  modifier: Modifier = Modifier,
  style: SoltazoTextStyle = SoltazoTextStyle.Body,
  color: Color = LocalContentColor.current,
) {
  // SoltazoTextStyle values map one to one onto Material slots. For example, Body resolves to
  // bodyLarge, which is body size at Medium weight, and Small resolves to bodyMedium at Normal
  // weight.
  val composeStyle = MaterialTheme.typography.let { type ->
    when (style) {
      SoltazoTextStyle.Display -> type.displayLarge
      SoltazoTextStyle.H1 -> type.headlineLarge
      SoltazoTextStyle.H2 -> type.headlineMedium
      SoltazoTextStyle.H3 -> type.headlineSmall
      SoltazoTextStyle.Body -> type.bodyLarge
      SoltazoTextStyle.Small -> type.bodyMedium
      SoltazoTextStyle.Caption -> type.bodySmall
      SoltazoTextStyle.Label -> type.labelMedium
    }
  }
  Text(text = text, style = composeStyle, color = color, modifier = modifier)
}

/**
 * spacedBy puts the gap only between children, not before the first or after the last.
 */
@Composable
fun SoltazoStack(
  modifier: Modifier = Modifier,
  gap: Dp = SoltazoTokens.spaceS16,
  content: @Composable ColumnScope.() -> Unit,
) {
  Column(
    modifier = modifier,
    verticalArrangement = Arrangement.spacedBy(gap),
    horizontalAlignment = Alignment.Start,
    content = content,
  )
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SoltazoInline(
  modifier: Modifier = Modifier,
  gap: Dp = SoltazoTokens.spaceS8,
  content: @Composable FlowRowScope.() -> Unit,
) {
  // The same gap is used both between items in a row and between wrapped rows.
  FlowRow(
    modifier = modifier,
    horizontalArrangement = Arrangement.spacedBy(gap),
    verticalArrangement = Arrangement.spacedBy(gap),
    content = content,
  )
}

// Line height is 1.4 times the font size.
private fun typeStyle(
  size: TextUnit,
  weight: FontWeight = FontWeight.Normal,
): TextStyle {
  // Line height is derived from the size, keeping its unit; for example, a 16.sp size gives
  // 22.4.sp.
  return TextStyle(
    fontFamily = Sora,
    fontSize = size,
    fontWeight = weight,
    lineHeight = size * 1.4f,
  )
}

private fun schemeFor(appearance: SoltazoAppearance): ColorScheme {
  // The dark flag only chooses the Material baseline. Roles not overridden below, such as tertiary
  // or the inverse colors, keep that baseline's values.
  val base = if (appearance.dark) darkColorScheme() else lightColorScheme()
  // secondary uses the text color, and onSecondary uses the surface color drawn on it. error comes
  // from a fixed token and onError is white whatever the appearance, so those two do not change
  // between dark and light.
  return base.copy(
    primary = appearance.action,
    onPrimary = appearance.onAction,
    primaryContainer = appearance.surfaceTint,
    onPrimaryContainer = appearance.text,
    secondary = appearance.text,
    onSecondary = appearance.surface,
    background = appearance.canvas,
    onBackground = appearance.text,
    surface = appearance.surface,
    onSurface = appearance.text,
    surfaceVariant = appearance.surfaceTint,
    onSurfaceVariant = appearance.muted,
    error = SoltazoTokens.colorSemanticDanger,
    onError = Color.White,
    outline = appearance.border,
    outlineVariant = appearance.subtleBorder,
  )
}
