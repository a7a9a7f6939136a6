/*
 * Retires the open level or duel through the outbox, clears every detail state and then bumps the
 * reload counter so lists refresh.
 */
package com.soltazo.loomwing.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import co.soltazo.id.FriendSummary

import com.soltazo.loomwing.AppGraph
import com.soltazo.loomwing.data.SharedDuel
import com.soltazo.loomwing.data.SharedLevel
import com.soltazo.loomwing.data.SocialRun

/** Retira el nivel/duelo abierto, limpia el detalle y fuerza una recarga. */
internal suspend fun retireAndReload(
    graph: AppGraph,
    uid: String?,
    returnKind: MutableState<String>,
    returnCode: MutableState<String>,
    message: MutableState<String?>,
    page: MutableState<SocialPage>,
    needsFriend: MutableState<Boolean>,
    selectedLevel: MutableState<SharedLevel?>,
    selectedDuel: MutableState<SharedDuel?>,
    records: MutableState<List<SocialRun>>,
    friends: MutableState<List<FriendSummary>?>,
    draftId: MutableState<String?>,
    friendTag: MutableState<String>,
    confirmRetire: MutableState<Boolean>,
    confirmErase: MutableState<Boolean>,
    reload: MutableIntState,
) {
    // Throws IllegalStateException when uid is null, before anything is retired or cleared. Kind
    // and code are read here, before clearDetail receives those same states.
    graph.socialOutbox.retire(returnKind.value, returnCode.value, checkNotNull(uid))
    // Runs only after retire returns, so a failed retire leaves the detail open.
    clearDetail(
        message, page, needsFriend, selectedLevel, selectedDuel, records,
        friends, draftId, friendTag, confirmRetire, confirmErase,
        returnCode, returnKind,
    )
    // Incremented last, after the detail states are cleared, so a reload sees none of the retired
    // item.
    reload.value = reload.value + 1
}
