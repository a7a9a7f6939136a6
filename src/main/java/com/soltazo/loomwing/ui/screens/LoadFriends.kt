/*
 * Replaces the whole friend list state with a freshly fetched first page, discarding any pages
 * collected before.
 */
package com.soltazo.loomwing.ui.screens

import androidx.compose.runtime.MutableState
import co.soltazo.id.FriendSummary
import com.soltazo.loomwing.data.SocialLooms

/** Loads the first page of the friend list into [friends]. */
internal suspend fun loadFriends(friends: MutableState<List<FriendSummary>?>) {
    friends.value = SocialLooms.friends()
}
