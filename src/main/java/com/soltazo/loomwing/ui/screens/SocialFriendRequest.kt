/*
 * Starts a friend request for the typed tag by handing all of the caller's screen state,
 * unchanged, to requestFriend.
 */
package com.soltazo.loomwing.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import co.soltazo.id.FriendSummary
import co.soltazo.id.SoltazoIdKit
import com.soltazo.loomwing.data.SharedLevel

/** 用输入的好友标签发起好友请求。 */
internal suspend fun sendFriendRequest(
    kit: SoltazoIdKit, uid: String?, ctx: Context,
    message: MutableState<String?>, needsFriend: MutableState<Boolean>,
    friends: MutableState<List<FriendSummary>?>, selectedLevel: MutableState<SharedLevel?>,
    page: MutableState<SocialPage>, friendTag: MutableState<String>,
) {
    // friendTag goes in twice: as the state holder, and last as the text it holds right now.
    requestFriend(kit, uid, ctx, message, needsFriend, friends, selectedLevel, page,
        friendTag, friendTag.value)
}
