/*
 * Draws a 54dp round button whose face and icon sink 4dp while pressed, and which fades to 55%
 * alpha when disabled. RoundButton reads the pressed state from its own interaction source and
 * passes it to both the drawn background and the icon offset. No indication is given to clickable,
 * so the sinking face is the only press feedback.
 */
package com.soltazo.loomwing.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.soltazo.loomwing.ui.theme.Loom

// ─── Round button (sinks on press) ───────────────────────────────────────────
@Composable
fun RoundButton(
    icon: Glyph,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    color: Color = Loom.cream,
    tint: Color = Loom.ink,
    enabled: Boolean = true,
) {
    // The same source goes to clickable and collectIsPressedAsState, so pressed tracks only this
    // button's gestures.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // clickable calls the callback returned by rememberTap, not onClick directly.
    val tapped = rememberTap(onClick)
    Box(
        modifier
            .size(54.dp)
            .graphicsLayer { alpha = if (enabled) 1f else 0.55f }
            .clickable(interaction, null, enabled, role = Role.Button, onClick = tapped)
            .semantics { this.contentDescription = label }
            .drawBehind { drawRoundPad(color, pressed) },
        contentAlignment = Alignment.Center,
    ) {
        // The 4dp bottom padding centres the icon on the raised face, and offset2 drops it with
        // the face.
        GlyphIcon(icon, tint, Modifier.padding(bottom = 4.dp).offset2(pressed).size(24.dp))
    }
}

/**
 * Moving it in the graphics layer shifts the icon without a new layout.
 */
private fun Modifier.offset2(pressed: Boolean): Modifier = graphicsLayer { translationY = if (pressed) 4.dp.toPx() else 0f }

// Ink shadow disc, ink face disc shifted down when pressed, then the gradient fill inset by 3dp.
private fun DrawScope.drawRoundPad(color: Color, pressed: Boolean) {
    // At density 1 on 54px, r is 27 and d is 4. The shadow (radius 25) is centred at 29, reaching
    // the bottom edge. The face is centred at 25 at rest and at 29 when pressed, where it hides
    // the shadow.
    val d = 4.dp.toPx()
    val r = size.width / 2f
    val py = if (pressed) d else 0f
    drawCircle(Loom.ink, r - d / 2f, Offset(r, r + d / 2f))
    drawCircle(Loom.ink, r - d / 2f, Offset(r, r - d / 2f + py))
    // startY follows py so the white end of the gradient stays at the top of the face.
    drawCircle(
        Brush.verticalGradient(listOf(Color.White, color), startY = py, endY = size.height),
        r - d / 2f - 3.dp.toPx(), Offset(r, r - d / 2f + py),
    )
}
