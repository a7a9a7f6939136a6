/*
 * Draws a square preview of a design on a 56-cell grid and turns taps into grid cells. The level,
 * the rendered quilt and the optional creature list are remembered per design, so they are rebuilt
 * only when the design (or, for creatures, the actors flag) changes. The canvas then draws the
 * sky, the warp lines, the stretched quilt image, the creatures and the kite, in that order.
 */
package com.soltazo.loomwing.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.soltazo.loomwing.core.Design
import com.soltazo.loomwing.core.Kind
import com.soltazo.loomwing.core.Loom
import com.soltazo.loomwing.core.Maker
import com.soltazo.loomwing.core.buildBoard
import com.soltazo.loomwing.game.Quilt
import com.soltazo.loomwing.game.drawKite
import com.soltazo.loomwing.game.drawMoth
import com.soltazo.loomwing.game.drawShears
import com.soltazo.loomwing.game.drawSnag
import com.soltazo.loomwing.game.drawSpindle
import com.soltazo.loomwing.ui.theme.look
import kotlin.math.roundToInt

/** Square preview of the design's 56x56 board with its creatures; taps are reported as grid cells. */
@Composable
fun LoomBoard(
    design: Design,
    modifier: Modifier = Modifier,
    actors: Boolean = true,
    onTap: ((Int, Int) -> Unit)? = null,
) {
    val lk = look(design.look)
    val level = remember(design) { Maker.level(design, "preview") }
    val quilt = remember(design) { Quilt(lk).also { it.reset(buildBoard(level)) } }
    val crowd = remember(design, actors) {
        // Creatures are only built for 1 to 10 of them. A fixed seed keeps their placement the
        // same for a given design, and any exception from Loom gives an empty list.
        if (actors && design.creatureCount in 1..10)
            runCatching { Loom(level, seed = 7L).creatures.toList() }.getOrDefault(emptyList())
        else emptyList()
    }
    val tapMod = if (onTap == null) Modifier else Modifier.pointerInput(onTap) {
        // A tap maps to a cell by scaling to 56 and clamping to 0..55. For example, x=100 on a
        // 200px-wide board gives cell 28, and a tap on the far edge gives 55.
        detectTapGestures { o -> onTap((o.x / size.width * 56f).toInt().coerceIn(0, 55), (o.y / size.height * 56f).toInt().coerceIn(0, 55)) }
    }
    Canvas(modifier.aspectRatio(1f).then(tapMod)) {
        // This is pixels per cell; a 560px board gives 10.
        val cs = size.width / 56f
        drawRect(Brush.verticalGradient(listOf(lk.skyTop, lk.skyBottom)))
        var wx = 2
        // Warp lines fall on even columns 2 through 54.
        while (wx < 55) {
            drawLine(lk.warp.copy(alpha = .35f), Offset(wx * cs, 0f), Offset(wx * cs, size.height), strokeWidth = (cs * .18f).coerceAtLeast(1f)); wx += 2
        }
        // The second argument is the rounded cell size with a floor of 2. The drawImage call
        // stretches the result to the full canvas.
        val img = quilt.image(1, cs.roundToInt().coerceAtLeast(2))
        drawImage(img, IntOffset.Zero, IntSize(img.width, img.height), IntOffset.Zero, IntSize(size.width.roundToInt(), size.height.roundToInt()),
            filterQuality = FilterQuality.Medium)
        for (c in crowd) {
            val p = Offset(c.x * cs, c.y * cs)
            when (c.kind) {
                Kind.SNAG -> drawSnag(p, cs * 1.5f, c.spin)
                Kind.MOTH -> drawMoth(p, cs * 1.5f, -1.57f, 200f, .3f)
                Kind.SHEARS -> drawShears(p, cs * 1.5f, 300f, -.6f)
                Kind.SPINDLE -> drawSpindle(p, cs * 1.4f, .5f, false, 0f)
            }
        }
        if (actors) drawKite(Offset(27.5f * cs, 55.2f * cs), cs * 1.7f)
    }
}
