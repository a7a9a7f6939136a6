/*
 * Loads the records for a level, then switches the social screen to the records page.
 */
package com.soltazo.loomwing.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.soltazo.loomwing.data.SharedLevel
import com.soltazo.loomwing.data.SocialRun

internal suspend fun loadAndOpenRecords(
    level: SharedLevel,
    selectedLevel: MutableState<SharedLevel?>,
    records: MutableState<List<SocialRun>>,
    moreRecords: MutableState<Boolean>,
    names: MutableState<Map<String, String>>,
    uid: String,
    ctx: Context,
    message: MutableState<String?>,
    page: MutableState<SocialPage>,
) {
    // If this throws, the exception leaves the function and go is never reached, so the page does
    // not change.
    loadRecords(selectedLevel, records, moreRecords, names, uid, ctx, level)
    // Runs only after loadRecords returns, so the records page opens once loading has finished.
    go(message, page, SocialPage.RECORDS)
}
