/*
 * Draws the game's cartoon sprites and scenery onto a Compose DrawScope: the player kite and its
 * ribbon tail, snag, moth and shears enemies, the spindle, collectible spools with their kind
 * icons, clouds and hills. Most shapes are built as local Paths around a centre and a size unit (s
 * or r), so every proportion scales with that one number. `toon` gives closed shapes a shared look
 * of ink outline, flat fill and clipped highlight, and several sprites layer it over `softShadow`.
 * Time-like parameters (t, spin, phase) only feed sine or rotation terms, so callers animate
 * sprites by passing a growing clock each frame.
 */
package com.soltazo.loomwing.game

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.lerp
import com.soltazo.loomwing.core.SpoolKind
import com.soltazo.loomwing.ui.drawStar
import com.soltazo.loomwing.ui.theme.Loom
import kotlin.math.cos
import kotlin.math.sin

/**
 * Round caps and joins keep outlines soft at path corners and line ends.
 */
private fun degrees(radians: Float): Float = Math.toDegrees(radians.toDouble()).toFloat()

private fun inkStroke(w: Float) = Stroke(width = w, cap = StrokeCap.Round, join = StrokeJoin.Round)

/**
 * Cel-shades a closed path: outline, base fill, then a highlight. flash lerps the fills toward
 * white (0 = normal colour, 1 = pure white) and leaves the outline ink unchanged.
 */
fun DrawScope.toon(
    path: Path, base: Color, light: Color, ink: Float,
    lightShift: Offset, flash: Float = 0f
) {
    // The outline goes down before the fill, so the fill covers the inner half of the stroke and
    // only the outer half shows as an ink rim of ink/2.
    drawPath(path, Loom.ink, style = inkStroke(ink))
    drawPath(path, lerp(base, Color.White, flash))
    val b = path.getBounds()
    // The highlight is the same path shrunk to 80% about its bounds centre, shifted by lightShift,
    // and clipped to the original shape, so it can never spill past the outline.
    clipPath(path) {
        withTransform({ translate(lightShift.x, lightShift.y) }) {
            withTransform({ scale(0.8f, 0.8f, b.center) }) {
                drawPath(path, lerp(light, Color.White, flash))
            }
        }
    }
}

/**
 * Flat ink-coloured ellipse centred on c; callers place c below a sprite to fake a ground shadow.
 */
fun DrawScope.softShadow(c: Offset, w: Float, h: Float, alpha: Float = 0.22f) {
    drawOval(
        color = Loom.ink.copy(alpha = alpha),
        topLeft = Offset(c.x - w / 2f, c.y - h / 2f),
        size = Size(w, h)
    )
}

