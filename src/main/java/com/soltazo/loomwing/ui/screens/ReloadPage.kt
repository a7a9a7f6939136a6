package com.soltazo.loomwing.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.soltazo.loomwing.data.SharedDuel
import com.soltazo.loomwing.data.SharedLevel
import com.soltazo.loomwing.data.SocialInvite
import com.soltazo.loomwing.data.SocialLooms

/** Загружает страницу заново с начала. */
internal suspend fun reloadPage(
    cursor: MutableState<SocialLooms.Cursor?>, tab: MutableState<String>,
    levels: MutableState<List<SharedLevel>?>, names: MutableState<Map<String, String>>,
    uid: String?, ctx: Context,
    duels: MutableState<List<SharedDuel>?>,
    invitations: MutableState<List<SocialInvite>?>,
) = loadPage(cursor, tab, levels, names, uid, ctx, duels, invitations, reset = true)
