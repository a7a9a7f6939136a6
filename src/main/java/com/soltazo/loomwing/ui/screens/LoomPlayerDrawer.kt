/*
 * Supplies Loomwing's look for the library's player drawer as a stateless object: three theme
 * colors plus four composables that the drawer calls to draw the player card, its action buttons,
 * the corner back or close button and a text field. Portrait switches panel color and name between
 * guest and signed-in players. Button turns each Mark into a glyph and a color pair. Corner and
 * Input only pass their arguments on to shared Loomwing widgets.
 */
package com.soltazo.loomwing.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import co.soltazo.id.Player
import co.soltazo.id.compose.DrawerSkin
import co.soltazo.id.compose.Mark
import com.soltazo.loomwing.R
import com.soltazo.loomwing.data.SaveData
import com.soltazo.loomwing.game.drawKite
import com.soltazo.loomwing.ui.Actions
import com.soltazo.loomwing.ui.CandyButton
import com.soltazo.loomwing.ui.FabricPanel
import com.soltazo.loomwing.ui.Glyph
import com.soltazo.loomwing.ui.RoundButton
import com.soltazo.loomwing.ui.StitchMeter
import com.soltazo.loomwing.ui.theme.Loom
import com.soltazo.loomwing.ui.theme.loomAppearance

/**
 * LoomPlayerDrawer — Loomwing's skin for the library's player drawer.
 *
 * Loom tints, candy buttons, and glyphs, painted from the game's own tokens.
 */
internal object LoomPlayerDrawer : DrawerSkin {
    override val paper: Color = Loom.paper
    override val ink: Color = Loom.ink
    /**
     * The accent is the same kiteDeep that fills the strong CONFIRM and LINK buttons below.
     */
    override val accent: Color = Loom.kiteDeep

    @Composable
    override fun Portrait(player: Player, level: String, xp: String, progress: Float) {
        // A guest gets the moth panel and any other player gets ribbon.
        FabricPanel(
            modifier = Modifier.fillMaxWidth(),
            color = if (player.isGuest) Loom.moth else Loom.ribbon,
        ) {
            Column(
                Modifier.fillMaxWidth().padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(9.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // A 58dp avatar: a full ink disc, then a cream disc of radius 0.45 × width
                    // (26.1dp) that leaves an ink ring of about 2.9dp, then a kite sized 0.34 ×
                    // width (about 19.7dp).
                    Canvas(Modifier.size(58.dp)) {
                        drawCircle(Loom.ink)
                        drawCircle(Loom.cream, radius = size.width * 0.45f)
                        drawKite(center, size.width * 0.34f, angleRad = 0.26f)
                    }
                    Column(Modifier.weight(1f)) {
                        // A guest shows the localized guest label, and anyone else shows
                        // displayName, falling back to tag when the name is empty or whitespace
                        // only; long names cut off with an ellipsis after two lines.
                        Text(
                            if (player.isGuest) stringResource(R.string.player_guest)
                            else player.displayName.ifBlank { player.tag },
                            style = MaterialTheme.typography.titleLarge,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Text(level, style = MaterialTheme.typography.titleMedium)
                    }
                }
                // Progress is handed over unchanged, so clamping it to a range is left to
                // StitchMeter.
                StitchMeter(progress, Loom.kite)
                Text(xp, style = MaterialTheme.typography.titleMedium, modifier = Modifier.align(Alignment.CenterHorizontally))
            }
        }
    }

    @Composable
    override fun Button(label: String, mark: Mark, enabled: Boolean, onClick: () -> Unit) {
        // The when has no else branch, so every Mark must be listed here, and a new Mark value
        // will not compile until it gets a glyph.
        val glyph = when (mark) {
            Mark.FRIENDS -> Glyph.KITE
            Mark.REWARDS -> Glyph.STAR
            Mark.CLOUD -> Glyph.LOOM
            Mark.ACCOUNT -> Glyph.SETTINGS
            Mark.GAMES -> Glyph.PLAY
            Mark.ADD -> Glyph.PLUS
            Mark.INVITE -> Glyph.LETTER
            Mark.COPY -> Glyph.COPY
            Mark.REMOVE -> Glyph.MINUS
            Mark.CONFIRM -> Glyph.NEEDLE
            Mark.CANCEL -> Glyph.CLOSE
            Mark.LINK -> Glyph.LOCK
        }
        // CONFIRM and LINK get a kiteDeep fill with cream text, REMOVE keeps the cream fill with
        // kiteDeep text, and every other mark is ink on cream.
        val strong = mark == Mark.CONFIRM || mark == Mark.LINK
        CandyButton(
            text = label,
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(),
            color = when {
                strong -> Loom.kiteDeep
                else -> Loom.cream
            },
            textColor = when {
                strong -> Loom.cream
                // This is checked only after strong, and it is the one non-strong mark whose text
                // is not ink.
                mark == Mark.REMOVE -> Loom.kiteDeep
                else -> Loom.ink
            },
            enabled = enabled,
            icon = glyph,
        )
    }

    @Composable
    override fun Corner(close: Boolean, label: String, onClick: () -> Unit) {
        // The close flag picks the close glyph, otherwise the back glyph, and the label is passed
        // through unchanged.
        RoundButton(
            icon = if (close) Glyph.CLOSE else Glyph.BACK,
            label = label,
            onClick = onClick,
        )
    }

    @Composable
    override fun Input(value: String, label: String, onChange: (String) -> Unit) {
        // The field shows the value it is given and reports edits through onChange, so the caller
        // keeps the text state.
        FieldPanel(value = value, hint = label, onChange = onChange)
    }
}

/*
 * Draws the cloud-backup page of the player drawer. Guests see only a hint string. Signed-in
 * players get a full-width padded panel whose backup controls run under the Soltazo design theme
 * built from the Loom appearance. The save, actions and busy callback pass straight through to
 * those controls.
 */
/** Player/Cloud drawer page — cloud backup of the save; guests get a hint text instead. */
@Composable
internal fun CloudPage(player: Player, save: SaveData, actions: Actions, busy: (Boolean) -> Unit) {
    // Returning early skips the panel, so guests never reach BackupControls or pass on their uid.
    if (player.isGuest) {
        Text(stringResource(R.string.cloud_guest), color = Loom.ink)
        return
    }
    FabricPanel(Modifier.fillMaxWidth()) {
        Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Only the controls sit inside this theme; FabricPanel and the Column are composed
            // outside it.
            com.soltazo.design.SoltazoTheme(loomAppearance()) {
                BackupControls(player.uid, save, actions, busy)
            }
        }
    }
}
