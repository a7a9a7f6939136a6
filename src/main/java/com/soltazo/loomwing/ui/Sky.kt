/*
 * Draws the layered chapter backdrop and the hero kite on one Compose Canvas, with any screen
 * content placed above it. SkyScene remembers a draw lambda that reads the clock and the rise
 * value only when it draws. That lambda calls drawSky and then drawHero, so the hero always covers
 * the scenery. drawSky paints from back to front: the gradient, the orb, stars, clouds and small
 * kites. It then either draws two plain hill bands and returns, or draws the far hills, the loom
 * and the quilt hill. All motion comes from sine terms of the single time value t, so a fixed t
 * gives a fixed frame.
 */
package com.soltazo.loomwing.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import com.soltazo.loomwing.game.drawCloud
import com.soltazo.loomwing.game.drawHills
import com.soltazo.loomwing.game.drawKite
import com.soltazo.loomwing.game.drawTail
import com.soltazo.loomwing.ui.theme.ChapterLook
import com.soltazo.loomwing.ui.theme.Loom
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Full-screen scene wrapper: sky gradient + chapter hills + floating patchwork clouds.
 *
 * Outside [quiet] the sky carries a loom on the far ridge and a patchwork quilt hill; [quiet]
 * scenes draw only the sun/moon-less sky, stars at night and two receding hill bands. [rise] is
 * the hero kite's reveal: 0 drops it below its resting spot, 1 lands it. Motion is derived from
 * one clock so clouds drift continuously across recompositions.
 */
@Composable
fun SkyScene(
    look: ChapterLook,
    modifier: Modifier = Modifier,
    hero: HeroKite? = null,
    quiet: Boolean = false,
    rise: () -> Float = { 1f },
    content: @Composable BoxScope.() -> Unit = {},
) {
    val clock = rememberClock()
    // When still is true, t stays at 0, so every sine term takes only its phase and the scene
    // freezes in one pose.
    val still = LocalReduceMotion.current
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Canvas owns sky → loom/quilt → hero; the content floats above it. The draw block is
        // keyed on the clock state rather than its value, so time is sampled at draw.
        val onDraw = remember(still, clock, look, quiet, hero, rise) {
            // The explicit function type lets the remember block return a DrawScope receiver
            // lambda that Canvas can take directly.
            val draw: DrawScope.() -> Unit = {
                val t = if (still) 0f else clock.value.toFloat()
                drawSky(look, t, quiet)
                if (hero != null) drawHero(hero, t, rise())
            }
            draw
        }
        Canvas(Modifier.fillMaxSize(), onDraw)
        content()
    }
}

/**
 * Later draw calls paint over earlier ones, so the order of the blocks below sets the layering.
 * Past 0.8h the gradient's default clamp mode keeps the skyBottom colour.
 */
