/*
 * Passes the sender, request.from, to id, then bumps work.refresh.
 */
package co.soltazo.id.compose

import co.soltazo.id.FriendRequest

/** Accept an incoming request; the list is re-read afterwards. */
internal suspend fun DrawerUi.acceptFriendRequest(request: FriendRequest) {
    id.acceptFriend(request.from)
    // Skipped if acceptFriend throws.
    work.refresh++
}
