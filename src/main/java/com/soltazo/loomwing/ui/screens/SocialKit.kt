/*
 * Draws the social action controls and picks their layout from the user's font scale. ActionRail
 * lays out a list of SocialAction either as equal-width tappable cells inside a cream panel, or as
 * a vertical list of secondary actions when the text is large. ShareSection shows the share URL in
 * a panel, an optional Share button, and Email and Copy buttons, and reports each tap to its
 * caller as a SocialKind through onSocial. The enabled flag is passed to every control so taps can
 * be switched off.
 */
package com.soltazo.loomwing.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.soltazo.loomwing.ui.FabricPanel
import com.soltazo.loomwing.ui.GlyphIcon
import com.soltazo.loomwing.ui.rememberTap
import com.soltazo.loomwing.ui.theme.Loom

@Composable
fun ActionRail(actions: Array<SocialAction>, enabled: Boolean = true) {
    // Worked cases for the rule below: three actions at scale 1.2 stack, but two actions at 1.2
    // stay in a row. Two actions at 1.5 stack. A single action never stacks.
    val scale = LocalDensity.current.fontScale
    // Large font scales stack the actions vertically instead of one row.
    val stacked = (actions.size >= 3 && scale > 1.15f) || (actions.size > 1 && scale > 1.4f)
    if (stacked) {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            actions.forEach { a -> SecondaryAction(a.label, enabled, a.glyph, a.run) }
        }
        // The early return makes sure the stacked layout never also draws the panel row.
        return
    }
    FabricPanel(padding = 19.dp, background = Loom.cream, modifier = Modifier.fillMaxWidth()) {
        // IntrinsicSize.Min sets the row's height from its tallest cell, so the fillMaxHeight
        // columns all match it even when one label wraps.
        Row(
            Modifier.fillMaxWidth().height(IntrinsicSize.Min).padding(horizontal = 5.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            actions.forEachIndexed { i, a ->
                if (i > 0) Box(Modifier.width(1.dp).height(30.dp).background(Loom.wood.copy(alpha = 0.45f)))
                // Each cell gets its own interaction source, so only the pressed cell reacts.
                val src = remember { MutableInteractionSource() }
                val pressed by src.collectIsPressedAsState()
                // weight(1f) splits the width evenly between the actions, and heightIn keeps each
                // cell at least 56dp tall for touch.
                Column(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .heightIn(min = 56.dp)
                        .clickable(interactionSource = src, indication = null, enabled = enabled, role = Role.Button, onClick = a.run.rememberTap())
                        .graphicsLayer { if (enabled) { val p = if (pressed) 0.76f else 1f; alpha = p; translationY = if (pressed) 1.dp.toPx() else 0f } }
                        .padding(horizontal = 4.dp, vertical = 9.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    GlyphIcon(a.glyph, Loom.ink, Modifier.size(22.dp))
                    Text(a.label, color = Loom.ink, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
                }
            }
        }
    }
}

/** Unavailable actions are omitted. */
@Composable
fun ShareSection(shareUrl: String, canShare: Boolean, canEmail: Boolean, webShare: Boolean, onSocial: (SocialKind) -> Unit, enabled: Boolean = true) {
    val scale = LocalDensity.current.fontScale
    Section("Share your edition") {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The URL row's copy callback checks enabled itself, because ShareUrlRow is not given
            // the flag.
            FabricPanel(Modifier.fillMaxWidth(), padding = 12.dp) { ShareUrlRow(shareUrl, onCopy = { if (enabled) onSocial(SocialKind.Copy) }) }
            if (canShare) PrimaryAction("Share", GlyphId.SHARE, enabled) { onSocial(SocialKind.Copy) }
            // The stacked or row choice comes from the font scale alone, not from how many buttons
            // are shown.
            val stacked = actionsNeedVerticalSecondaries(scale)
            if (stacked) Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                if (canEmail) SecondaryAction("Email", enabled, GlyphId.MAIL) { onSocial(SocialKind.Email) }
                SecondaryAction("Copy", enabled, GlyphId.COPY) { onSocial(SocialKind.Copy) }
            } else Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                if (canEmail) SecondaryAction("Email", enabled, GlyphId.MAIL, Modifier.weight(1f)) { onSocial(SocialKind.Email) }
                // Copy shares the row evenly with Email when email is offered, and takes the full
                // width otherwise.
                SecondaryAction("Copy", enabled, GlyphId.COPY, if (canEmail) Modifier.weight(1f) else Modifier.fillMaxWidth()) { onSocial(SocialKind.Copy) }
            }
        }
    }
}
