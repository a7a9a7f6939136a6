/*
 * Decides what choosing a friend does on the social screen, picking one of three actions by which
 * selection is pending. A pending draft is published to that friend; otherwise a selected shared
 * level is sent as an invite; otherwise the friend is challenged. Every outcome is reported
 * through the Compose state holders passed in, so the calling screen recomposes from them.
 */
package com.soltazo.loomwing.ui.screens

import android.content.Context
import co.soltazo.id.FriendSummary
import com.soltazo.loomwing.R
import com.soltazo.loomwing.core.Pace
import com.soltazo.loomwing.core.Weave
import com.soltazo.loomwing.core.WeaveResult
import com.soltazo.loomwing.data.MadeLoom
import com.soltazo.loomwing.data.SaveData
import com.soltazo.loomwing.data.SharedDuel
import com.soltazo.loomwing.data.SharedLevel
import com.soltazo.loomwing.data.SocialLooms
import com.soltazo.loomwing.data.SocialRun

internal suspend fun actOnFriend(
    draft: MadeLoom?,
    friend: FriendSummary,
    level: SharedLevel?,
    ctx: Context,
    publishing: MadeLoom,
    uid: String,
    draftId: androidx.compose.runtime.MutableState<String?>,
    friends: androidx.compose.runtime.MutableState<List<FriendSummary>?>,
    selectedLevel: androidx.compose.runtime.MutableState<SharedLevel?>,
    page: androidx.compose.runtime.MutableState<SocialPage>,
    returnCode: androidx.compose.runtime.MutableState<String>,
    returnKind: androidx.compose.runtime.MutableState<String>,
    names: androidx.compose.runtime.MutableState<Map<String, String>>,
    levels: androidx.compose.runtime.MutableState<List<SharedLevel>?>,
    message: androidx.compose.runtime.MutableState<String?>,
    weekly: Weave?,
    save: SaveData,
    weeklyResult: WeaveResult?,
    needsFriend: androidx.compose.runtime.MutableState<Boolean>,
    pace: androidx.compose.runtime.MutableState<Pace>,
    weeklyPending: androidx.compose.runtime.MutableState<Boolean>,
    reload: androidx.compose.runtime.MutableIntState,
    selectedDuel: androidx.compose.runtime.MutableState<SharedDuel?>,
    records: androidx.compose.runtime.MutableState<List<SocialRun>>,
    duels: androidx.compose.runtime.MutableState<List<SharedDuel>?>,
    confirmRetire: androidx.compose.runtime.MutableState<Boolean>,
) {
    // The draft check comes first, so when a draft and a level are both set, only the draft is
    // published and no level invite is sent.
    when {
        draft != null -> publishDraft(
            publishing, uid, ctx, draftId, friends, selectedLevel,
            page, returnCode, returnKind, names, levels, message,
            false, friend.uid,
        )
        level != null -> {
            SocialLooms.invite(friend.uid, "level", level.code)
            // Clearing friends and returning page to MAIN leaves the friend choice before the
            // confirmation text is set.
            friends.value = null
            page.value = SocialPage.MAIN
            message.value = ctx.getString(R.string.social_invite_sent)
        }
        else -> {
            // Caches the friend's label under their uid before challenging; a blank display name
            // falls back to the friend's tag.
            names.value = names.value + (friend.uid to friend.displayName.ifBlank { friend.tag })
            sendChallenge(
                uid, weekly, save, weeklyResult, needsFriend, pace, weeklyPending,
                reload, friends, selectedDuel, selectedLevel, returnCode,
                returnKind, records, duels, page, confirmRetire, ctx, friend.uid,
            )
        }
    }
}
