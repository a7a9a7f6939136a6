/*
 * Builds the settings screen's language rows and its cloud backup section. BackupControls
 * remembers three pieces of state: a status message id, a downloaded save waiting for
 * confirmation, and a pending-removal flag. Save and restore hand their work to runCloud along
 * with the shared coroutine scope and the status. The dialog is shown while a removal is pending
 * or a preview is held, and it passes all that state on to BackupControlsContent.
 */
package com.soltazo.loomwing.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.soltazo.design.SoltazoSettingsRow
import com.soltazo.loomwing.R
import com.soltazo.loomwing.data.SaveData
import com.soltazo.loomwing.ui.Actions
import com.soltazo.loomwing.ui.Glyph
import com.soltazo.loomwing.ui.GlyphIcon
import com.soltazo.loomwing.ui.rememberTap
import com.soltazo.loomwing.ui.theme.Loom

/** A single language choice, announced as a radio button; the selected one shows a star. */
@Composable
private fun LangRow(label: String, selected: Boolean, onClick: () -> Unit) {
    // The 48dp minimum height keeps the touch target usable. The clip comes before selectable so
    // the press indication follows the rounded corners, and the padding comes after it so the
    // padded area is also clickable.
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
            .clip(RoundedCornerShape(10.dp))
            .selectable(selected = selected, role = Role.RadioButton, onClick = rememberTap(onClick))
            .padding(horizontal = 8.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Giving the label weight 1f pushes the star to the row's trailing edge.
        Text(label, modifier = Modifier.weight(1f), color = Loom.ink, style = MaterialTheme.typography.bodyLarge)
        if (selected) GlyphIcon(Glyph.STAR, color = Loom.kite, modifier = Modifier.size(20.dp))
    }
}

/**
 * Cloud backup controls: save, restore and remove. Restoring first downloads a preview,
 * and both the preview and a removal are confirmed in a dialog.
 */
@Composable
fun BackupControls(uid: String, save: SaveData, actions: Actions, onBusy: (Boolean) -> Unit) {
    val scope = rememberCoroutineScope()
    // Holds a string resource id, and 0 means there is no message, so 0 is never passed to
    // stringResource.
    val status = remember { mutableStateOf(0) }
    val preview = remember { mutableStateOf<SaveData?>(null) }
    val confirmRemove = remember { mutableStateOf(false) }

    SoltazoSettingsRow(
        title = stringResource(R.string.cloud_save),
        detail = stringResource(R.string.cloud_info),
        onClick = { runCloud(uid, onBusy, scope, status) { uploadSave(uid, save) } }
    )
    SoltazoSettingsRow(
        title = stringResource(R.string.cloud_restore),
        onClick = { runCloud(uid, onBusy, scope, status) { downloadSave(uid, preview) } }
    )
    SoltazoSettingsRow(
        title = stringResource(R.string.cloud_remove),
        onClick = { if (status.value != R.string.cloud_busy) confirmRemove.value = true }
    )

    if (status.value != 0) {
        Text(stringResource(status.value), color = Loom.ink, style = MaterialTheme.typography.bodyMedium)
    }

    // Reading the preview once keeps the dialog condition and its content in step within one
    // composition.
    val restoreSave = preview.value
    if (confirmRemove.value || restoreSave != null) {
        SettingsDialog(
            onDismiss = {
                confirmRemove.value = false
                preview.value = null
            },
            title = stringResource(if (confirmRemove.value) R.string.cloud_remove else R.string.cloud_restore)
        ) {
            BackupControlsContent(restoreSave, uid, onBusy, scope, actions, confirmRemove, preview, status)
        }
    }
}
