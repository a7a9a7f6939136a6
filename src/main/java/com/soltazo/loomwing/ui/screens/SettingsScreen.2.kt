/*
 * Holds private building blocks for the settings screen. MutableState wrappers name the dialog and
 * tab state, setSettings rewrites only the settings part of the save through Actions.update, and
 * two helpers change the language or reset the save. SettingsDialog puts any content in a
 * scrolling dialog panel with an optional title and a cancel button. SettingsPatch frames one
 * settings section in a panel.
 */
package com.soltazo.loomwing.ui.screens

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.soltazo.design.SoltazoLocale
import com.soltazo.loomwing.R
import com.soltazo.loomwing.data.SaveData
import com.soltazo.loomwing.data.Settings
import com.soltazo.loomwing.i18n.AppLocale
import com.soltazo.loomwing.ui.Actions
import com.soltazo.loomwing.ui.CandyButton
import com.soltazo.loomwing.ui.FabricPanel
import com.soltazo.loomwing.ui.Glyph
import com.soltazo.loomwing.ui.reveal
import com.soltazo.loomwing.ui.theme.Loom

/**
 * These let callers read and write a state by name (languageOpen) instead of value, while the
 * setter stays private to this file.
 */
private var MutableState<Boolean>.languageOpen: Boolean
    get() = value
    private set(value) { this.value = value }
private var MutableState<Int?>.links: Int?
    get() = value
    private set(value) { this.value = value }
private var MutableState<Boolean>.confirmReset: Boolean
    get() = value
    private set(value) { this.value = value }

/**
 * Applies t to the current settings inside update and copies the result back, so every other field
 * of the save is kept unchanged.
 */
private fun Actions.setSettings(t: (Settings) -> Settings) {
    update { it.copy(settings = t(it.settings)) }
}

private var MutableState<Int>.tab: Int
    get() = value
    set(value) { this.value = value }

/** Swap the app language live, then recreate so the whole UI re-reads it. */
private fun applyLanguage(ctx: Context, l: SoltazoLocale, activity: Activity) {
    // The override is stored before recreate so that the rebuilt activity can read the new
    // language.
    AppLocale.setOverride(ctx, l.code)
    activity.recreate()
}

// Starts a fresh save that keeps only the current settings.
private fun resetSettings(actions: Actions, confirmReset: MutableState<Boolean>) {
    // Closes the confirmation dialog before the save is replaced.
    confirmReset.value = false
    // Every SaveData field other than settings and resetSettings takes its constructor default,
    // which clears the rest of the save.
    actions.update { save ->
        SaveData(
            settings = save.settings,
            resetSettings = true,
        )
    }
}

@Composable
private fun SettingsDialog(
    onDismiss: () -> Unit,
    title: String? = null,
    content: @Composable () -> Unit,
) {
    // onDismiss runs both when the dialog is dismissed from outside and when the cancel button
    // below is pressed.
    Dialog(onDismissRequest = onDismiss) {
        FabricPanel(Modifier.fillMaxWidth().reveal(0)) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(20.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                if (title != null) Text(title, color = Loom.Ink, style = MaterialTheme.typography.titleLarge)
                content()
                CandyButton(stringResource(R.string.cancel), onDismiss, Modifier.fillMaxWidth(), containerColor = Loom.Cream, contentColor = Loom.Ink, glyph = Glyph.CLOSE, compact = true)
            }
        }
    }
}

@Composable
private fun SettingsPatch(index: Int, content: @Composable () -> Unit) {
    // Each patch passes its own index to reveal, while SettingsDialog always passes 0.
    FabricPanel(Modifier.fillMaxWidth().reveal(index)) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 15.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            content()
        }
    }
}
