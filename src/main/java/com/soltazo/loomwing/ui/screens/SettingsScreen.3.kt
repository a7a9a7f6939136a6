/*
 * Draws a settings row made of a label and a custom switch, with an animated float placing the
 * switch's thumb. A click anywhere on the row goes through the toggleable modifier to a lambda
 * built by rememberTap, which calls onChange with the negation of value. The caller owns the
 * state, so the switch moves only when the caller passes the new value back in. The Canvas turns
 * the animated progress into a thumb x-position and mirrors it for right-to-left layouts.
 */
package com.soltazo.loomwing.ui.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.soltazo.loomwing.ui.LocalReduceMotion
import com.soltazo.loomwing.ui.rememberTap
import com.soltazo.loomwing.ui.theme.Loom

// A labelled switch row; the whole row toggles, and the thumb slides between the off and on ends.
@Composable
private fun Toggle(label: String, value: Boolean, onChange: (Boolean) -> Unit) {
    // The Boolean supplied by toggleable is ignored; the new state is always computed here as
    // !value.
    val tap = rememberTap { onChange(!value) }
    // Thumb position: 0 = off, 1 = on; jumps instantly when reduced motion is on.
    val progress by animateFloatAsState(
        targetValue = if (value) 1f else 0f,
        animationSpec = if (LocalReduceMotion.current) snap() else tween(145),
        label = "spool"
    )
    // clip comes before toggleable so the press indication is cut to the rounded shape, and the
    // 48dp minimum height keeps a usable touch target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(RoundedCornerShape(12.dp))
            .toggleable(
                value = value,
                role = Role.Switch,
                onValueChange = { tap() })
            .padding(vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // weight(1f) gives the label all leftover width, which pins the switch to the end of the
        // row.
        Text(
            label,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleMedium,
            color = Loom.ink
        )
        Canvas(Modifier.width(56.dp).height(30.dp)) {
            // With the 30dp height the radius is 15dp, and the track reuses it as its corner
            // radius to get fully round ends.
            val knobR = size.height / 2f
            // In RTL the progress is inverted, so the on state sits at the left end.
            val slideFraction = if (layoutDirection == LayoutDirection.Rtl) 1f - progress else progress
            // The centre runs from knobR to width − knobR, so the thumb stays inside the track; at
            // 56dp wide, progress 0.5 gives 15 + 26 × 0.5 = 28dp.
            val cx = knobR + (size.width - 2 * knobR) * slideFraction
            val cy = knobR
            // The fill colour follows value at once, while the thumb is still sliding.
            drawRoundRect(
                color = if (value) Loom.good else Loom.paperDeep,
                cornerRadius = CornerRadius(knobR)
            )
            // The outline is drawn after the fill so it stays visible on top of it.
            drawRoundRect(
                color = Loom.ink,
                cornerRadius = CornerRadius(knobR),
                style = Stroke(width = 2.dp.toPx())
            )
            // The circles are drawn from largest to smallest, so each one covers the centre of the
            // one before it.
            drawCircle(color = Loom.ink, radius = knobR * 0.88f, center = Offset(cx, cy)) // thick outer ring
            drawCircle(
                color = if (value) Loom.ribbon else Loom.cream,
                radius = knobR * 0.72f,
                center = Offset(cx, cy)
            ) // coloured face showing the state
            drawCircle(
                color = Loom.ink,
                radius = knobR * 0.23f,
                center = Offset(cx, cy)
            ) // solid axle pin
        }
    }
}
