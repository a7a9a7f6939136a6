/*
 * Deletes a page via the session once every document's named field equals the session uid;
 * otherwise check throws first.
 */
package com.soltazo.loomwing.data

import com.google.firebase.firestore.DocumentSnapshot

internal suspend fun deleteFieldOwnedPage(
    s: SocialLooms.Session,
    docs: List<DocumentSnapshot>,
    field: String,
): Unit {
    check(docs.all { it.getString(field) == s.uid })
    s.deletePage(docs)
}
