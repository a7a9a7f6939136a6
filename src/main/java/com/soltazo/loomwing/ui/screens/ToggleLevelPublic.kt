/*
 * Flips a level's public flag on the server, returns to the main page, then reopens the level's
 * detail with the flipped flag and bumps the reload counter.
 */
package com.soltazo.loomwing.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.soltazo.loomwing.data.SharedDuel
import com.soltazo.loomwing.data.SharedLevel
import com.soltazo.loomwing.data.SocialLooms
import com.soltazo.loomwing.data.SocialRun

/** Publicar/quitar un nivel. */
internal suspend fun toggleLevelPublic(
    level: SharedLevel,
    message: MutableState<String?>,
    page: MutableState<SocialPage>,
    selectedLevel: MutableState<SharedLevel?>,
    records: MutableState<List<SocialRun>>,
    selectedDuel: MutableState<SharedDuel?>,
    returnCode: MutableState<String>,
    returnKind: MutableState<String>,
    moreRecords: MutableState<Boolean>,
    confirmRetire: MutableState<Boolean>,
    uid: String,
    ctx: Context,
    names: MutableState<Map<String, String>>,
    reload: MutableIntState,
) {
    // Runs first and suspends; if it throws, the page, the detail and the counter are left as they
    // were.
    SocialLooms.setPublic(level.code, !level.public)
    go(message, page, SocialPage.MAIN)
    // Built locally rather than fetched again: public = true yields a copy with public = false,
    // the same value just sent.
    val updated = level.copy(public = !level.public)
    openLevel(
        selectedLevel, records, selectedDuel, returnCode, returnKind,
        moreRecords, confirmRetire, uid, ctx, names, page, updated,
    )
    // A change such as 3 to 4 lets anything keyed on the counter reload.
    reload.value = reload.value + 1
}
