package com.soltazo.loomwing.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import co.soltazo.id.FriendSummary

import kotlinx.coroutines.CoroutineScope

/** Acción "mostrar amigos" lista para usarse como callback. */
private fun showFriendsAction(
    exhaustedAt: MutableState<String?>,
    friends: MutableState<List<FriendSummary>?>,
    uid: String,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    ctx: Context,
): () -> Unit = {
    showFriends(exhaustedAt, friends, uid, scope, busy, message, ctx)
}
