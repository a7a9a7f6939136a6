/*
 * Fetches the friend page after the last held uid, appends it without repeat uids, and records the
 * cursor once a page comes back empty.
 */
package com.soltazo.loomwing.ui.screens

import co.soltazo.id.FriendSummary
import com.soltazo.loomwing.data.SocialLooms

internal suspend fun collectFriendPages(
    chosenFriends: List<FriendSummary>,
    exhaustedAt: androidx.compose.runtime.MutableState<String?>,
    friends: androidx.compose.runtime.MutableState<List<FriendSummary>?>,
) {
    // chosenFriends must be non-empty, since last() throws NoSuchElementException otherwise.
    val cursor = chosenFriends.last().uid
    val page = SocialLooms.friends(cursor)
    if (page.isEmpty()) exhaustedAt.value = cursor
    friends.value = (chosenFriends + page).distinctBy { it.uid }
}