// ── KITE: paper kite with arrow head and wing panels ──
fun DrawScope.drawKite(
    c: Offset, s: Float, angleRad: Float, squash: Float = 0f,
    flash: Float = 0f, alpha: Float = 1f, glow: Color? = null, ghost: Boolean = false
) {
    // A non-null glow adds a radial halo of radius 2.4s that fades from 55% alpha to transparent.
    if (glow != null) {
        drawCircle(
            Brush.radialGradient(
                listOf(glow.copy(alpha = 0.55f), Color.Transparent), c, s * 2.4f
            ), radius = s * 2.4f, center = c
        )
    }
    // Transforms apply in order about the kite centre: move to c, rotate by the heading (radians
    // converted to degrees), then squash. squash = 1 gives x scale 1.35 and y scale 0.65, and
    // squash = -1 gives the reverse.
    withTransform({
        translate(c.x, c.y)
        rotate(degrees(angleRad), Offset.Zero)
        scale(1f + 0.35f * squash, 1f - 0.35f * squash, Offset.Zero)
    }) {
        // Diamond drawn in local space with the nose pointing up (negative y), so angleRad rotates
        // it away from straight up.
        val body = androidx.compose.ui.graphics.Path().apply {
            moveTo(0f, -s * 1.1f)            // nose
            lineTo(s * 0.74f, -s * 0.12f)    // right shoulder
            lineTo(0f, s * 1.0f)             // tail point
            lineTo(-s * 0.74f, -s * 0.12f)   // left shoulder
            close()
        }
        // body
        drawPath(body, Loom.ink, alpha, style = inkStroke(0.2f * s))
        // ghost swaps the kite palette for moth tones and keeps the geometry unchanged.
        val bodyBase = if (ghost) Loom.moth else Loom.kite
        drawPath(body, lerp(bodyBase, Color.White, flash), alpha)

        // right wing panel — upper triangle
        val rightWing = androidx.compose.ui.graphics.Path().apply {
            moveTo(0f, -s * 1.02f)
            lineTo(s * 0.66f, -s * 0.12f)
            lineTo(0f, -s * 0.12f)
            close()
        }
        val panelLight = if (ghost) Loom.cream else Loom.kiteLit
        drawPath(rightWing, lerp(panelLight, Color.White, flash), alpha)

        // left wing panel — shaded
        val leftWing = androidx.compose.ui.graphics.Path().apply {
            moveTo(0f, s * 0.92f)
            lineTo(-s * 0.66f, -s * 0.12f)
            lineTo(0f, -s * 0.12f)
            close()
        }
        val panelDeep = if (ghost) Loom.mothDeep else Loom.kiteDeep
        // The shaded left panel is drawn at 55% of alpha so the body colour shows through.
        drawPath(leftWing, lerp(panelDeep, Color.White, flash), alpha * 0.55f)

        // spars (light wood/cream ribs)
        val sparCol = if (ghost) Loom.inkSoft else Loom.cream
        // Vertical spar from nose to tail and a cross spar at y = -0.12s; both meet at the knot
        // drawn below.
        drawLine(sparCol, Offset(0f, -s * 0.95f), Offset(0f, s * 0.86f),
            strokeWidth = s * 0.13f, cap = StrokeCap.Round, alpha = alpha)
        drawLine(sparCol, Offset(-s * 0.62f, -s * 0.12f), Offset(s * 0.62f, -s * 0.12f),
            strokeWidth = s * 0.13f, cap = StrokeCap.Round, alpha = alpha)

        // knot at the spar crossing
        drawCircle(Loom.ink, radius = s * 0.11f, center = Offset(0f, -s * 0.12f), alpha = alpha)
    }
}

/**
 * Draws a ribbon through pts, taken in order from the first point, with a bow on some of the
 * points.
 */
fun DrawScope.drawTail(
    pts: List<Offset>, s: Float, t: Float, alpha: Float = 1f
) {
    // A ribbon needs at least two points, so empty or single-point lists draw nothing.
    if (pts.size < 2) return
    val p = androidx.compose.ui.graphics.Path()
    // Wobble amplitude grows with i/size, so the first point stays still and the far end swings
    // most. With 10 points, point 5 swings by up to 0.5 × 0.22s. Each point is displaced
    // diagonally, +x and -y by the same amount.
    pts.forEachIndexed { i, o ->
        val wob = sin(t * 0.012f + i * 0.9f) * s * 0.22f * (i.toFloat() / pts.size)
        if (i == 0) p.moveTo(o.x, o.y) else p.lineTo(o.x + wob, o.y - wob)
    }
    // Thick ink stroke under a thinner ribbon stroke gives the ribbon an ink edge.
    drawPath(p, Loom.ink, alpha, style = inkStroke(0.26f * s))
    drawPath(p, Loom.ribbon, alpha, style = inkStroke(s * 0.12f))
    // tail bows
    for (i in 3 until pts.size step 4) {
        val o = pts[i]
        val bs = s * 0.34f
        // The bow turns over time, and the i * 40 degree offset keeps neighbouring bows at
        // different angles.
        val spin = t * 0.25f + i * 40f
        withTransform({ translate(o.x, o.y); rotate(spin, Offset.Zero) }) {
            val bow = androidx.compose.ui.graphics.Path().apply {
                // The four points cross over one another, so the closed path fills as a bow-tie of
                // two triangles.
                moveTo(-bs, -bs * 0.65f); lineTo(bs, bs * 0.65f)
                lineTo(bs, -bs * 0.65f); lineTo(-bs, bs * 0.65f); close()
            }
            drawPath(bow, Loom.ink, alpha, style = inkStroke(s * 0.12f))
            drawPath(bow, Loom.kite, alpha)
        }
    }
}

