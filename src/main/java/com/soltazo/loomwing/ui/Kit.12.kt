/*
 * Holds small Compose helpers: glyph drawing in a DrawScope, plus a fixed-height gap and a
 * horizontally centered column for layout. The glyph helpers scale unit coordinates to pixels and
 * join points into one Path, drawn stroked or filled.
 */
package com.soltazo.loomwing.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp

// Scales a point given in glyph units by the glyph size.
private fun glyphPoint(s: Float, x: Float, y: Float): Offset = Offset(x * s, y * s)

// Draws a line strip through two to four points, optionally closed, either stroked or filled.
private fun DrawScope.drawGlyphPoly(
    c: Color, stroke: Stroke,
    a: Offset, b: Offset,
    third: Offset? = null, fourth: Offset? = null,
    close: Boolean = false, fill: Boolean = false,
) {
    val p = Path().apply {
        moveTo(a.x, a.y); lineTo(b.x, b.y)
        // The optional points are appended in order, so a non-null fourth with a null third runs
        // straight from b to fourth.
        if (third != null) lineTo(third.x, third.y)
        if (fourth != null) lineTo(fourth.x, fourth.y)
        // Closing adds a segment from the last point back to a.
        if (close) close()
    }
    // When fill is true, the stroke argument is ignored.
    drawPath(p, c, style = if (fill) Fill else stroke)
}

@Composable
fun Gap(h: Dp) = Spacer(Modifier.height(h))

@Composable
fun Centered(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // fillMaxWidth gives the centering the full available width to work in.
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        content()
    }
}
