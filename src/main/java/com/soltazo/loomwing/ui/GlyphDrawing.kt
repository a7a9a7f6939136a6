/*
 * Draws small line icons onto a Compose canvas, each picked by a `Glyph` value and laid out in a
 * unit square whose side equals the canvas's shorter side. `drawGlyph` computes that side `s` and
 * one shared round-ended stroke. It then defines two local helpers that capture `s` and `color`:
 * `p` maps unit coordinates to pixels, and `poly` strokes or fills a polyline of two to four
 * points. A `when` on the icon then combines those helpers with the DrawScope arc, oval, circle
 * and rect calls.
 */
package com.soltazo.loomwing.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

/**
 * Paints [icon] in [color]. Every glyph is described in a normalised 0..1 square
 * scaled to the smaller side of the canvas and stroked with round caps and joins.
 */
fun DrawScope.drawGlyph(icon: Glyph, color: Color) {
    // The unit square is anchored at the canvas's top-left, because `p` adds no offset; a 48x32
    // canvas gives s = 32, so most glyphs fill the left 32x32 area instead of being centred.
    val s = size.minDimension
    // The stroke width is 11% of s (3.52 px when s = 32); round caps stick out half a width past
    // each endpoint, so strokes reach slightly beyond their listed coordinates.
    val st = Stroke(width = s * 0.11f, cap = StrokeCap.Round, join = StrokeJoin.Round)

    // maps a point of the 0..1 glyph square to canvas coordinates
    fun p(x: Float, y: Float) = Offset(x * s, y * s)

    // polyline through a, b and the optional c and d; optionally closed and filled
    fun poly(
        st: Stroke,
        a: Offset,
        b: Offset,
        c: Offset? = null,
        d: Offset? = null,
        close: Boolean = false,
        fill: Boolean = false
    ) {
        val path = Path()
        path.moveTo(a.x, a.y)
        path.lineTo(b.x, b.y)
        if (c != null) path.lineTo(c.x, c.y)
        if (d != null) path.lineTo(d.x, d.y)
        // Closing by drawing back to `a` (rather than `Path.close()`) leaves two capped ends at
        // `a` instead of a join; the round caps hide the difference.
        if (close) path.lineTo(a.x, a.y)
        // A filled path ignores `st` and uses the default fill style, which implicitly closes the
        // outline.
        if (fill) drawPath(path, color)
        else drawPath(path, color, style = st)
    }

    when (icon) {
        Glyph.LETTER -> {
            drawRoundRect(
                color,
                topLeft = p(0.10f, 0.20f),
                size = Size(s * 0.80f, s * 0.60f),
                cornerRadius = CornerRadius(0.09f * s),
                style = st
            )
            // The flap's ends sit at x 0.12 and 0.88, just inside the body's 0.10..0.90 edges, and
            // it dips to y 0.55.
            poly(st, p(0.12f, 0.27f), p(0.50f, 0.55f), p(0.88f, 0.27f))
        }

        Glyph.MORE -> {
            // No style is passed, so these dots are filled discs rather than rings.
            listOf(0.20f, 0.50f, 0.80f).forEach { x ->
                drawCircle(color, radius = s * 0.09f, center = p(x, 0.50f))
            }
        }

        Glyph.BACK -> poly(st, p(0.62f, 0.20f), p(0.32f, 0.50f), p(0.62f, 0.80f))

        Glyph.PAUSE -> {
            // two parallel lines
            poly(st, p(0.36f, 0.24f), p(0.36f, 0.76f))
            poly(st, p(0.64f, 0.24f), p(0.64f, 0.76f))
        }

        // A filled triangle with its apex at the right-middle point (0.82, 0.50).
        Glyph.PLAY -> poly(
            st, p(0.32f, 0.18f), p(0.82f, 0.50f), p(0.32f, 0.82f),
            close = true, fill = true
        )

        Glyph.SETTINGS -> {
            poly(st, p(0.18f, 0.32f), p(0.82f, 0.32f))
            poly(st, p(0.18f, 0.68f), p(0.82f, 0.68f))
            // The knobs are filled and sit at different x positions on their tracks.
            drawCircle(color, radius = s * 0.10f, center = p(0.38f, 0.32f))
            drawCircle(color, radius = s * 0.10f, center = p(0.64f, 0.68f))
        }

        Glyph.STATS -> {
            // All bars share the baseline y 0.82 and rise by 0.26s, 0.56s and 0.38s respectively.
            poly(st, p(0.24f, 0.82f), p(0.24f, 0.56f))
            poly(st, p(0.50f, 0.82f), p(0.50f, 0.26f))
            poly(st, p(0.76f, 0.82f), p(0.76f, 0.44f))
        }

        Glyph.HELP -> {
            // Angles run clockwise from 3 o'clock, so 190 + 250 ends at 80°; on this oval (centre
            // 0.50, 0.34) that lands near (0.53, 0.52), just beside the stem's top.
            drawArc(
                color,
                startAngle = 190f,
                sweepAngle = 250f,
                useCenter = false,
                topLeft = p(0.30f, 0.16f),
                size = Size(s * 0.40f, s * 0.36f),
                style = st
            )
            poly(st, p(0.50f, 0.52f), p(0.50f, 0.62f))
            drawCircle(color, radius = s * 0.07f, center = p(0.50f, 0.82f))
        }

        Glyph.LOCK -> {
            drawRoundRect(color, topLeft = p(0.22f, 0.44f), size = Size(s * 0.56f, s * 0.42f), cornerRadius = CornerRadius(s * 0.08f), style = st)
            // This half-oval spans y 0.18..0.62, so its ends rest at y 0.40; the 0.11s stroke
            // bridges the 0.04s gap down to the body's top edge at 0.44.
            drawArc(
                color,
                startAngle = 180f,
                sweepAngle = 180f,
                useCenter = false,
                topLeft = p(0.32f, 0.18f),
                size = Size(s * 0.36f, s * 0.44f),
                style = st
            )
        }

        Glyph.CLOSE -> {
            poly(st, p(0.25f, 0.25f), p(0.75f, 0.75f))
            poly(st, p(0.75f, 0.25f), p(0.25f, 0.75f))
        }

        Glyph.HOME -> {
            poly(st, p(0.16f, 0.50f), p(0.50f, 0.18f), p(0.84f, 0.50f))
            poly(st, p(0.27f, 0.42f), p(0.27f, 0.84f), p(0.73f, 0.84f), p(0.73f, 0.42f))
        }

        Glyph.RETRY -> {
            // The 290° sweep from -30° ends at 260°, leaving a 70° gap at the upper right where
            // the arrowhead below sits.
            drawArc(
                color,
                startAngle = -30f,
                sweepAngle = 290f,
                useCenter = false,
                topLeft = p(0.20f, 0.20f),
                size = Size(s * 0.60f, s * 0.60f),
                style = st
            )
            poly(st, p(0.66f, 0.10f), p(0.78f, 0.26f), p(0.60f, 0.32f))
        }

        Glyph.KITE -> {
            poly(
                st,
                p(0.50f, 0.08f),
                p(0.80f, 0.44f),
                p(0.50f, 0.82f),
                p(0.20f, 0.44f),
                close = true,
                fill = true
            )
            // This stem uses its own thinner width (0.08s) and extends down to y 0.96.
            drawLine(color, p(0.50f, 0.82f), p(0.42f, 0.96f), strokeWidth = s * 0.08f, cap = StrokeCap.Round)
        }

        Glyph.CLOCK -> {
            // The ring spans y 0.14..0.90; the polyline runs from its centre up and then
            // down-right.
            drawCircle(color, radius = s * 0.38f, center = p(0.50f, 0.52f), style = st)
            poly(st, p(0.50f, 0.32f), p(0.50f, 0.52f), p(0.64f, 0.62f))
        }

        Glyph.LOOM -> {
            drawRoundRect(
                color,
                topLeft = p(0.16f, 0.20f),
                size = Size(s * 0.68f, s * 0.62f),
                cornerRadius = CornerRadius(s * 0.06f),
                style = st
            )
            // These lines run from y 0.28 to 0.74, staying inside the frame's 0.20..0.82 span.
            listOf(0.36f, 0.50f, 0.64f).forEach { x ->
                poly(st, p(x, 0.28f), p(x, 0.74f))
            }
        }

        Glyph.INFINITY -> {
            drawOval(color, topLeft = p(0.10f, 0.34f), size = Size(s * 0.40f, s * 0.32f), style = st)
            // Both ovals are 0.40s wide, so they meet at x 0.50.
            drawOval(color, topLeft = p(0.50f, 0.34f), size = Size(s * 0.40f, s * 0.32f), style = st)
        }

        // Unlike the other glyphs, this one is placed at the DrawScope's true `center` rather than
        // through `p`, so it stays centred on non-square canvases.
        Glyph.STAR -> drawStar(center, s / 2, true)

        Glyph.NEEDLE -> {
            poly(st, p(0.22f, 0.82f), p(0.74f, 0.24f))
            drawOval(color, topLeft = p(0.68f, 0.10f), size = Size(s * 0.18f, s * 0.22f), style = st)
            drawArc(
                color,
                startAngle = 200f,
                sweepAngle = 220f,
                useCenter = false,
                topLeft = p(0.12f, 0.40f),
                size = Size(s * 0.50f, s * 0.50f),
                style = st
            )
        }

        Glyph.SHARE -> {
            drawCircle(color, radius = s * 0.10f, center = p(0.74f, 0.24f))
            drawCircle(color, radius = s * 0.10f, center = p(0.26f, 0.50f))
            drawCircle(color, radius = s * 0.10f, center = p(0.74f, 0.76f))
            // Each link starts about 0.094s from a node centre, which is roughly the 0.10s radius,
            // so links touch the node edges.
            poly(st, p(0.66f, 0.29f), p(0.34f, 0.46f))
            poly(st, p(0.34f, 0.54f), p(0.66f, 0.71f))
        }

        Glyph.UNDO -> {
            // The sweep 200 + 250 ends at 90°, the oval's bottom point.
            drawArc(
                color,
                startAngle = 200f,
                sweepAngle = 250f,
                useCenter = false,
                topLeft = p(0.24f, 0.26f),
                size = Size(s * 0.56f, s * 0.52f),
                style = st
            )
            poly(st, p(0.18f, 0.28f), p(0.26f, 0.50f), p(0.46f, 0.40f))
        }

        Glyph.PLUS -> {
            poly(st, p(0.50f, 0.20f), p(0.50f, 0.80f))
            poly(st, p(0.20f, 0.50f), p(0.80f, 0.50f))
        }

        Glyph.MINUS -> poly(st, p(0.20f, 0.50f), p(0.80f, 0.50f))

        Glyph.PENCIL -> {
            // The two polylines share (0.84, 0.34) and (0.22, 0.78), together outlining the pencil
            // body and tip.
            poly(st, p(0.22f, 0.78f), p(0.30f, 0.56f), p(0.68f, 0.18f), p(0.84f, 0.34f))
            poly(st, p(0.84f, 0.34f), p(0.46f, 0.72f), p(0.22f, 0.78f))
        }

        Glyph.COPY -> {
            drawRoundRect(
                color,
                topLeft = p(0.34f, 0.30f),
                size = Size(s * 0.46f, s * 0.52f),
                cornerRadius = CornerRadius(s * 0.06f),
                style = st
            )
            // The back sheet shows only its left and top edges, forming an L with its corner at
            // (0.20, 0.16) that stops before the front sheet.
            poly(st, p(0.20f, 0.66f), p(0.20f, 0.16f), p(0.60f, 0.16f))
        }
    }
}