// ── SNAG: tangled spinning ball ──
fun DrawScope.drawSnag(c: Offset, r: Float, spin: Float, frost: Boolean = false) {
    // The shadow is offset right and below the ball.
    softShadow(Offset(c.x + r * 0.2f, c.y + r * 0.85f), r * 1.7f, r * 0.55f)
    // tangle threads flailing around the ball
    val thread = Loom.snag
    // Three threads start 2.1 radians apart, roughly a third of a turn each, and turn with spin at
    // 0.7 of its rate. Each curves from 0.8r out to 1.75r.
    for (k in 0 until 3) {
        val a = spin * 0.7f + k * 2.1f
        val p = androidx.compose.ui.graphics.Path().apply {
            moveTo(c.x + cos(a) * r * 0.8f, c.y + sin(a) * r * 0.8f)
            quadraticTo(
                c.x + cos(a + 0.5f) * r * 1.5f, c.y + sin(a + 0.5f) * r * 1.5f,
                c.x + cos(a + 0.2f) * r * 1.75f, c.y + sin(a + 0.2f) * r * 1.75f
            )
        }
        drawPath(p, Loom.ink, style = inkStroke(0.28f * r))
        drawPath(p, thread, style = inkStroke(0.13f * r))
    }
    val ball = androidx.compose.ui.graphics.Path().apply {
        addOval(androidx.compose.ui.geometry.Rect(c, r))
    }
    // Highlight shifted up-left; the outline width is 0.26r.
    toon(ball, Loom.snag, Loom.snagLit, r * 0.26f, Offset(-r * 0.18f, -r * 0.2f))
    // knots: rotating rings
    clipPath(ball) {
        for (i in 0 until 4) {
            val a = spin * 40f + i * 45f
            withTransform({ rotate(a, c) }) {
                drawOval(
                    Loom.snagLit.copy(alpha = 0.8f),
                    topLeft = Offset(c.x - r, c.y - r * 0.32f),
                    size = Size(r * 2f, r * 0.64f),
                    style = Stroke(width = r * 0.1f)
                )
            }
        }
    }
    // frost adds a dashed ring at 1.35r: dashes 0.3r long with 0.2r gaps.
    if (frost) {
        drawCircle(
            Color(0xFFBDEBFF), radius = r * 1.35f, center = c,
            style = Stroke(width = r * 0.14f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(r * 0.3f, r * 0.2f), 0f))
        )
    }
}

// ── MOTH: fluttering delta wings ──
fun DrawScope.drawMoth(c: Offset, r: Float, heading: Float, t: Float, phase: Float, frost: Boolean = false) {
    // flutter stays between 0.5 and 1 because of abs(sin); the wing x scale below then ranges from
    // 0.675 to 1.
    val flutter = (0.5f + 0.5f * kotlin.math.abs(sin(t * 0.02f + phase * 3f)))
    softShadow(Offset(c.x + r * 0.2f, c.y + r * 1.0f), r * 1.9f, r * 0.5f)
    // The +π/2 turn makes a heading of 0 point the moth's head (local negative y) along +x.
    withTransform({ translate(c.x, c.y); rotate(degrees(heading + (Math.PI / 2).toFloat()), Offset.Zero) }) {
        // The same wing paths are drawn twice; side = -1 mirrors them across the body axis through
        // a negative x scale.
        for (side in listOf(-1f, 1f)) {
            withTransform({ scale((0.35f + 0.65f * flutter) * side, 1f, Offset.Zero) }) {
                val wing = androidx.compose.ui.graphics.Path().apply {
                    moveTo(0f, -r * 0.2f)
                    cubicTo(r * 0.7f, -r * 1.1f, r * 1.45f, -r * 0.5f, r * 1.2f, r * 0.1f)
                    cubicTo(r * 0.8f, r * 0.2f, r * 0.3f, r * 0.1f, 0f, 0f)
                    close()
                }
                val lower = androidx.compose.ui.graphics.Path().apply {
                    moveTo(0f, r * 0.05f)
                    cubicTo(r * 0.7f, r * 0.1f, r * 1.0f, r * 0.5f, r * 0.7f, r * 0.85f)
                    cubicTo(r * 0.4f, r * 0.9f, r * 0.1f, r * 0.5f, 0f, r * 0.3f)
                    close()
                }
                // The lower wing is drawn first so the upper wing overlaps it.
                toon(lower, Loom.mothDeep, Loom.moth, r * 0.2f, Offset(-r * 0.1f, -r * 0.1f))
                toon(wing, Loom.moth, Color.White, r * 0.2f, Offset(-r * 0.1f, -r * 0.12f))
                // wing veins
                drawLine(Loom.mothDeep, Offset(r * 0.45f, -r * 0.55f), Offset(r * 0.95f, -r * 0.05f),
                    strokeWidth = r * 0.1f, cap = StrokeCap.Round)
                drawLine(Loom.mothDeep, Offset(r * 0.3f, -r * 0.3f), Offset(r * 0.7f, r * 0.05f),
                    strokeWidth = r * 0.1f, cap = StrokeCap.Round)
            }
        }
        // body
        val body = androidx.compose.ui.graphics.Path().apply {
            addOval(androidx.compose.ui.geometry.Rect(Offset(-r * 0.2f, -r * 0.6f), Size(r * 0.4f, r * 1.3f)))
        }
        // The body is drawn last, inside the rotation, so it covers the wing roots on both sides.
        toon(body, Color(0xFF7A5A8E), Color(0xFFA585B8), r * 0.18f, Offset(-r * 0.05f, -r * 0.08f))
    }
    if (frost) {
        drawCircle(Color(0xFFBDEBFF), radius = r * 1.5f, center = c,
            style = Stroke(width = r * 0.12f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(r * 0.3f, r * 0.2f), 0f)))
    }
}

