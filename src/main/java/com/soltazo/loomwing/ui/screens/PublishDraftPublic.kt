/*
 * Wraps publishDraft so callers needn't supply its final Boolean argument; every other value is
 * forwarded unchanged and in the same order.
 */
package com.soltazo.loomwing.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import co.soltazo.id.FriendSummary
import com.soltazo.loomwing.data.MadeLoom
import com.soltazo.loomwing.data.SharedLevel

/**
 * Passes true as publishDraft's last argument, and returns whatever publishDraft returns, because
 * the expression body lets its type be inferred; failures from publishDraft propagate unchanged.
 */
internal suspend fun publishDraftPublic(
    publishing: MadeLoom,
    uid: String,
    ctx: Context,
    draftId: MutableState<String?>,
    friends: MutableState<List<FriendSummary>?>,
    selectedLevel: MutableState<SharedLevel?>,
    page: MutableState<SocialPage>,
    returnCode: MutableState<String>,
    returnKind: MutableState<String>,
    names: MutableState<Map<String, String>>,
    levels: MutableState<List<SharedLevel>?>,
    message: MutableState<String?>,
) = publishDraft(publishing, uid, ctx, draftId, friends, selectedLevel, page, returnCode, returnKind, names, levels, message, true)
