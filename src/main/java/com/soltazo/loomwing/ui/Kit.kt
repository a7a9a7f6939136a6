/*
 * Shared Compose UI helpers, with two composition locals supplying an optional sound player and a
 * reduced-motion flag that the helpers below read. A frame clock supplies elapsed milliseconds for
 * continuous motion. A tap wrapper plays feedback before running an action. A modifier fades and
 * lifts content in when it enters composition, and a draw helper strokes a dashed rounded border
 * inside the canvas.
 */
package com.soltazo.loomwing.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.withInfiniteAnimationFrameMillis
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp

import com.soltazo.loomwing.audio.Haptic
import com.soltazo.loomwing.audio.Haptics
import com.soltazo.loomwing.audio.Sfx
import com.soltazo.loomwing.audio.Sound

/** The sound player for the UI. `null` disables sound. */
val LocalSound = compositionLocalOf<Sound?> { null }

/** Whether motion should be reduced. */
val LocalReduceMotion = compositionLocalOf { false }

/** An always-ticking millisecond clock for continuous motion, counted from
 *  its first frame. */
@Composable
fun rememberClock(): State<Long> {
    val t = remember { mutableLongStateOf(0L) }
    LaunchedEffect(Unit) {
        // The first frame's timestamp becomes the origin, so the clock reads 0 on that frame.
        val start = withInfiniteAnimationFrameMillis { it }
        // Each frame overwrites the state, so readers update every frame; the loop stops only when
        // the effect is cancelled as the clock leaves composition.
        while (true) withInfiniteAnimationFrameMillis { t.longValue = it - start }
    }
    return t
}

/** The tap wrapper: tap sound + `TAP` haptic, then the action. */
@Composable
fun rememberTap(onClick: () -> Unit): () -> Unit {
    val view = LocalView.current
    val sound = LocalSound.current
    // Keyed only on onClick, so the wrapper keeps the view and sound read when it was built until
    // a different onClick arrives.
    return remember(onClick) {
        {
            sound?.play(Sfx.TAP)
            Haptics.perform(view, Haptic.TAP)
            onClick()
        }
    }
}

/** The reveal-on-mount motion: the element fades in and slides up by 28dp.
 *  Reduced motion starts it settled in place. */
fun Modifier.reveal(index: Int): Modifier = composed {
    val reduce = LocalReduceMotion.current
    // The start value is fixed once; under reduced motion it starts at 1, already visible with no
    // offset.
    val a = remember { Animatable(if (reduce) 1f else 0f) }
    LaunchedEffect(Unit) { animateReveal(reduce, a, index) }
    val layer: GraphicsLayerScope.() -> Unit = remember(a) {
        {
            alpha = a.value
            // At a = 0.5 the element is half transparent and sits 14dp low; at 1 the offset is 0.
            translationY = (1f - a.value) * 28.dp.toPx()
        }
    }
    graphicsLayer(layer)
}

/** The ribbon's edge: a dashed stitched border inset from the shape edge. */
fun DrawScope.stitch(
    inset: Float,
    radius: Float,
    color: Color,
    width: Float = 1.6.dp.toPx(),
) {
    val topLeft = Offset(inset, inset)
    val innerSize = Size(size.width - 2 * inset, size.height - 2 * inset)
    // The inner corner shrinks by the inset so the stitch follows the outer curve: radius 20 and
    // inset 6 give 14, never below 2.
    val corner = CornerRadius((radius - inset).coerceAtLeast(2f))
    drawRoundRect(
        color = color,
        topLeft = topLeft,
        size = innerSize,
        cornerRadius = corner,
        style = Stroke(
            width = width,
            cap = StrokeCap.Round,
            pathEffect = PathEffect.dashPathEffect(
                floatArrayOf(6.dp.toPx(), 4.dp.toPx()),
            ),
        ),
    )
}