// ── SHEARS: scissor shapes ──
fun DrawScope.drawShears(c: Offset, r: Float, t: Float, heading: Float, frost: Boolean = false) {
    // open swings between 0.18 and 0.5 radians and is used as each blade's tilt, so the two blades
    // are between 0.36 and 1.0 radians apart.
    val open = 0.18f + 0.32f * kotlin.math.abs(sin(t * 0.012f))
    softShadow(Offset(c.x + r * 0.2f, c.y + r * 0.9f), r * 2f, r * 0.5f)
    withTransform({ translate(c.x, c.y); rotate(degrees(heading), Offset.Zero) }) {
        for (side in listOf(-1f, 1f)) {
            // Each blade rotates by ±open about the pivot at the origin, opening like scissors.
            withTransform({ rotate(degrees(side * open), Offset.Zero) }) {
                val blade = androidx.compose.ui.graphics.Path().apply {
                    moveTo(-r * 0.2f, -r * 0.16f)
                    lineTo(r * 1.35f, 0f)
                    lineTo(-r * 0.2f, r * 0.16f)
                    close()
                }
                // The blade's tip points along local +x, so heading 0 points the shears to the
                // right.
                toon(blade, Loom.steel, Color.White, r * 0.2f, Offset(0f, -r * 0.06f))
                // handle ring
                drawCircle(Loom.ink, radius = r * 0.38f, center = Offset(-r * 0.65f, 0f),
                    style = Stroke(width = r * 0.34f))
                drawCircle(Loom.kite, radius = r * 0.38f, center = Offset(-r * 0.65f, 0f),
                    style = Stroke(width = r * 0.17f))
            }
        }
        // The pivot rivet is drawn after both blades so it sits on top where they cross.
        drawCircle(Loom.ink, radius = r * 0.2f, center = Offset(0f, 0f))
        drawCircle(Loom.steelDark, radius = r * 0.1f, center = Offset(0f, 0f))
    }
    if (frost) {
        drawCircle(Color(0xFFBDEBFF), radius = r * 1.5f, center = c,
            style = Stroke(width = r * 0.12f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(r * 0.3f, r * 0.2f), 0f)))
    }
}

