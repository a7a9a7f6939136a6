/*
 * Looks up an invitation's code in SocialLooms as a shared level or duel and opens it with the
 * screen's state holders; a failed lookup throws before anything is opened or dismissed.
 */
package com.soltazo.loomwing.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.soltazo.loomwing.R
import com.soltazo.loomwing.data.SharedDuel
import com.soltazo.loomwing.data.SharedLevel
import com.soltazo.loomwing.data.SocialInvite
import com.soltazo.loomwing.data.SocialLooms
import com.soltazo.loomwing.data.SocialRun

/** Открывает уровень или дуэль из приглашения; приглашение на уровень после открытия удаляется. */
internal suspend fun handleSocialInvite(
    invite: SocialInvite, ctx: Context, selectedLevel: MutableState<SharedLevel?>,
    records: MutableState<List<SocialRun>>, selectedDuel: MutableState<SharedDuel?>,
    returnCode: MutableState<String>, returnKind: MutableState<String>,
    moreRecords: MutableState<Boolean>, confirmRetire: MutableState<Boolean>,
    uid: String, names: MutableState<Map<String, String>>,
    page: MutableState<SocialPage>, reload: MutableIntState, needsFriend: MutableState<Boolean>,
) {
    // Only the exact kind "level" takes this branch; every other kind is looked up as a duel.
    if (invite.kind == "level") {
        // error throws IllegalStateException carrying the localized not-found text.
        val level = SocialLooms.level(invite.code)
            ?: error(ctx.getString(R.string.social_not_found))
        openLevel(selectedLevel, records, selectedDuel, returnCode, returnKind, moreRecords,
            confirmRetire, uid, ctx, names, page, level)
    } else {
        val duel = SocialLooms.duel(invite.code)
            ?: error(ctx.getString(R.string.social_not_found))
        openDuel(uid, selectedDuel, records, selectedLevel, needsFriend, returnCode, returnKind,
            moreRecords, confirmRetire, ctx, names, duel)
        // Returning skips the dismissal below, so opened duel invitations stay listed.
        return
    }
    // Reached only after openLevel returns normally; if it throws, the invite is kept.
    SocialLooms.dismissInvite(invite.id)
    reload.intValue++
}
