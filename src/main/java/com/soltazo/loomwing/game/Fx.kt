/*
 * Keeps every particle in parallel arrays indexed by a slot number, with emit and dropThread
 * writing at a wrapping head cursor. update advances live slots, ages the overlay lists and decays
 * the camera values, and drawParticles then reads that state through caller-supplied
 * world-to-screen and depth-scale functions. The overlay lists and camera fields are public, so
 * other code reads or adds to them directly. hitStop is only raised by kick and zeroed by clear;
 * update leaves it unchanged.
 */
package com.soltazo.loomwing.game

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.toArgb
import com.soltazo.loomwing.ui.theme.Loom
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin
import kotlin.random.Random

/**
 * Ring-buffer particle system (640 slots) plus overlays (callouts, stamps, ripples, rings),
 * a screen-shake / flash / zoom "camera kick" and a hit-stop clock.
 */
class Fx {
    /**
     * head wraps modulo n, so after 640 emissions new particles overwrite the oldest slots even if
     * those are still alive.
     */
    private val n = 640
    private val x = FloatArray(n)
    private val y = FloatArray(n)
    private val vx = FloatArray(n)
    private val vy = FloatArray(n)
    /**
     * Worked example: with max 800 ms and dt 16 ms, life drops 0.02 per frame, so the particle
     * dies after 50 frames.
     */
    private val life = FloatArray(n)

    /** Lifetime in ms; [life] runs from 1 down to 0 (dead). */
    private val max = FloatArray(n)
    private val sz = FloatArray(n)
    private val rot = FloatArray(n)
    private val vr = FloatArray(n)
    /**
     * Per-particle acceleration added to vy each second; positive values pull toward larger y.
     */
    private val g = FloatArray(n)

    /** per-particle drag coefficient */
    private val drag = FloatArray(n)
    /**
     * Colours are stored as ARGB ints; drawParticles rebuilds a Color and overrides its alpha from
     * life.
     */
    private val col = IntArray(n)
    private val kind = arrayOfNulls<ParticleKind>(n)
    private var head = 0

    /**
     * Each overlay item carries its own elapsed time t, which update advances and uses to drop the
     * item.
     */
    val callouts = ArrayList<Callout>()
    val stamps = ArrayList<Stamp>()
    val ripples = ArrayList<Ripple>()
    val rings = ArrayList<Ring>()

    // Camera kick state.
    var shake = 0f
    /**
     * Only gates shake inside kick; flash, zoom and hit-stop still apply when it is false.
     */
    var shakeOn = true
    var flash = 0f
    var flashColor: Color = Color.White
    var zoom = 0f
    var hitStop = 0f
    var reduceMotion = false

    fun emit(
        px: Float,
        py: Float,
        count: Int,
        color: Color,
        speed: Float,
        k: ParticleKind,
        size: Float = 0.25f,
        gravity: Float = 0f,
        dragK: Float = 2.5f,
        spin: Float = 1f,
        flutter: Float = 700f,
    ) {
        val c = color.toArgb()
        repeat(count) {
            // The slot is taken before head advances, so a burst larger than n overwrites its own
            // first particles.
            val i = head
            head = (head + 1) % n
            // A random heading over the full circle, so bursts spread evenly in all directions.
            val a = Random.nextFloat() * 6.2832f
            // Speed varies from 0.3x to 1.2x: speed 10 gives 3 to 12 units per second.
            val s = speed * (0.3f + 0.9f * Random.nextFloat())
            x[i] = px
            y[i] = py
            vx[i] = cos(a) * s
            vy[i] = sin(a) * s
            life[i] = 1f
            // Lifetime varies from 0.6x to 1.4x: the default 700 ms gives 420 to 980 ms.
            max[i] = flutter * (0.6f + 0.8f * Random.nextFloat())
            sz[i] = size * (0.7f + 0.6f * Random.nextFloat())
            rot[i] = 360f * Random.nextFloat()
            // Scraps/threads spin as they fly.
            vr[i] = (Random.nextFloat() - 0.5f) * 720f * spin
            g[i] = gravity
            drag[i] = dragK
            col[i] = c
            kind[i] = k
        }
    }