// ── SPINDLE: spinning drop spindle on a nest cradle ──
fun DrawScope.drawSpindle(c: Offset, r: Float, spin: Float, active: Boolean, t: Float) {
    // active adds an orange radial glow of radius 3r; inactive spindles also get a lighter shadow
    // and 55% alpha.
    if (active) {
        drawCircle(
            Brush.radialGradient(
                listOf(Color(0xAAFF9A3C), Color.Transparent), c, r * 3f
            ), radius = r * 3f, center = c
        )
    }
    softShadow(Offset(c.x, c.y + r * 1.5f), r * 1.4f, r * 0.4f, alpha = if (active) 0.25f else 0.12f)
    val alpha = if (active) 1f else 0.55f
    // Slow vertical bob of up to 0.12r, driven by t rather than by spin.
    val bob = sin(t * 0.004f) * r * 0.12f
    // spin rocks the spindle by up to ±8 degrees (sin of 2·spin, in degrees).
    withTransform({ translate(c.x, c.y + bob); rotate(sin(spin * 2f) * 8f, Offset.Zero) }) {
        // shaft
        drawLine(Loom.ink, Offset(0f, -r * 1.5f), Offset(0f, r * 1.3f),
            strokeWidth = r * 0.34f, cap = StrokeCap.Round, alpha = alpha)
        drawLine(Loom.spindleWood, Offset(0f, -r * 1.5f), Offset(0f, r * 1.3f),
            strokeWidth = r * 0.16f, cap = StrokeCap.Round, alpha = alpha)
        // whorl
        val whorl = androidx.compose.ui.graphics.Path().apply {
            moveTo(0f, -r * 1.1f)
            cubicTo(r * 0.8f, -r * 0.6f, r * 0.8f, r * 0.2f, r * 0.5f, r * 0.45f)
            lineTo(-r * 0.5f, r * 0.45f)
            cubicTo(-r * 0.8f, r * 0.2f, -r * 0.8f, -r * 0.6f, 0f, -r * 1.1f)
            close()
        }
        drawPath(whorl, Loom.ink, alpha, style = inkStroke(r * 0.22f))
        drawPath(whorl, Loom.spindleYarn, alpha)
        // rotating stripes
        clipPath(whorl) {
            // The offset wraps at the 0.35r stripe spacing, so the stripes seem to scroll
            // endlessly as spin grows. With r = 10 and spin = 2, off = 12 % 3.5 = 1.5.
            val off = (spin * r * 0.6f) % (r * 0.35f)
            var yy = -r * 1.2f + off
            // Stripes are slanted by 0.25r and stop before y = 0.6r; the clip trims them to the
            // whorl.
            while (yy < r * 0.6f) {
                drawLine(Color(0xFFE0A52E), Offset(-r, yy), Offset(r, yy + r * 0.25f),
                    strokeWidth = r * 0.08f, alpha = alpha)
                yy += r * 0.35f
            }
        }
        // nest cradle under the spindle
        val nest = androidx.compose.ui.graphics.Path().apply {
            addOval(androidx.compose.ui.geometry.Rect(
                Offset(-r * 0.85f, r * 0.55f), Size(r * 1.7f, r * 0.5f)
            ))
        }
        drawPath(nest, Loom.ink, alpha, style = inkStroke(r * 0.2f))
        drawPath(nest, Loom.spindleWood, alpha)
        drawOval(Color(0xFFE6AE72), Offset(-r * 0.6f, r * 0.58f), Size(r * 1.1f, r * 0.18f), alpha)
    }
}

// ── SPOOL: bobbin with painted thread + collect-type icon ──
fun spoolColor(k: SpoolKind) = when (k) {
    SpoolKind.GOLD -> Color(0xFFFFC53D)
    SpoolKind.TIME -> Color(0xFF52B8F0)
    SpoolKind.LIFE -> Loom.kite
    SpoolKind.FROST -> Color(0xFFA9E6FF)
    SpoolKind.GUST -> Color(0xFF7FD67F)
    SpoolKind.WAX -> Color(0xFFFFE3A1)
    SpoolKind.MYSTERY -> Color(0xFFB28CF0)
}

