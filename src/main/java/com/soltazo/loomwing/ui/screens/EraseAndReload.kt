/*
 * Erases the user's online social data through the app graph's outbox, then resets the social
 * screen's detail state and triggers a reload.
 */
package com.soltazo.loomwing.ui.screens

import android.content.Context
import co.soltazo.id.FriendSummary
import com.soltazo.loomwing.AppGraph
import com.soltazo.loomwing.R
import com.soltazo.loomwing.data.SharedDuel
import com.soltazo.loomwing.data.SharedLevel
import com.soltazo.loomwing.data.SocialRun

internal suspend fun eraseAndReload(
    graph: AppGraph,
    uid: String?,
    ctx: Context,
    message: androidx.compose.runtime.MutableState<String?>,
    page: androidx.compose.runtime.MutableState<SocialPage>,
    needsFriend: androidx.compose.runtime.MutableState<Boolean>,
    selectedLevel: androidx.compose.runtime.MutableState<SharedLevel?>,
    selectedDuel: androidx.compose.runtime.MutableState<SharedDuel?>,
    records: androidx.compose.runtime.MutableState<List<SocialRun>>,
    friends: androidx.compose.runtime.MutableState<List<FriendSummary>?>,
    draftId: androidx.compose.runtime.MutableState<String?>,
    friendTag: androidx.compose.runtime.MutableState<String>,
    confirmRetire: androidx.compose.runtime.MutableState<Boolean>,
    confirmErase: androidx.compose.runtime.MutableState<Boolean>,
    returnCode: androidx.compose.runtime.MutableState<String>,
    returnKind: androidx.compose.runtime.MutableState<String>,
    reload: androidx.compose.runtime.MutableIntState,
) {
    // checkNotNull throws IllegalStateException for a null uid, so nothing is erased or cleared
    // then; an exception from eraseOnline likewise stops every step below.
    graph.socialOutbox.eraseOnline(checkNotNull(uid))
    clearDetail(
        message, page, needsFriend, selectedLevel, selectedDuel, records,
        friends, draftId, friendTag, confirmRetire, confirmErase,
        returnCode, returnKind,
    )
    // Incrementing the counter gives any reader of reload a new value to react to; the success
    // message is written after clearDetail, so it is the last value message holds.
    reload.intValue += 1
    message.value = ctx.getString(R.string.social_erased)
}
