/*
 * Withdraws by the recipient, request.to, where accept and decline use the sender.
 */
package co.soltazo.id.compose

import co.soltazo.id.FriendRequest

/** Withdraw an outgoing request. */
internal suspend fun DrawerUi.cancelFriendRequest(request: FriendRequest) {
    id.cancelFriendRequest(request.to)
    work.refresh++
}
