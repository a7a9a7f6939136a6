/*
 * Restores a candidate save for a uid through Actions and returns the merge message id.
 */
package com.soltazo.loomwing.ui.screens

import com.soltazo.loomwing.R
import com.soltazo.loomwing.data.SaveData
import com.soltazo.loomwing.ui.Actions

internal class RestoreProgressTask(
    private val actions: Actions,
    private val uid: String,
    private val candidate: SaveData,
) {
    suspend fun run(): Int {
        actions.restoreProgress(uid, candidate)
        // Whatever restoreProgress returns, the merge message follows once it completes.
        return R.string.cloud_merge
    }
}