    /** A single thread particle — short, heavy, spinning. */
    fun dropThread(cx: Float, cy: Float, color: Color) {
        val i = head
        head = (head + 1) % n
        x[i] = cx
        y[i] = cy
        // A small sideways push of up to ±3 and an upward push of up to 5 (negative y); gravity 26
        // then pulls it back down against light drag.
        vx[i] = (Random.nextFloat() - 0.5f) * 6f
        vy[i] = -Random.nextFloat() * 5f
        life[i] = 1f
        max[i] = 800f + Random.nextFloat() * 500f
        sz[i] = 0.55f
        rot[i] = 360f * Random.nextFloat()
        vr[i] = (Random.nextFloat() - 0.5f) * 900f
        g[i] = 26f
        drag[i] = 0.6f
        col[i] = color.toArgb()
        kind[i] = ParticleKind.THREAD
    }

    /** Floating callout text at (cx, cy); [scaleUp] scales it. */
    fun say(
        text: String,
        cx: Float,
        cy: Float,
        color: Color = Color.White,
        scaleUp: Float = 1f,
        holdMs: Float = 1200f,
    ) {
        callouts += Callout(text, cx, cy, color, scaleUp, holdMs)
    }

    /** Banner stamp with a random tilt. */
    fun stamp(
        text: String,
        color: Color,
        dur: Float = 1300f,
    ) {
        // The tilt is picked by a coin flip between -6 and 5 degrees.
        stamps += Stamp(text, color, dur, if (Random.nextBoolean()) -6f else 5f)
    }

    /** Expanding ring at a world position. */
    fun ring(
        cx: Float,
        cy: Float,
        color: Color,
        r: Float,
        dur: Float = 450f,
    ) {
        rings += Ring(cx, cy, color, r, dur)
    }

    // ── Camera kick / hit-stop ──────────────────────────────

    /**
     * Kick the camera. Each amount only raises the current value; [update] decays
     * shake, flash and zoom. Does nothing while [reduceMotion] is set.
     */
    fun kick(
        shake: Float = 0f,
        flash: Float = 0f,
        flashColor: Color = Color.White,
        zoom: Float = 0f,
        hitStop: Float = 0f,
    ) {
        if (reduceMotion) return
        // maxOf keeps overlapping kicks from stacking: a kick of 2 during a shake of 3 leaves 3.
        if (shakeOn) this.shake = maxOf(this.shake, shake)
        if (flash > 0f) {
            this.flash = maxOf(this.flash, flash)
            // The colour changes only with a positive flash amount, so a shake-only kick keeps the
            // previous flash colour.
            this.flashColor = flashColor
        }
        this.zoom = maxOf(this.zoom, zoom)
        this.hitStop = maxOf(this.hitStop, hitStop)
    }

    /**
     * Advances particles, overlays and the camera kick by [dt] milliseconds.
     */
    fun update(dt: Float) {
        // dt arrives in ms; s is in seconds for the velocity and spin integration.
        val s = dt / 1000f
        for (i in 0 until n) {
            if (life[i] <= 0f) continue
            life[i] -= dt / max[i]
            // Exponential drag keeps damping independent of frame rate: drag 2.5 over 16 ms gives
            // d ≈ 0.961.
            val d = exp(-drag[i] * s)
            vx[i] *= d
            // Gravity is added after damping, so this step's pull is not itself reduced by drag.
            vy[i] = vy[i] * d + g[i] * s
            x[i] += vx[i] * s
            y[i] += vy[i] * s
            // Advance each particle's own spin (drawn by drawParticles).
            rot[i] += vr[i] * s
        }
        // Each list is advanced first and then pruned, so an item is dropped in the same frame its
        // t reaches its duration.
        for (c in callouts) c.t += dt
        callouts.removeAll { it.t >= it.dur }
        for (s in stamps) s.t += dt
        stamps.removeAll { it.t >= it.dur }
        for (r in ripples) r.t += dt
        // Ripples expire after a fixed 1000 ms instead of a per-item duration.
        ripples.removeAll { it.t >= 1000f }
        for (r in rings) r.t += dt
        rings.removeAll { it.t >= it.dur }
        // Camera kick decays exponentially (frame-rate independent via dt).
        shake *= exp(-dt * 0.009f)
        flash *= exp(-dt * 0.007f)
        zoom *= exp(-dt * 0.010f)
    }

    fun clear() {
        // Only life is reset; the other slot arrays keep stale data, but dead slots are never
        // integrated or drawn, and head keeps its position.
        life.fill(0f)
        callouts.clear()
        stamps.clear()
        ripples.clear()
        rings.clear()
        shake = 0f
        flash = 0f
        zoom = 0f
        hitStop = 0f
    }

