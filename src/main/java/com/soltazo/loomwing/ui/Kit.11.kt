/*
 * Two composables draw custom graphics on a Canvas, each caching its draw lambda with remember so
 * a new closure is built only when its keyed inputs change. StitchMeter paints layers in a fixed
 * back-to-front order: ink outline, paper track, gradient fill with a stitch line, then the notch
 * tick and the star, so later layers sit on top. GlyphIcon hands the drawing to drawGlyph and
 * mirrors it for right-to-left layouts through a graphics layer.
 */
package com.soltazo.loomwing.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.soltazo.loomwing.ui.theme.Loom

/**
 * A rounded progress bar with an ink outline, a gradient fill topped by a
 * dashed stitch line, and two optional overlays: an explicit [notch] tick and
 * a filled [starAt] star.
 */
@Composable
fun StitchMeter(
    /** 0f — leading edge of the bar …1f — the trailing edge. */
    fraction: Float,
    color: Color,
    modifier: Modifier = Modifier,
    /** Bar height, 16.dp by default. */
    height: Dp = 16.dp,
    /** Optional tick (same 0…1 scale). */
    notch: Float? = null,
    /** Optional filled star (same 0…1 scale). */
    starAt: Float? = null,
) {
    // One draw closure, rebuilt only when one of its inputs changes.
    val onDraw: DrawScope.() -> Unit = remember(fraction, color, notch, starAt) {
        {
            // The ink width in pixels serves as both the outline thickness and the inset of every
            // inner shape; toPx converts it with the canvas's density.
            val ink = 2.5.dp.toPx()
            // A corner radius of half the height gives pill-shaped ends; the inner shapes subtract
            // ink from it so their curves follow the outline.
            val radius = CornerRadius(size.height / 2f)
            // Ink outline.
            drawRoundRect(color = Loom.ink, cornerRadius = radius)
            // Paper track, inset inside the ink stroke.
            drawRoundRect(
                color = Loom.paperDeep,
                topLeft = Offset(ink, ink),
                size = Size(size.width - ink * 2, size.height - ink * 2),
                cornerRadius = CornerRadius(radius.x - ink),
            )
            // The fraction is clamped so that values outside 0…1 never overrun the track. For
            // example, width 200px, ink 5px and fraction 0.5 give (200 − 10) × 0.5 = 95px.
            val innerWidth = (size.width - ink * 2) * fraction.coerceIn(0f, 1f)
            // Fill is skipped below one pixel, as with fraction 0. Otherwise its drawn width is
            // raised to at least the inner height so the rounded end stays whole: with inner
            // height 30px, a 19px fill is drawn 30px wide.
            if (innerWidth > 1f) {
                // Vertical gradient fill, lighter at the top.
                drawRoundRect(
                    brush = Brush.verticalGradient(
                        listOf(lerp(color, Color.White, 0.3f), color),
                    ),
                    topLeft = Offset(ink, ink),
                    size = Size(maxOf(innerWidth, size.height - ink * 2), size.height - ink * 2),
                    cornerRadius = CornerRadius(radius.x - ink),
                )
                // Dashed white stitch line, inset 6.dp from each end of the fill.
                val y = size.height / 2f
                // The dash pattern is 5.dp on, 4.dp off, starting at phase 0.
                drawLine(
                    color = Color.White.copy(alpha = 0.7f),
                    start = Offset(ink + 6.dp.toPx(), y),
                    end = Offset(ink + innerWidth - 6.dp.toPx(), y),
                    strokeWidth = 1.4.dp.toPx(),
                    cap = StrokeCap.Round,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(5.dp.toPx(), 4.dp.toPx()), 0f),
                )
            }
            // Notch: a vertical ink tick overshooting the bar by 2.dp on each side.
            notch?.let { pos ->
                val x = ink + (size.width - ink * 2) * pos.coerceIn(0f, 1f)
                // The tick is drawn after the fill, so it stays visible over it.
                drawLine(
                    color = Loom.ink,
                    start = Offset(x, -2.dp.toPx()),
                    end = Offset(x, size.height + 2.dp.toPx()),
                    strokeWidth = 3.dp.toPx(),
                    cap = StrokeCap.Round,
                )
            }
            // Filled star at its fraction, centred vertically on the bar.
            starAt?.let { pos ->
                val x = ink + (size.width - ink * 2) * pos.coerceIn(0f, 1f)
                // The radius is the smaller of 49% of the height and 5.5% of the width. For
                // example, height 40px and width 200px give min(19.6, 11) = 11px.
                drawStar(this, Offset(x, size.height / 2f), minOf(size.height * 0.49f, size.width * 0.055f), filled = true)
            }
        }
    }
    // The height is not a remember key because size is read at draw time. fillMaxWidth and height
    // are appended after the caller's modifier.
    Canvas(modifier = modifier.fillMaxWidth().height(height), onDraw = onDraw)
}

/**
 * Draws a [Glyph] in [color] at the modifier's size. Under a right-to-left
 * layout, BACK and PLAY are mirrored horizontally.
 */
@Composable
fun GlyphIcon(icon: Glyph, color: Color, modifier: Modifier = Modifier) {
    // Only BACK and PLAY flip; every other glyph draws the same in either direction.
    val flip = LocalLayoutDirection.current == LayoutDirection.Rtl &&
        (icon == Glyph.BACK || icon == Glyph.PLAY)
    // The mirroring is applied through a graphics layer on this node.
    val layoutModifier = modifier.graphicsLayer {
        // scaleX = -1 mirrors around the layer's centre, which is the default transform origin.
        if (flip) scaleX = -1f
    }
    // Draw closure, rebuilt only when the icon or color changes.
    val onDraw: DrawScope.() -> Unit = remember(icon, color) { { drawGlyph(icon, color) } }
    // The Canvas has no size of its own, so the caller's modifier must give it one.
    Canvas(modifier = layoutModifier, onDraw = onDraw)
}
