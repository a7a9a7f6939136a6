/*
 * Draws a decorative duel scene: two kites swaying in the wind with ribbon tails and a round seal
 * between them. A clock drives the motion, and when reduced motion is on the clock is absent, so
 * the scene freezes at phase zero. The winner's sign picks which kite gets a star, and while there
 * is no winner a "vs" label sits over the seal.
 */
package com.soltazo.loomwing.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.soltazo.loomwing.R
import com.soltazo.loomwing.game.drawKite
import com.soltazo.loomwing.ui.LocalReduceMotion
import com.soltazo.loomwing.ui.drawStar
import com.soltazo.loomwing.ui.rememberClock
import com.soltazo.loomwing.ui.theme.Loom
import kotlin.math.min
import kotlin.math.sin

// Draws the duel flight: two kites with ribbon tails and a seal between them,
// shown in a box whose height depends on whether the layout is compact.
@Composable
fun DuelFlight(wind: Int, compact: Boolean = false, winner: Int = 0) {
    val reduce = LocalReduceMotion.current
    val t = if (reduce) null else rememberClock()
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    // One Path is remembered and reused for both ribbons on every frame, so it must be reset
    // before each side redraws it.
    val ribbon = remember { Path() }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(if (compact) 86.dp else 116.dp),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(
            modifier = Modifier.fillMaxSize(),
            onDraw = {
            val phase = (t?.value ?: 0L) * 0.001f
            val w = size.width
            val h = size.height
            val kiteSize = min(w * 0.119f, h * 0.31f)
            for (side in listOf(-1, 1)) {
                // In left-to-right layouts the right kite (side 1) is the ghost; in right-to-left
                // it is the left one, so the ghost always sits on the trailing side and is drawn
                // flipped.
                val ghost = if (rtl) side < 0 else side > 0
                // A negative winner marks the ghost kite and a positive one marks the other kite;
                // zero stars neither.
                val isWinner = if (ghost) winner < 0 else winner > 0
                // Stronger wind speeds the sway, for example wind 2 gives 1.8 + 1.0 = 2.8.
                val speed = 1.8f + wind * 0.5f
                // The per-side offset of 1.35 keeps the two kites out of step.
                val local = phase * speed + side * 1.35f
                // The kites rest at 25.5% and 74.5% of the width, drifting by up to 12% of the
                // kite size.
                val kx = w * (0.5f + side * 0.245f) + sin(local * 0.75f) * kiteSize * 0.12f
                val ky = h * 0.44f + sin(local) * kiteSize * 0.13f
                val kc = Offset(kx, ky)
                // The rest tilt is ±0.42, leaning each kite outward, with a small wobble added.
                val angle = -side * 0.42f + sin(local) * 0.08f
                val tail = kc + Offset(
                    x = -sin(angle) * kiteSize * 0.9f,
                    y = kiteSize * 0.82f,
                )
                val sway = sin(local * 1.6f) * kiteSize * 0.22f
                ribbon.reset()
                ribbon.moveTo(tail.x, tail.y)
                // Each ribbon ends near its own outer edge (2.5% or 97.5% of the width) at 78% of
                // the height, and the sway also moves this end point.
                ribbon.cubicTo(
                    tail.x + side * kiteSize * 0.7f,
                    tail.y + kiteSize * 0.92f + sway,
                    tail.x + side * kiteSize * 1.05f,
                    tail.y - kiteSize * 0.6f,
                    w * (0.5f + side * 0.475f),
                    h * 0.78f + sway,
                )
                // The wider ink stroke under the thinner ribbon stroke gives the ribbon a dark
                // outline.
                drawPath(ribbon, Loom.ink, style = Stroke(kiteSize * 0.18f, cap = StrokeCap.Round))
                drawPath(ribbon, Loom.ribbon, style = Stroke(kiteSize * 0.075f, cap = StrokeCap.Round))
                // a small knot where the ribbon meets the kite
                val spin = 12f * sway / kiteSize.coerceAtLeast(1f) + side * 26f
                withTransform({ rotate(spin, tail) }) {
                    drawLine(Loom.ink, tail - Offset(kiteSize * 0.2f, 0f), tail + Offset(kiteSize * 0.2f, 0f),
                        strokeWidth = kiteSize * 0.22f, cap = StrokeCap.Round)
                    drawLine(Loom.ribbon, tail - Offset(kiteSize * 0.2f, 0f), tail + Offset(kiteSize * 0.2f, 0f),
                        strokeWidth = kiteSize * 0.11f, cap = StrokeCap.Round)
                }
                drawKite(kc, kiteSize, rod = angle, star = if (isWinner) Loom.star else null, flip = ghost)
            }
            // the seal between the kites
            val seal = min(h * 0.27f, w * 0.095f)
            drawCircle(Loom.ink, seal, center + Offset(0f, 3.dp.toPx()))
            drawCircle(Loom.ink, seal, center)
            drawCircle(Loom.ribbon, seal - 2.5.dp.toPx(), center)
            drawCircle(
                Loom.woodDark, seal * 0.78f, center,
                style = Stroke(
                    1.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(3.dp.toPx(), 3.dp.toPx())),
                ),
            )
            if (winner != 0) drawStar(center, seal * 0.72f, filled = true)
        },
        )
        // The label and the seal's star are exclusive: the label shows only while winner is 0.
        if (winner == 0) {
            Text(
                text = stringResource(R.string.social_vs),
                style = MaterialTheme.typography.labelLarge,
                color = Loom.ink,
                fontSize = with(LocalDensity.current) { (if (compact) 16.dp else 18.dp).toSp() },
                maxLines = 1,
            )
        }
    }
}
