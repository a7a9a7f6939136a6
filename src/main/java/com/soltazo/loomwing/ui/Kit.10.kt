/*
 * Draws a rating row of star icons on Compose canvases. Stars lays out max glyphs and lights the
 * first count of them, StarGlyph fits one star to its canvas, and drawStar builds the star path,
 * outlines it in ink, then fills it with the star colour and a highlight or with faded ink.
 */
package com.soltazo.loomwing.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.soltazo.loomwing.ui.theme.Loom
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun Stars(count: Int, modifier: Modifier = Modifier, size: Dp = 18.dp, max: Int = 3) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
        // A count at or above max lights every glyph, and a count of zero or less lights none.
        repeat(max) { i -> StarGlyph(on = i < count, Modifier.size(size)) }
    }
}

@Composable
fun StarGlyph(on: Boolean, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        // Half the shorter side, so the star fits a non-square canvas.
        val r = size.minDimension / 2f
        val c = center
        drawStar(c, r, on)
    }
}

// Five-pointed star: ten vertices alternating between outer and inner radius, starting at the top.
fun DrawScope.drawStar(c: Offset, r: Float, on: Boolean, fill: Color = Loom.star) {
    val path = Path()
    for (i in 0 until 10) {
        // Steps are 36 degrees from -90, which is the top because screen y grows downward.
        val ang = -PI / 2 + i * PI / 5
        // Even indices are outer tips and odd ones are notches, e.g. r = 10 gives 9.5 and 4.5.
        val rr = if (i % 2 == 0) r * 0.95f else r * 0.45f
        val x = c.x + cos(ang).toFloat() * rr
        val y = c.y + sin(ang).toFloat() * rr
        if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    path.close()
    // The stroke goes first, so the fill drawn next covers its inner half.
    drawPath(path, Loom.ink, style = Stroke(width = r * 0.3f, join = StrokeJoin.Round))
    drawPath(path, if (on) fill else Loom.ink.copy(alpha = 0.35f))
    if (on) {
        val hl = Color.White.copy(alpha = 0.6f)
        // The highlight sits up and to the left of centre.
        drawCircle(hl, radius = r * 0.16f, center = Offset(c.x - r * 0.22f, c.y - r * 0.2f))
    }
}
