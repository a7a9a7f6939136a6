/*
 * Renders one incoming invitation as a card row: a text column that fills the spare width, then
 * two round buttons. The caller holds all state, and taps go back only through the two callbacks.
 */
package com.soltazo.loomwing.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.soltazo.loomwing.R
import com.soltazo.loomwing.ui.FabricPanel
import com.soltazo.loomwing.ui.Glyph
import com.soltazo.loomwing.ui.RoundButton
import com.soltazo.loomwing.ui.theme.Loom

// Invite row: shows the sender's name and a duel or community label beside
// open and dismiss buttons inside a paper panel.
@Composable
fun InviteRow(name: String, duel: Boolean, enabled: Boolean, onOpen: () -> Unit, onDismiss: () -> Unit) {
    FabricPanel(Modifier.fillMaxWidth(), color = Loom.paper) {
        Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f gives the text column whatever width the buttons leave, so a long name
            // wraps to two lines and then ellipsizes instead of pushing the buttons off the row.
            Column(Modifier.weight(1f).padding(start = 4.dp)) {
                Text(name, style = MaterialTheme.typography.titleLarge, color = Loom.ink, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // The label depends only on duel: true shows the duel string, false the community
                // title.
                Text(stringResource(if (duel) R.string.duel else R.string.social_community_title),
                    style = MaterialTheme.typography.bodyMedium, color = Loom.inkSoft)
            }
            // Both buttons take the same enabled flag, so turning it off blocks opening and
            // dismissing together.
            RoundButton(Glyph.LETTER, stringResource(R.string.social_open), onOpen, color = Loom.ribbon, enabled = enabled)
            RoundButton(Glyph.CLOSE, stringResource(R.string.social_dismiss), onDismiss, enabled = enabled)
        }
    }
}