fun DrawScope.drawSky(look: ChapterLook, t: Float, quiet: Boolean) {
    val w = size.width
    val h = size.height
    // Sky
    drawRect(
        brush = Brush.verticalGradient(listOf(look.skyTop, look.skyBottom), 0f, h * 0.8f),
    )

    // Sun / moon orb (top-right)
    val orb = Offset(w * 0.80f, h * 0.14f)
    if (!quiet) {
        drawCircle(
            brush = Brush.radialGradient(
                listOf(Color.White.copy(alpha = 0.45f), Color.Transparent),
                center = orb, radius = w * 0.3f,
            ),
            radius = w * 0.3f,
            center = orb,
        )
        // The ink disk is 0.01w wider than the sun disk drawn over it, which leaves a thin
        // outline.
        drawCircle(Loom.ink, radius = w * 0.085f, center = orb)
        drawCircle(Color(if (look.night) 0xFFFFF4D6 else 0xFFFFE07A), radius = w * 0.075f, center = orb)
        // A sky-coloured disk shifted up and to the right covers part of the moon and leaves a
        // crescent.
        if (look.night) drawCircle(look.skyTop, radius = w * 0.06f, center = Offset(orb.x + w * 0.035f, orb.y - w * 0.02f))
    }

    // Twinkling stars (night only)
    if (look.night) {
        for (i in 0 until 46) {
            // The multipliers 137 and 71 scatter the stars. For example, i=1 gives (0.37w, 0.11h)
            // and i=2 gives (0.74w, 0.22h). The mod 60 keeps every star in the top 60% of the
            // height.
            val sx = ((i * 137) % 100) / 100f * w
            val sy = ((i * 71) % 60) / 100f * h
            // Adding i to the phase puts each star on its own twinkle cycle, and i % 3 gives radii
            // of 2, 3 or 4 pixels.
            val twink = 0.3f + 0.35f * sin(t * 0.002f + i)
            drawCircle(Color.White.copy(alpha = twink), radius = (2f + (i % 3)), center = Offset(sx, sy))
        }
    }

    // Patchwork clouds drifting across the sky, wrapping around past the edges.
    if (!quiet) {
        repeat(5) { i ->
            val speed = 0.012f + i * 0.004f
            // The position wraps over w+400 and is then shifted by -200, so a cloud clears the
            // right edge before it reappears off the left. For example, with w=1000, i=1 and
            // t=10000: 160+260=420, 420 mod 1400 = 420, and x = 220.
            val x = ((t * speed) + i * 260f) % (w + 400f) - 200f
            val y = 0.10f + i * 0.07f
            val c = Offset(x, y * h)
            // Cloud widths cycle through 0.18w, 0.23w and 0.28w, and each higher index drifts
            // faster.
            val cloudW = w * (0.18f + (i % 3) * 0.05f)
            val cloudAlpha = if (look.night) 0.25f else 0.95f
            drawCloud(c, cloudW, cloudAlpha)
        }

        // Tiny kites gently bobbing, with a thin string trailing down from each anchor.
        repeat(3) { i ->
            val kx = (0.12f + i * 0.30f) * w
            // Three kites sit at 0.12w, 0.42w and 0.72w, and the middle one is 5% lower.
            val ky = (0.50f + (i % 2) * 0.05f) * h
            val anchor = Offset(kx, ky)
            val bob = sin(t * 0.002f + i * 2f) * h * 0.012f
            val kc = Offset(anchor.x + sin(t * 0.0013f + i) * w * 0.02f, anchor.y - 0.12f * h + bob)
            // The string starts at 0.66h, the far-hill baseline, not at anchor.y, so its length
            // changes as the kite bobs.
            drawLine(Loom.ink.copy(alpha = 0.35f), Offset(anchor.x, h * 0.66f), kc, strokeWidth = 2f)
            drawKite(kc, w * 0.020f, angleRad = sin(t * 0.002f + i) * 0.25f, alpha = 0.8f)
        }
    }

    // Quiet scenes return here, which skips the loom and the quilt hill.
    if (quiet) {
        // Just receding hills.
        drawHills(h * 0.80f, h * 0.04f, look.hillFar, bumps = 1.3f, phase = 1.6f)
        drawHills(h * 0.88f, h * 0.04f, look.hill, bumps = 3.9f, phase = 2.4f)
        return
    }

    // Far hill band the landmarks stand on.
    drawHills(h * 0.66f, h * 0.05f, look.hillFar, bumps = 1.3f, phase = 1.6f)
    // The loom standing on the far ridge…
    drawLoomOnRidge(Offset(w * 0.78f, h * 0.655f), w * 0.14f)
    // …and the stitched quilt hill the chapter's patchwork lies on.
    drawQuiltHill(look, h * 0.76f, h * 0.06f)
}

/**
 * A tiny loom standing on a far ridge — two side posts, a top beam and a lower bar, warp threads
 * strung between them and a weft ribbon mid-pass.
 */
