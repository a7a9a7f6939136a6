/*
 * Loads a uid's cloud save into the shared preview state and returns which message, if any, to
 * show.
 */
package com.soltazo.loomwing.ui.screens

import androidx.compose.runtime.MutableState

import com.soltazo.loomwing.R
import com.soltazo.loomwing.data.LoomCloud
import com.soltazo.loomwing.data.SaveData

internal class BackupPreviewLoad(
    private val uid: String,
    private val preview: MutableState<SaveData?>,
) {
    suspend fun run(): Int {
        // The state is written before the check, so a missing backup also clears any earlier
        // preview.
        preview.value = LoomCloud.load(uid)
        // 0 when a backup was found, so no message is shown
        return if (preview.value == null) R.string.cloud_empty else 0
    }
}
