/*
 * Provides two small controls for a settings-style screen. Choice draws a Tag as a radio-role chip
 * that is filled with Loom.ribbon when selected and Loom.cream otherwise. Stepper lays out one
 * row: an optional lead slot, a label that takes the spare width, a minus button, the current
 * value, and a plus button. Both controls only report taps through caller lambdas, so the caller
 * owns the state and must pass back the new `on`, value or limit flags.
 */
package com.soltazo.loomwing.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.soltazo.loomwing.ui.Display
import com.soltazo.loomwing.ui.Glyph
import com.soltazo.loomwing.ui.RoundButton
import com.soltazo.loomwing.ui.Tag
import com.soltazo.loomwing.ui.rememberTap
import com.soltazo.loomwing.ui.theme.Loom

/**
 * The ripple is turned off, so the selected state shows only through the container colour, and the
 * tap goes through rememberTap rather than straight to onClick.
 */
@Composable
fun Choice(
    text: String,
    on: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val tap = rememberTap(onClick)
    // Remembered so the same interaction source survives recomposition.
    val interaction = remember { MutableInteractionSource() }
    Tag(
        text,
        modifier.clickable(
            interactionSource = interaction,
            indication = null,
            role = Role.RadioButton,
            onClick = tap
        ),
        container = if (on) Loom.ribbon else Loom.cream,
        content = Loom.ink
    )
}

/**
 * The minus and plus flags only decide whether a tap is forwarded and how opaque each button
 * looks, so keeping the value inside its limits is left to the caller.
 */
@Composable
private fun Stepper(
    label: String,
    value: String,
    onMinus: () -> Unit,
    onPlus: () -> Unit,
    minus: Boolean,
    plus: Boolean,
    lead: @Composable (() -> Unit)? = null,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        lead?.invoke()
        // The 10dp start gap applies only when a lead is present, which keeps labels without a
        // lead flush with the row edge.
        Text(
            label,
            Modifier
                .weight(1f)
                .padding(start = if (lead != null) 10.dp else 0.dp),
            color = Loom.ink,
            style = MaterialTheme.typography.titleMedium
        )
        // Disabled buttons stay tappable but are dimmed and ignore the tap.
        RoundButton(
            Glyph.MINUS,
            "$label \u2212",
            { if (minus) onMinus() },
            Modifier.graphicsLayer { alpha = if (minus) 1f else 0.4f })
        // The value gets a minimum width of 70dp, so a short value such as "1" keeps the plus
        // button from sliding left.
        Display(
            value,
            Modifier.widthIn(min = 70.dp),
            style = MaterialTheme.typography.headlineMedium
        )
        // The plus button mirrors the minus one, and its accessibility label becomes, for example,
        // "Rows +".
        RoundButton(
            Glyph.PLUS,
            "$label +",
            { if (plus) onPlus() },
            Modifier.graphicsLayer { alpha = if (plus) 1f else 0.4f })
    }
}
