/*
 * Checks the account, removes the friend by uid, then bumps work.refresh.
 */
package co.soltazo.id.compose

import co.soltazo.id.FriendSummary

/** Drop a friend; the list is re-read afterwards. */
internal suspend fun DrawerUi.removeFriend(friend: FriendSummary) {
    checkAccount()
    id.removeFriend(friend.uid)
    work.refresh++
}
