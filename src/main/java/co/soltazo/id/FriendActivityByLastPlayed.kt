/*
 * Sorts friend activity by last-played time, newest first.
 */
package co.soltazo.id

import kotlin.comparisons.compareValues

/** Most-recently-played first; players with no recent activity sink. */
internal class FriendActivityByLastPlayed : Comparator<FriendActivity> {
    /**
     * Swapped arguments give descending order; null dates count as 0.
     */
    override fun compare(a: FriendActivity, b: FriendActivity): Int =
        compareValues(b.lastPlayed?.time ?: 0L, a.lastPlayed?.time ?: 0L)
}
