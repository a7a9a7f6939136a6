/*
 * Deletes a page through the session only after an ownership check; a failed check throws
 * IllegalStateException before anything is deleted.
 */
package com.soltazo.loomwing.data

import com.google.firebase.firestore.DocumentSnapshot

// Every document must be keyed by the session user and carry the same uid field before deletion.
internal suspend fun deleteOwnedPage(s: SocialLooms.Session, docs: List<DocumentSnapshot>): Unit {
    // An empty list passes this check.
    check(docs.all { it.id == s.uid && it.getString("uid") == s.uid })
    s.deletePage(docs)
}
