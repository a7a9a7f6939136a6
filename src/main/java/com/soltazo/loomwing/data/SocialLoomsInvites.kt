/*
 * Fetches one page of invites sent to the signed-in user, then reads the duel behind each duel
 * invite in small concurrent batches and filters the page by the results.
 */
package com.soltazo.loomwing.data

import com.google.firebase.firestore.FirebaseFirestoreException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/** Lists one page of the user's invites, dropping duel invites whose duel is no longer
 * pending or can no longer be read. */
internal suspend fun SocialLooms.invites(after: SocialLooms.Cursor): SocialLooms.Page<SocialInvite> =
    coroutineScope {
        val session = session()
        val query = session.db.collection("loomwingInvites")
            .whereEqualTo("to", session.uid)
        // The page holds at most 12 invite documents, starting after the cursor.
        val parsed = page(session.list(pageQuery(query, after), PAGE_SIZE.toLong()), ::parseInvite)
        // Distinct duel codes are checked in chunks of four, and each chunk finishes before the
        // next starts, so six codes take two rounds (4, then 2).
        val stale = parsed.items
            .filter { it.kind == "duel" }
            .map { it.code }
            .distinct()
            .chunked(4)
            .flatMap { group ->
                group.map { code ->
                    async {
                        try {
                            // A null parse also fails the pending check, so that duel's code is
                            // marked stale.
                            if (parseDuel(session.get(session.duel(code)))?.status == "pending") null
                            else code
                        } catch (error: FirebaseFirestoreException) {
                            // Any other Firestore error is rethrown and fails the whole listing.
                            if (error.code == FirebaseFirestoreException.Code.PERMISSION_DENIED) code else throw error
                        }
                    }
                }.awaitAll().filterNotNull()
            }
            .toSet()
        parsed.copy(items = parsed.items.filterNot { it.kind == "duel" && it.code in stale })
    }
