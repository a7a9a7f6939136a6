/*
 * Draws the cloud-backup page of the player drawer. Guests see only a hint string. Signed-in
 * players get a full-width padded panel whose backup controls run under the Soltazo design theme
 * built from the Loom appearance. The save, actions and busy callback pass straight through to
 * those controls.
 */
package com.soltazo.loomwing.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import co.soltazo.id.Player

import com.soltazo.loomwing.R
import com.soltazo.loomwing.data.SaveData
import com.soltazo.loomwing.ui.Actions
import com.soltazo.loomwing.ui.FabricPanel
import com.soltazo.loomwing.ui.theme.Loom
import com.soltazo.loomwing.ui.theme.loomAppearance

/** Player/Cloud drawer page — cloud backup of the save; guests get a hint text instead. */
@Composable
fun CloudPage(player: Player, save: SaveData, actions: Actions, busy: (Boolean) -> Unit) {
    // Returning early skips the panel, so guests never reach BackupControls or pass on their uid.
    if (player.isGuest()) {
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