private fun DrawScope.drawLoomOnRidge(base: Offset, w: Float) {
    // The loom is 80% as tall as it is wide, and each post is a tenth of the width.
    val h = w * 0.80f
    val left = base.x - w / 2f
    val top = base.y - h
    val post = w * 0.10f
    // Two tall side posts
    for (x in listOf(left, left + w - post)) {
        // The ink rectangle is 2 pixels larger on every side and is drawn first, so the wood on
        // top shows an outline.
        drawRect(Loom.ink, Offset(x - 2f, top - 2f), Size(post + 4f, h + 4f))
        drawRect(Loom.wood, Offset(x, top), Size(post, h))
    }
    // Top beam + a lower bar
    for (y in listOf(top, top + h * 0.78f)) {
        drawRect(Loom.ink, Offset(left - 4f, y - 2f), Size(w + 8f, post + 4f))
        drawRect(Loom.woodLit, Offset(left - 2f, y), Size(w + 4f, post))
    }
    // Warp threads strung between the beams
    var wx = left + post * 1.6f
    // With post at 0.1w, threads start at 0.16w and step 0.09w while they stay below 0.88w.
    while (wx < left + w - post * 1.2f) {
        drawLine(Color.White.copy(alpha = 0.8f), Offset(wx, top + post),
            Offset(wx, top + h * 0.78f), strokeWidth = 2f)
        wx += w * 0.09f
    }
    // Weft — a bright ribbon mid-pass, outlined
    drawRect(Loom.kite, Offset(left + post * 1.3f, top + h * 0.5f), Size(w - post * 2.6f, h * 0.28f))
    drawRect(Loom.ink, Offset(left + post * 1.3f, top + h * 0.5f), Size(w - post * 2.6f, h * 0.28f),
        style = Stroke(width = 3f))
}

/**
 * The chapter's patchwork quilt hill: rows of the chapter fabrics across a gently rolling hill,
 * outlined with a bold crest.
 */
private fun DrawScope.drawQuiltHill(look: ChapterLook, baseY: Float, amp: Float) {
    val w = size.width
    val h = size.height
    // Rolling hill clip path
    val path = Path().apply {
        // The path starts bottom-left, traces the crest, then drops to bottom-right and closes.
        // This makes a filled region to use as a clip.
        moveTo(0f, h)
        lineTo(0f, baseY)
        var px = 0f
        // Stepping 8 pixels while px ≤ w+8 lets the last crest point reach past the right edge.
        // With w=1000 the last x is 1008.
        while (px <= w + 8f) {
            val frac = px / w
            // The argument spans 4.8π across the width, which is 2.4 waves. The offset stays
            // within 0..amp, so the crest lies between baseY-amp and baseY.
            val offset = (sin(frac * 2.4f * PI.toFloat() * 2 + 3.9f) * 0.5f + 0.5f) * amp
            lineTo(px, baseY - offset)
            px += 8f
        }
        lineTo(w, h)
        close()
    }
    // Quilt patches + topstitching, clipped to the hill: every other row is offset by half a cell,
    // and the fabric and texture cycles vary per patch.
    val cell = w / 6.5f
    // The patch colour index is taken modulo bands.size, so patches and calico together must not
    // be empty, or the modulo throws.
    val bands = look.patches + look.calico
    val dash = PathEffect.dashPathEffect(floatArrayOf(14f, 10f), 0f)
    withTransform({ clipPath(path, ClipOp.Intersect) }) {
        // Starting 0.3 cells above the highest crest ensures that the first row fills the top of
        // the hill.
        var row = 0; var y = baseY - amp - cell * 0.3f
        while (y < h) {
            var col = 0; var x = -((row % 2) * cell) / 2f
            while (x < w) {
                // Neighbours differ in colour. For example, with 5 bands, row 0 cycles through
                // indices 0, 2, 4, 1, 3 and row 1 starts at 3.
                val color = bands[(row * 3 + col * 2) % bands.size]
                drawRect(color, Offset(x, y), Size(cell, cell))
                // light band along the top, then a cycled texture
                drawRect(Color.White.copy(alpha = 0.30f), Offset(x, y), Size(cell, cell * 0.10f))
                // Textures rotate between stripes (0), dots (1) and plain (2) along rows and
                // columns.
                when ((row + col) % 3) {
                    0 -> for (i in 0 until 3) {
                        drawLine(
                            Color.White.copy(alpha = 0.35f),
                            Offset(x + cell * (0.2f + i * 0.3f), y),
                            Offset(x + cell * (0.2f + i * 0.3f), y + cell),
                            strokeWidth = cell * 0.07f,
                        )
                    }
                    1 -> for (i in 0 until 2) for (j in 0 until 2) {
                        drawCircle(
                            Color.White.copy(alpha = 0.4f),
                            radius = cell * 0.07f,
                            center = Offset(x + cell * (0.3f + i * 0.4f), y + cell * (0.3f + j * 0.4f)),
                        )
                    }
                }
                // dashed topstitch + patch outline
                drawRect(
                    Color.White.copy(alpha = 0.85f),
                    Offset(x + cell * 0.1f, y + cell * 0.1f),
                    Size(cell * 0.8f, cell * 0.8f),
                    style = Stroke(
                        width = 3f,
                        pathEffect = dash,
                    ),
                )
                drawRect(Loom.ink.copy(alpha = 0.6f), Offset(x, y), Size(cell, cell),
                    style = Stroke(width = 3f))
                x += cell; col++
            }
            y += cell; row++
        }
    }
    // The hilltop stands out against the sky as a bold crest
    drawPath(path, Loom.ink, style = Stroke(width = 6f))
}

