/*
 * Loads one page of the session user's friends, ordered by document ID and resuming after the
 * given ID, then builds each summary from the matching players document.
 */
package com.soltazo.loomwing.data

import co.soltazo.id.FriendSummary
import com.google.firebase.firestore.FieldPath
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun loadFriendsPage(after: String?): List<FriendSummary> = coroutineScope {
    val s = SocialLooms.session()
    val edges = s.list(
        s.db.collection("players/${s.uid}/friends").orderBy(FieldPath.documentId())
            .let { if (after == null) it else it.startAfter(SocialLooms.documentId(after)) },
        12,
    )
    val friends = mutableListOf<FriendSummary>()
    // Groups of four read concurrently; each group finishes before the next starts, keeping edge
    // order.
    for (group in edges.chunked(4)) {
        friends += group.map { edge ->
            async {
                val player = s.get(s.db.collection("players").document(edge.id))
                // Missing name or tag become empty, missing XP zero.
                FriendSummary(
                    edge.id,
                    player.getString("displayName") ?: "",
                    player.getString("avatar"),
                    player.getString("tag") ?: "",
                    player.getLong("soltazoXp") ?: 0,
                    edge.getDate("since"),
                )
            }
        }.awaitAll()
    }
    friends
}
