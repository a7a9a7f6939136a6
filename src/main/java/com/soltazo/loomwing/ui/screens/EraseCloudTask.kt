/*
 * Erases a uid's cloud data and returns the deleted message id.
 */
package com.soltazo.loomwing.ui.screens

import com.soltazo.loomwing.R
import com.soltazo.loomwing.data.LoomCloud

internal class EraseCloudTask(
    private val uid: String,
) {
    suspend fun run(): Int {
        LoomCloud.erase(uid)
        // The erase result is ignored, and only a throw prevents the message.
        return R.string.cloud_deleted
    }
}
