/*
 * Sends a duel invitation to the duel's recipient with kind "duel" and its code, goes back to the
 * main page, and shows a confirmation.
 */
package com.soltazo.loomwing.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.soltazo.loomwing.R
import com.soltazo.loomwing.data.SharedDuel
import com.soltazo.loomwing.data.SocialLooms

/** Invitar a jugar un duelo: envía la invitación, vuelve al menú y confirma. */
internal suspend fun inviteDuel(
    duel: SharedDuel,
    ctx: Context,
    message: MutableState<String?>,
    page: MutableState<SocialPage>,
) {
    SocialLooms.invite(duel.recipient, "duel", duel.code)
    go(message, page, SocialPage.MAIN)
    // Written after go, which also receives message, so the confirmation is the last value.
    message.value = ctx.getString(R.string.social_invite_sent)
}