fun DrawScope.drawSpool(c: Offset, r: Float, kind: SpoolKind, t: Float, lifeFrac: Float = 1f) {
    // Below 22% life the spool is skipped whenever sin(t·0.03) is negative. That makes it blink,
    // hidden for half of each period of about 209 units of t.
    if (lifeFrac < 0.22f && sin(t * 0.03f) < 0f) return  // despawn blink
    // Using c.x as the phase means spools at different x positions bob out of step.
    val bob = sin(t * 0.005f + c.x) * r * 0.12f
    val cc = Offset(c.x, c.y + bob)
    // beckon glow
    drawCircle(
        Brush.radialGradient(
            listOf(spoolColor(kind).copy(alpha = 0.45f), Color.Transparent), cc, r * 2.2f
        ), radius = r * 2.2f, center = cc
    )
    // The shadow is anchored to c, not the bobbing cc, so it stays put while the spool moves up
    // and down.
    softShadow(Offset(c.x, c.y + r * 1.2f), r * 1.6f, r * 0.4f)

    // The body spans ±0.38 of the 1.5r width and ±0.42 of the height. The flanges span ±0.55 of
    // the width, so they stick out past the body.
    val bw = r * 1.5f; val bh = r * 1.5f
    val body = androidx.compose.ui.graphics.Path().apply {
        addRoundRect(RoundRect(
            cc.x - bw * 0.38f, cc.y - bh * 0.42f, cc.x + bw * 0.38f, cc.y + bh * 0.42f,
            r * 0.12f, r * 0.12f
        ))
    }
    toon(body, spoolColor(kind), lerp(spoolColor(kind), Color.White, 0.45f), r * 0.22f, Offset(-r * 0.08f, -r * 0.08f))
    // thread diagonals
    clipPath(body) {
        var yy = cc.y - bh * 0.5f
        // Slanted thread lines every 0.26r across the full body height; the clip trims them to the
        // body.
        while (yy < cc.y + bh * 0.5f) {
            drawLine(lerp(spoolColor(kind), Loom.ink, 0.25f),
                Offset(cc.x - bw, yy), Offset(cc.x + bw, yy + r * 0.2f), strokeWidth = r * 0.07f)
            yy += r * 0.26f
        }
    }
    // flanges
    for (sy in listOf(-1f, 1f)) {
        val flange = androidx.compose.ui.graphics.Path().apply {
            addRoundRect(RoundRect(
                cc.x - bw * 0.55f, cc.y + sy * bh * 0.42f - r * 0.17f,
                cc.x + bw * 0.55f, cc.y + sy * bh * 0.42f + r * 0.17f, r * 0.15f, r * 0.15f
            ))
        }
        toon(flange, Loom.wood, Loom.woodLit, r * 0.2f, Offset(0f, -r * 0.05f))
    }
    // The icon is drawn at 0.42r, smaller than the body.
    drawSpoolMark(Offset(cc.x, cc.y), r * 0.42f, kind)
    // life progress ring
    drawArc(
        Loom.ink, -90f, 360f * lifeFrac, useCenter = false,
        topLeft = Offset(cc.x - r * 1.3f, cc.y - r * 1.3f), size = Size(r * 2.6f, r * 2.6f),
        style = Stroke(width = r * 0.2f, cap = StrokeCap.Round)
    )
    drawArc(
        Color.White, -90f, 360f * lifeFrac, useCenter = false,
        topLeft = Offset(cc.x - r * 1.3f, cc.y - r * 1.3f), size = Size(r * 2.6f, r * 2.6f),
        style = Stroke(width = r * 0.09f, cap = StrokeCap.Round)
    )
}

/**
 * Draws one small icon per spool kind centred on c, mostly in ink using the shared round stroke
 * st.
 */
