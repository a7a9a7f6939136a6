/*
 * Turns a friend document's id and since date into a summary.
 */
package co.soltazo.id

import com.google.firebase.firestore.DocumentSnapshot

internal suspend fun SoltazoId.toFriendSummary(d: DocumentSnapshot): FriendSummary =
    publicProfile(d.id, d.getTimestamp("since")?.toDate())
