/*
 * Adapts sendChallenge to a signature that takes the opponent and duel first, so the two values a
 * caller picks come ahead of the shared state and context. All other arguments keep their relative
 * order, and sendChallenge's result is returned unchanged.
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
 * Opponent and duel move from the front of this parameter list to the end of the sendChallenge
 * call; the other values keep their relative order. Because the names match, the call stays
 * correct only while sendChallenge's positional order matches these arguments.
 */
internal suspend fun startChallenge(
    opponent: String,
    duel: SharedDuel,
    uid: String,
    weekly: Weave?,
    save: SaveData,
    weeklyResult: WeaveResult?,
    needsFriend: MutableState<Boolean>,
    pace: MutableState<Pace>,
    weeklyPending: MutableState<Boolean>,
    reload: MutableIntState,
    friends: MutableState<List<FriendSummary>?>,
    selectedDuel: MutableState<SharedDuel?>,
    selectedLevel: MutableState<SharedLevel?>,
    returnCode: MutableState<String>,
    returnKind: MutableState<String>,
    records: MutableState<List<SocialRun>>,
    duels: MutableState<List<SharedDuel>?>,
    page: MutableState<SocialPage>,
    confirmRetire: MutableState<Boolean>,
    ctx: Context,
) = sendChallenge(
    uid,
    weekly,
    save,
    weeklyResult,
    needsFriend,
    pace,
    weeklyPending,
    reload,
    friends,
    selectedDuel,
    selectedLevel,
    returnCode,
    returnKind,
    records,
    duels,
    page,
    confirmRetire,
    ctx,
    opponent,
    duel,
)