fun DrawScope.drawSpoolMark(c: Offset, r: Float, kind: SpoolKind) {
    val st = Stroke(width = r * 0.32f, cap = StrokeCap.Round, join = StrokeJoin.Round)
    val ic = Loom.ink
    when (kind) {
        SpoolKind.GOLD -> drawStar(c, r, true, Color(0xFFFFF2B0))
        SpoolKind.TIME -> {
            drawCircle(ic, radius = r * 0.85f, center = c, style = st)
            drawLine(ic, c, Offset(c.x, c.y - r * 0.55f), strokeWidth = r * 0.3f, cap = StrokeCap.Round)
            drawLine(ic, c, Offset(c.x + r * 0.4f, c.y), strokeWidth = r * 0.3f, cap = StrokeCap.Round)
        }
        // The life icon reuses the kite sprite, upright, at 0.85 of the icon size.
        SpoolKind.LIFE -> drawKite(c, r * 0.85f, 0f)
        // Three lines through the centre at 0, 60 and 120 degrees form a six-armed snowflake.
        SpoolKind.FROST -> for (k in 0 until 3) {
            val a = k * Math.PI.toFloat() / 3f
            drawLine(ic, Offset(c.x - cos(a) * r, c.y - sin(a) * r),
                Offset(c.x + cos(a) * r, c.y + sin(a) * r), strokeWidth = r * 0.3f, cap = StrokeCap.Round)
        }
        // Three identical arcs stacked 0.55r apart suggest wind lines.
        SpoolKind.GUST -> for (k in -1..1) {
            drawArc(ic, 200f, 140f, useCenter = false,
                topLeft = Offset(c.x - r, c.y + k * r * 0.55f - r * 0.4f), size = Size(r * 2f, r * 0.8f), style = st)
        }
        SpoolKind.WAX -> {   // wax drop
            val drop = androidx.compose.ui.graphics.Path().apply {
                moveTo(c.x, c.y - r)
                cubicTo(c.x + r * 0.9f, c.y, c.x + r * 0.7f, c.y + r * 0.9f, c.x, c.y + r * 0.9f)
                cubicTo(c.x - r * 0.7f, c.y + r * 0.9f, c.x - r * 0.9f, c.y, c.x, c.y - r)
                close()
            }
            drawPath(drop, ic)
        }
        // Question mark built from a hook arc, a short stem and a dot below it.
        SpoolKind.MYSTERY -> {
            drawArc(ic, 190f, 250f, useCenter = false,
                topLeft = Offset(c.x - r * 0.55f, c.y - r), size = Size(r * 1.1f, r * 1.0f), style = st)
            drawLine(ic, Offset(c.x, c.y + r * 0.05f), Offset(c.x, c.y + r * 0.3f),
                strokeWidth = r * 0.32f, cap = StrokeCap.Round)
            drawCircle(ic, radius = r * 0.18f, center = Offset(c.x, c.y + r * 0.75f))
        }
    }
}

// ── Clouds & hills ──
fun DrawScope.drawCloud(c: Offset, w: Float, alpha: Float = 1f, tint: Color = Color.White) {
    // Each puff is a centre offset and a radius, both as fractions of the cloud width w.
    val puffs = listOf(Offset(-0.32f, 0.1f) to 0.28f, Offset(-0.05f, -0.12f) to 0.36f,
        Offset(0.28f, 0.02f) to 0.3f, Offset(0.05f, 0.16f) to 0.26f)
    // Three passes over the same puffs: ink circles 0.035w larger as an outline, a slightly inked
    // body, then a smaller highlight nudged up-left. With w = 100 the 0.36 puff gives radii 39.5,
    // 36 and 33.12.
    for ((o, r) in puffs) drawCircle(Loom.ink, r * w + w * 0.035f, Offset(c.x + o.x * w, c.y + o.y * w), alpha)
    for ((o, r) in puffs) drawCircle(lerp(tint, Loom.ink, 0.12f), r * w, Offset(c.x + o.x * w, c.y + o.y * w), alpha)
    for ((o, r) in puffs) drawCircle(tint, r * w * 0.92f, Offset(c.x + o.x * w - w * 0.02f, c.y + o.y * w - w * 0.04f), alpha)
}

/**
 * Fills a wavy hill band from baseY down to the bottom of the canvas. bumps is the number of sine
 * periods across the width, and phase slides the waves sideways.
 */
fun DrawScope.drawHills(baseY: Float, amp: Float, color: Color, phase: Float, bumps: Float = 2.2f) {
    val p = androidx.compose.ui.graphics.Path()
    p.moveTo(0f, size.height); p.lineTo(0f, baseY)
    var x = 0f
    // Samples every 8 px and runs one step past the right edge so the last segment reaches the
    // border.
    while (x <= size.width + 8f) {
        // The crest height runs from baseY (wave trough) to baseY - amp (wave crest), so hills
        // never dip below baseY.
        p.lineTo(x, baseY - (0.5f + 0.5f * sin(x / size.width * bumps * Math.PI.toFloat() * 2f + phase)) * amp)
        x += 8f
    }
    p.lineTo(size.width, size.height); p.close()
    drawPath(p, color)
    // The outline strokes the whole closed path, including the edges along the canvas sides and
    // bottom.
    drawPath(p, Loom.ink, style = Stroke(width = 4f, join = StrokeJoin.Round))
}
