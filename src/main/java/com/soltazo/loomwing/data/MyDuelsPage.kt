/*
 * Builds one page of the session user's duels by running the owner and recipient queries
 * concurrently, merging them, and ordering by createdAt then id, newest first, before keeping
 * twelve for SocialLooms.page.
 */
package com.soltazo.loomwing.data

import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/** Merges the duels where the session user is owner or recipient into one page. */
suspend fun myDuels(after: SocialLooms.Cursor): SocialLooms.Page<SharedDuel> = coroutineScope {
    val s = SocialLooms.session()
    val collection = s.db.collection("loomwingDuels")
    // Both result lists can hold the same document, so ids are deduplicated before sorting.
    listOf("owner", "recipient").map { field ->
        async { s.duelDocs(collection, field, after) }
    }.awaitAll().flatten()
        .distinctBy(DocumentSnapshot::getId)
        .sortedWith(
            compareByDescending<DocumentSnapshot> { it.getTimestamp("createdAt") }
                .thenByDescending { it.id }
        )
        .take(SocialLooms.PAGE_SIZE)
        .let { SocialLooms.page(it, SocialLooms::parseDuel) }
}
