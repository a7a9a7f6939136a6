/*
 * Draws a square tool icon on a Compose canvas, scaling every coordinate by the smaller side of
 * the draw area. drawToolIcon chooses a shape for each tool, and most shapes are painted in two
 * passes: a wood-colored fill, then an ink outline on top. drawToolIconBox does both passes for
 * rectangles given as fractions of that size.
 */
package com.soltazo.loomwing.ui.screens

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import com.soltazo.loomwing.core.Tool
import com.soltazo.loomwing.ui.theme.Loom

// Paints the icon for the given tool; no tool draws the wand.
private fun DrawScope.drawToolIcon(t: Tool?) {
    val s = size.minDimension; val c = center
    val fill = Loom.wood; val ink = Loom.ink
    // The outline is 8% of the icon size, so a 100 px icon gets an 8 px stroke.
    val st = Stroke(width = s * 0.08f)
    when (t) {
        Tool.KITE     -> drawToolIconBox(fill, s, ink, st, 0.18f, 0.18f, 0.64f, 0.64f)
        Tool.HOOP     -> drawToolIconBox(fill, s, ink, st, 0.08f, 0.40f, 0.84f, 0.20f)
        // Same bar as HOOP with x and y swapped, giving a vertical bar.
        Tool.KITE_MED -> drawToolIconBox(fill, s, ink, st, 0.40f, 0.08f, 0.20f, 0.84f)
        Tool.KITE_LG  -> { drawCircle(fill, s * 0.36f, c); drawCircle(ink, s * 0.36f, c, style = st) }
        Tool.DIAMOND  -> { val p = Path(); p.moveTo(c.x, s * 0.10f); p.lineTo(s * 0.90f, c.y); p.lineTo(c.x, s * 0.90f); p.lineTo(s * 0.10f, c.y); p.close(); drawPath(p, fill); drawPath(p, ink, style = st) }
        // A thick ink arc is covered by a thinner wood arc, leaving a 0.04·s ink edge on each
        // side; the 310° sweep leaves a 50° gap.
        Tool.ARC      -> { drawArc(ink, 115f, 310f, false, Offset(s * 0.12f, s * 0.12f), Size(s * 0.76f, s * 0.76f), style = Stroke(width = s * 0.20f)); drawArc(fill, 115f, 310f, false, Offset(s * 0.12f, s * 0.12f), Size(s * 0.76f, s * 0.76f), style = Stroke(width = s * 0.12f)) }
        // The two bars form a cross, and the small fill square hides most of the outline lines
        // where they overlap.
        Tool.WAND     -> { drawToolIconBox(fill, s, ink, st, 0.08f, 0.40f, 0.84f, 0.20f); drawToolIconBox(fill, s, ink, st, 0.40f, 0.08f, 0.20f, 0.84f); drawRect(fill, Offset(s * 0.42f, 0.42f * s), Size(s * 0.16f, 0.16f * s)) }
        // A diagonal stroke runs from lower left to upper right, with an outlined circle at its
        // upper end.
        null          -> { drawLine(ink, Offset(s * 0.20f, 0.80f * s), Offset(0.78f * s, 0.22f * s), strokeWidth = s * 0.10f, cap = StrokeCap.Round); drawCircle(Loom.kite, s * 0.14f, Offset(s * 0.72f, s * 0.28f)); drawCircle(ink, s * 0.14f, Offset(s * 0.72f, s * 0.28f), style = st) }
    }
}

// Filled rectangle with an outline; x, y, w, h are fractions of the icon size.
private fun DrawScope.drawToolIconBox(fill: Color, s: Float, ink: Color, st: Stroke, x: Float, y: Float, w: Float, h: Float) {
    // The fill is drawn first so the outline stays visible on top of it.
    drawRect(fill, Offset(x * s, y * s), Size(w * s, h * s))
    drawRect(ink,  Offset(x * s, y * s), Size(w * s, h * s), style = st)
}
