/*
 * Turns a showFriends call into a no-argument callback that a button or other UI event can hold.
 */
package com.soltazo.loomwing.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import co.soltazo.id.FriendSummary
import kotlinx.coroutines.CoroutineScope

/**
 * Nothing runs when this is built; each invocation calls showFriends again with the captured
 * arguments.
 */
internal fun showFriendsAction(
    exhaustedAt: MutableState<String?>,
    friends: MutableState<List<FriendSummary>?>,
    uid: String,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    ctx: Context,
): () -> Unit = { showFriends(exhaustedAt, friends, uid, scope, busy, message, ctx) }
