/*
 * Composable that draws a rounded, stitched card behind its content and, when given a click
 * handler, scales it down slightly while pressed. The press state from the interaction source
 * drives an animated scale. The click modifier is attached only when onClick is non-null.
 * drawBehind paints the ink slabs, the gradient body and a dashed ring before the content.
 */
package com.soltazo.loomwing.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.soltazo.loomwing.ui.theme.Loom

// ── Fabric panel: layered paper cards with stitched inner edges ────────────
@Composable
fun FabricPanel(
    modifier: Modifier = Modifier,
    color: Color = Loom.paper,
    onClick: (() -> Unit)? = null,
    radius: Dp = 22.dp,
    content: @Composable BoxScope.() -> Unit,
) {
    // the whole thread-edged panel is pressable: dips under the finger like a button
    val interaction = remember { MutableInteractionSource() }
    // Presses come only from the clickable below, which shares this source; with no onClick
    // nothing emits, so pressed stays false and the scale stays 1.
    val pressed by interaction.collectIsPressedAsState()
    // Shrinks the panel by 3% while pressed; a damping ratio under 1 lets it bounce past 1 on
    // release.
    val dip by animateFloatAsState(
        if (pressed) 0.97f else 1f,
        spring(dampingRatio = 0.5f, stiffness = 700f),
        label = "dip",
    )
    // stable listener only when tappable, null otherwise
    val onTap = onClick?.let { rememberTap(it) }
    // graphicsLayer comes first so the scale applies to both the drawing and the content;
    // drawBehind sits before padding so it paints across the full size.
    Box(
        modifier
            .graphicsLayer { scaleX = dip; scaleY = dip }
            .then(if (onTap != null)
                Modifier.clickable(
                    interactionSource = interaction, indication = null,
                    role = Role.Button, onClick = onTap)
            else Modifier)
            .drawBehind {
                // Body and stitch radii subtract their insets so the curves stay concentric; a
                // 22dp radius gives 19dp for the body and 13dp for the stitch ring.
                val cr = CornerRadius(radius.toPx())
                // Matches the 5dp bottom padding, so content stays clear of the lower ink lip.
                val drop = 5.dp.toPx()
                val inset = 3.dp.toPx()
                // ink shadow slabs: one dropped by `drop`, one at the top
                drawRoundRect(Loom.ink, Offset(0f, drop), Size(size.width, size.height - drop), cr)
                // For a 100dp-tall panel the slabs cover 0–95 and 5–100, the body 3–92 and the
                // stitch ring 9–86.
                drawRoundRect(Loom.ink, Offset.Zero, Size(size.width, size.height - drop), cr)
                // body: a touch lighter at the top
                drawRoundRect(
                    Brush.verticalGradient(listOf(lerp(color, Color.White, 0.35f), color)),
                    Offset(inset, inset),
                    Size(size.width - inset * 2, size.height - drop - 2 * inset),
                    CornerRadius(cr.x - inset),
                )
                // inner stitch ring
                drawRoundRect(
                    lerp(color, Loom.ink, 0.35f),
                    Offset(9.dp.toPx(), 9.dp.toPx()),
                    Size(size.width - 18.dp.toPx(), size.height - drop - 18.dp.toPx()),
                    CornerRadius(cr.x - 9.dp.toPx()),
                    style = Stroke(1.6.dp.toPx(), cap = StrokeCap.Round,
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 4.dp.toPx()))),
                )
            }
            .padding(bottom = 5.dp)
    ) { content() }
}
