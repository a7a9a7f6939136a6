/*
 * Draws a push-button with a rounded colored face over a darker base, animating a press offset
 * from 0 to 1 while the pointer is down. The interaction source feeds both the clickable and the
 * press animation, and that single animated value drives the drawn shapes and the label offset.
 * When disabled, the button is drawn at half alpha and ignores taps.
 */
package com.soltazo.loomwing.ui

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.soltazo.loomwing.ui.theme.Loom

/** Tappable push-button, 44dp+ target. depth = 3D shadow. */
@Composable
fun CandyButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    color: Color = Loom.kite,
    textColor: Color = Loom.cream,
    sub: String? = null,
    enabled: Boolean = true,
    big: Boolean = false,
    icon: Glyph? = null,
    /** 长标签允许折行。 */
    wrapLabel: Boolean = false,
) {
    // Remembered so the same source survives recomposition; the clickable reports presses into it
    // and the next line reads them back.
    val src = remember { MutableInteractionSource() }
    val pressed by src.collectIsPressedAsState()
    // The medium-bouncy spring at stiffness 900 settles quickly but can briefly overshoot past 1
    // or below 0.
    val push by animateFloatAsState(
        if (pressed) 1f else 0f,
        spring(Spring.DampingRatioMediumBouncy, 900f),
        label = "push"
    )
    // The clickable receives the handler returned by rememberTap, not onClick directly.
    val tap = rememberTap(onClick)
    val depth = if (big) 7.dp else 5.dp
    // Corner radius is shared by both drawn rectangles so the base and face outlines match.
    val r = if (big) 26.dp else 20.dp
    // Indication is null, so the push animation is the only press feedback.
    Box(
        modifier
            .heightIn(min = if (big) 76.dp else 56.dp)
            .graphicsLayer { alpha = if (enabled) 1f else 0.5f }
            .clickable(interactionSource = src, indication = null,
                enabled = enabled, role = Role.Button, onClick = tap)
            .drawBehind {
                // 3D 底边
                drawRoundRect(
                    Loom.inkSoft.copy(alpha = 0.7f),
                    topLeft = Offset(0f, (depth.toPx() * (1f - push))),
                    size = androidx.compose.ui.geometry.Size(size.width, size.height + depth.toPx() * (1f - push)),
                    cornerRadius = CornerRadius(r.toPx()))
                // The face's top offset is depth*(1-push), while the base above is drawn
                // depth*(1-push) taller from the same top. At rest with depth 5dp, the base shows
                // a 5dp lip below the face; fully pressed, both start at 0 with equal size and the
                // lip vanishes.
                drawRoundRect(
                    Loom.Brush(color), topLeft = Offset(0f, depth.toPx() * (1f - push)),
                    size = androidx.compose.ui.geometry.Size(size.width, size.height),
                    cornerRadius = CornerRadius(r.toPx()))
            },
        contentAlignment = Alignment.Center
    ) {
        // Bottom padding reserves the depth strip, then translationY shifts the label down by
        // push*depth, e.g. up to 7dp when big.
        Row(
            Modifier
                .padding(bottom = depth)
                .graphicsLayer { translationY = push * depth.toPx() }
                .padding(horizontal = 20.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically
        ) {
            if (icon != null) {
                GlyphIcon(icon, textColor, Modifier.size(if (big) 28.dp else 22.dp)); Spacer(Modifier.width(10.dp))
            }
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                // Without wrapLabel the label stops at two lines; with it, lines are unlimited and
                // full width lets centered wrapping use the button's width.
                Text(
                    text,
                    color = textColor,
                    style = if (big) MaterialTheme.typography.headlineMedium else MaterialTheme.typography.labelLarge,
                    textAlign = TextAlign.Center,
                    maxLines = if (wrapLabel) Int.MAX_VALUE else 2,
                    modifier = if (wrapLabel) Modifier.fillMaxWidth() else Modifier,
                )
                // The optional subtitle uses the text color at 85% alpha and is kept to one line.
                if (sub != null) Text(sub, color = textColor.copy(alpha = 0.85f),
                    style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center, maxLines = 1)
            }
        }
    }
}