/**
 * The hero kite drawn in the world — a kite with a rainbow tail, swaying and tilting on a gentle
 * breeze, tethered by a string to an anchor at [anchorY].
 *
 * [rise] (clamped to 0..1) drops the kite below its resting spot at 0 and lands it at 1.
 */
fun DrawScope.drawHero(k: HeroKite, t: Float, rise: Float = 1f, anchorY: Float = size.height * 1.02f) {
    val w = size.width
    val h = size.height
    // The kite size is 13% of the canvas width, scaled by k.size.
    val s = w * 0.13f * k.size
    val sway = sin(t * 0.0016f) * w * 0.03f
    val r = rise.coerceIn(0f, 1f)
    // The quadratic ease lowers the kite by 0.75h at rise 0, by 0.1875h at 0.5, and by 0 at 1.
    val lift = (1f - r) * (1f - r) * h * 0.75f
    val c = Offset(k.x * w + sway, k.y * h + sin(t * 0.0023f) * h * 0.012f + lift)
    val ang = sin(t * 0.0016f + 0.6f) * 0.16f

    // Anchor → kite string with a slight sag
    val anchor = Offset(w * 0.20f, anchorY)
    val string = Path().apply {
        moveTo(c.x, c.y + s * 0.4f)
        // The control point is pushed right by 0.1w and down by 0.06h from the midpoint, which
        // makes the string sag.
        quadraticTo((c.x + anchor.x) / 2f + w * 0.10f, (c.y + anchor.y) / 2f + 0.06f * h, anchor.x, anchor.y)
    }
    drawPath(string, Loom.ink, style = Stroke(width = 5f, cap = StrokeCap.Round))
    // A cream line over the wider ink line gives the string an outline.
    drawPath(string, Loom.cream, style = Stroke(width = 2f, cap = StrokeCap.Round))

    // Rainbow tail streaming behind, billowing on the breeze
    val tailPts = ArrayList<Offset>(14)
    for (i in 0 until 14) {
        val f = i / 13f
        // The wave amplitude grows with f, so the tail's free end billows most, and each point
        // drifts up to 0.4s further left.
        val bx = c.x + sin(ang) * -s + sin(t * 0.006f - i * 0.55f) * s * 0.35f * f - f * s * 0.4f
        // The 14 points step down 0.26s each, so the tail is about 3.4 kite sizes long.
        val by = c.y + cos(ang) * s + i * s * 0.26f
        tailPts.add(Offset(bx, by))
    }
    drawTail(tailPts, s = s * 0.5f, t = t)

    // The kite is drawn last so that it covers where the string and tail begin.
    drawKite(c, s = s, angleRad = ang)
}
