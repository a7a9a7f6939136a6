/*
 * Delegates to sendChallenge, passing every argument through unchanged and in the same order, and
 * adds null as the final argument; the weekly weave and its result may themselves be null.
 */
package com.soltazo.loomwing.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import co.soltazo.id.FriendSummary
import com.soltazo.loomwing.core.Pace
import com.soltazo.loomwing.core.Weave
import com.soltazo.loomwing.core.WeaveResult
import com.soltazo.loomwing.data.SaveData
import com.soltazo.loomwing.data.SharedDuel
import com.soltazo.loomwing.data.SharedLevel
import com.soltazo.loomwing.data.SocialRun

/**
 * The expression body returns whatever sendChallenge returns, and callers need a coroutine because
 * this function is suspend.
 */
internal suspend fun sendWeeklyChallenge(
    uid: String, weekly: Weave?, save: SaveData, weeklyResult: WeaveResult?,
    needsFriend: MutableState<Boolean>, pace: MutableState<Pace>,
    weeklyPending: MutableState<Boolean>, reload: MutableIntState,
    friends: MutableState<List<FriendSummary>?>,
    selectedDuel: MutableState<SharedDuel?>,
    selectedLevel: MutableState<SharedLevel?>, returnCode: MutableState<String>,
    returnKind: MutableState<String>, records: MutableState<List<SocialRun>>,
    duels: MutableState<List<SharedDuel>?>, page: MutableState<SocialPage>,
    confirmRetire: MutableState<Boolean>, ctx: Context,
) = sendChallenge(uid, weekly, save, weeklyResult, needsFriend, pace, weeklyPending,
    reload, friends, selectedDuel, selectedLevel, returnCode, returnKind, records,
    duels, page, confirmRetire, ctx, null)
