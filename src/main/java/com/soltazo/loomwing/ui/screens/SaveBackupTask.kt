/*
 * Backs up one uid's save to LoomCloud and returns a success message id.
 */
package com.soltazo.loomwing.ui.screens

import com.soltazo.loomwing.R
import com.soltazo.loomwing.data.LoomCloud
import com.soltazo.loomwing.data.SaveData

internal class SaveBackupTask(
    private val uid: String,
    private val save: SaveData,
) {
    suspend fun run(): Int {
        // A null result throws here, so the message is never returned for it.
        checkNotNull(LoomCloud.backup(uid, save))
        return R.string.cloud_done
    }
}
