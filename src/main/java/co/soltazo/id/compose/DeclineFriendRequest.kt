/*
 * Passes the sender to id.declineFriend, then bumps the refresh counter.
 */
package co.soltazo.id.compose

import co.soltazo.id.FriendRequest

/** Decline an incoming request. */
internal suspend fun DrawerUi.declineFriendRequest(request: FriendRequest) {
    id.declineFriend(request.from)
    work.refresh++
}