    /**
     * Draws particles and rings. [map] maps world (x,y) → screen px and [scaleAt]
     * gives the size scale at a depth y (clamped to 0..56).
     *
     * Sparks streak along their velocity, fluff gets a soft halo,
     * thread/scrap shapes are drawn rotated by their current spin.
     */
    fun drawParticles(
        scope: DrawScope,
        map: (Float, Float) -> Offset,
        scaleAt: (Float) -> Float,
    ) {
        for (i in 0 until n) {
            if (life[i] <= 0f) continue
            // Alpha stays at 1 until life falls below 0.625, then fades linearly to 0.
            val a = (life[i] * 1.6f).coerceAtMost(1f)
            val c = Color(col[i]).copy(alpha = a)
            // Depth is clamped before scaling, so particles outside 0..56 keep the edge scale
            // while still being positioned by map.
            val s = scaleAt(y[i].coerceIn(0f, 56f))
            val p = map(x[i], y[i])
            // The radius shrinks to 55% of its full value as life reaches 0.
            val r = sz[i] * s * (0.55f + 0.45f * life[i])
            when (kind[i]) {
                ParticleKind.SPARK -> {
                    // Streak drawn back along the particle's velocity.
                    val tail = Offset(p.x - vx[i] * s * 0.035f, p.y - vy[i] * s * 0.035f)
                    scope.drawLine(c, p, tail, strokeWidth = r * 0.7f, cap = StrokeCap.Round)
                }
                ParticleKind.FLUFF -> {
                    scope.drawCircle(Color.White.copy(alpha = a * 0.5f), r * 1.25f, p)
                    scope.drawCircle(c, r, p)
                }
                ParticleKind.SCRAP, ParticleKind.THREAD -> {
                    // THREAD reads as a yarn strand, SCRAP as a cloth chip; both are
                    // drawn rotated by their current spin.
                    val deg = rot[i]
                    scope.withTransform({ rotate(degrees = deg, pivot = p) }) {
                        if (kind[i] == ParticleKind.THREAD) {
                            // The wide ink stroke is drawn first, and the narrower coloured stroke
                            // on top leaves an outline.
                            drawLine(Loom.ink.copy(alpha = a), Offset(p.x - r, p.y), Offset(p.x + r, p.y), strokeWidth = s * 0.30f, cap = StrokeCap.Round)
                            drawLine(c, Offset(p.x - r, p.y), Offset(p.x + r, p.y), strokeWidth = s * 0.16f, cap = StrokeCap.Round)
                        } else {
                            // The ink rectangle extends 1.5 px past the coloured chip on each side
                            // and acts as its border.
                            drawRect(
                                Loom.ink.copy(alpha = a),
                                Offset(p.x - r - 1.5f, p.y - r * 0.7f - 1.5f),
                                Size(r * 2 + 3f, r * 1.4f + 3f),
                            )
                            drawRect(c, Offset(p.x - r, p.y - r * 0.7f), Size(r * 2, r * 1.4f))
                            // pale dashed stitch along the longer axis
                            drawLine(Color.White.copy(alpha = a * 0.7f), Offset(p.x - r * 0.7f, p.y), Offset(p.x + r * 0.7f, p.y), strokeWidth = r * 0.18f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(r * 0.3f, r * 0.2f)))
                        }
                    }
                }
                // Slots that have never been written have no kind and are skipped.
                null -> {}
            }
        }
        // Expanding rings: quadratic ease-out radius, flattened to an ellipse and
        // depth-scaled via scaleAt like particles.
        for (r in rings) {
            // t runs from 0 toward 1; update removes a ring once t reaches dur.
            val t = r.t / r.dur
            val s = scaleAt(r.y.coerceIn(0f, 56f))
            val p = map(r.x, r.y)
            // Quadratic ease-out: at t = 0.5, e = 0.75, giving a radius of 0.8 × maxR × scale.
            val e = 1f - (1f - t) * (1f - t)
            val rr = r.maxR * s * (0.2f + 0.8f * e)
            val a = (1f - t) * 0.9f
            // The oval's height is 0.62 of its width, and the stroke thins as the ring fades.
            scope.drawOval(
                r.color.copy(alpha = a),
                topLeft = Offset(p.x - rr, p.y - rr * 0.62f),
                size = Size(rr * 2f, rr * 1.24f),
                style = Stroke(width = 1.0f + 0.35f * s * (1f - t)),
            )
        }
    }
}
