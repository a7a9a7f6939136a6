/*
 * Draws a tappable button that looks like a raised, stitched candy with a dark underside, and
 * sinks the face onto that underside with a springy animation while pressed. One remembered
 * interaction source feeds both the clickable and the pressed state behind the animated push
 * value. The canvas drawing and the content row both shift down by push times depth, so the label
 * moves with the face. The outer box is taller than the face by depth so the underside lip shows
 * at rest.
 */
package com.soltazo.loomwing.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.soltazo.loomwing.ui.theme.Loom
import com.soltazo.loomwing.ui.theme.LoomType

/**
 * The emoji, when given, sits before the label; contentDescription defaults to the text, and null
 * leaves it unset; a disabled button still draws but fades to 45% alpha and stops taking clicks.
 */
@Composable
fun CandyButton(
    text: String,
    color: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    textColor: Color = Loom.ink,
    emoji: String? = null,
    contentDescription: String? = text,
    enabled: Boolean = true,
    textStyle: TextStyle = LoomType.body,
    height: Dp = 72.dp,
    depth: Dp = 6.dp,
    r: Dp = 22.dp,
    role: Role = Role.Button,
) {
    // Remembered so the same source survives recomposition; because clickable reports into it, the
    // pressed flag follows real touches.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // Push runs from 0 at rest to 1 while held; a damping of 0.55 lets it overshoot slightly
    // before settling.
    val push by animateFloatAsState(
        targetValue = if (pressed) 1f else 0f,
        animationSpec = spring(dampingRatio = 0.55f, stiffness = 800f),
        label = "push",
    )
    // Used only to clip the content row; the drawn shapes build their own corner radius from r.
    val shape = RoundedCornerShape(r)
    Box(
        modifier = modifier
            .height(height + depth + 3.dp)
            .drawBehind {
                // Stroke is the outline thickness, and the gradient fill is inset by it on every
                // side.
                val rr = CornerRadius(r.toPx())
                val d = depth.toPx()
                val stroke = 3.dp.toPx()
                // Underside (drawn as a small lip below the face so there's depth even at rest)
                drawRoundRect(
                    color = Loom.ink,
                    topLeft = Offset(0f, d),
                    size = Size(size.width, size.height - d),
                    cornerRadius = rr,
                )
                // The face sinks towards the underside while pressed
                val top = push * d
                // With height 72dp and depth 6dp the box is 81dp, so the face is 75dp and the
                // underside spans 6dp to 81dp; at rest the bottom 6dp of ink shows, and at push 1
                // the face covers it exactly.
                val faceSize = Size(size.width, size.height - d)
                // Outline
                drawRoundRect(
                    color = Loom.ink,
                    topLeft = Offset(0f, top),
                    size = faceSize,
                    cornerRadius = rr,
                )
                // Fill with gradient
                val brush = Brush.verticalGradient(
                    colors = listOf(
                        lerp(color, Color.White, 0.28f),
                        color,
                        lerp(color, Loom.ink, 0.12f),
                    ),
                    startY = top,
                    endY = top + faceSize.height,
                )
                // Shrinking the radius by the stroke keeps the fill's corners concentric with the
                // outline, leaving an even 3dp ink ring.
                drawRoundRect(
                    brush = brush,
                    topLeft = Offset(stroke, top + stroke),
                    size = Size(faceSize.width - stroke * 2, faceSize.height - 2 * stroke),
                    cornerRadius = CornerRadius(rr.x - stroke),
                )
                // Top gloss
                drawRoundRect(
                    color = Color.White.copy(alpha = 0.4f),
                    topLeft = Offset(r.toPx() * 0.7f, top + stroke + 4.dp.toPx()),
                    size = Size(size.width - r.toPx() * 1.4f, 4.dp.toPx()),
                    cornerRadius = CornerRadius(2.dp.toPx()),
                )
                // Dashed stitching inset on the face
                translate(0f, top) {
                    // Inside translate, coordinates are relative to the face, so the stitching
                    // sinks together with it.
                    val area = Size(faceSize.width, faceSize.height)
                    // The stitching is inset 7dp from each edge, with dashes 6dp long and 4dp
                    // gaps, and its radius is reduced by the same 7dp.
                    drawRoundRect(
                        color = lerp(color, Loom.ink, 0.45f).copy(alpha = 0.55f),
                        topLeft = Offset(7.dp.toPx(), 7.dp.toPx()),
                        size = Size(area.width - 14.dp.toPx(), area.height - 14.dp.toPx()),
                        cornerRadius = CornerRadius(rr.x - 7.dp.toPx()),
                        style = Stroke(
                            width = 1.6.dp.toPx(),
                            cap = StrokeCap.Round,
                            pathEffect = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 4.dp.toPx())),
                        ),
                    )
                }
            }
            .then(if (enabled) Modifier else Modifier.alpha(0.45f))
            .semantics {
                // The role is set here for accessibility services, separately from the one passed
                // to clickable.
                this.role = role
                if (contentDescription != null) this.contentDescription = contentDescription
            }
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = enabled,
                role = role,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The row is only `height` tall and is centred in the taller box, then shifted by the same
        // push offset as the face.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .height(height)
                .fillMaxWidth()
                .graphicsLayer {
                    // The translation is applied in the graphics layer, so the pressing animation
                    // repaints without measuring the row again.
                    translationY = push * depth.toPx()
                }
                .clip(shape)
                .padding(horizontal = 20.dp),
        ) {
            // The emoji uses a fixed 22sp size and is followed by an 8dp gap.
            if (emoji != null) {
                Text(text = emoji, fontSize = 22.sp)
                Spacer(Modifier.width(8.dp))
            }
            // maxLines 1 keeps the label to a single line inside the fixed button height.
            Text(text = text, color = textColor, style = textStyle, maxLines = 1)
        }
    }
}
