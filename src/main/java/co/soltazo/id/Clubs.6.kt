/*
 * Reads and writes club and alliance chat messages in Firestore, and erases one player's loomwing
 * data. Each chat function maps a ChatTarget to a messages collection path, then posts a message,
 * fetches once or listens. Both readers take the newest `max` messages by sentAt and reverse them.
 * Erasure runs an inner drain helper over several queries, deleting or overwriting documents in
 * batches. It rechecks the signed-in uid before each read and commit, so that user must stay
 * signed in throughout.
 */
package co.soltazo.id

import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.Source
import kotlinx.coroutines.tasks.await

// MARK: - Chat
//
// Chat for a club or an alliance. Backed by groups/{clubId}/messages and
// alliances/{allianceId}/messages.

private fun path(target: ChatTarget): String = when (target) {
    is ChatTarget.ClubChat -> "groups/${target.clubId}/messages"
    is ChatTarget.AllianceChat -> "alliances/${target.allianceId}/messages"
}

/** Posts a chat message (max 500 chars, non-blank). */
suspend fun SoltazoId.sendMessage(target: ChatTarget, text: String) {
    // Trimming comes before the cut, so 3 spaces plus 600 letters keep the first 500 letters.
    val clean = text.trim().take(500)
    // Whitespace-only text returns without writing anything.
    if (clean.isEmpty()) return
    val data = mutableMapOf<String, Any>(
        "uid" to requireUser().uid,
        "text" to clean,
        "sentAt" to FieldValue.serverTimestamp(),
    )
    if (target is ChatTarget.AllianceChat) {
        // A null fromClubId makes requireNotNull throw before any write.
        data["clubId"] = requireNotNull(target.fromClubId) { "fromClubId is required to send" }
    }
    db.collection(path(target)).add(data).await()
}

/** Loads recent messages once, oldest first. */
suspend fun SoltazoId.messages(target: ChatTarget, max: Long = 50): List<ChatMessage> {
    val snap = db.collection(path(target))
        .orderBy("sentAt", Query.Direction.DESCENDING)
        .limit(max)
        .get().await()
    // The query yields newest first, so with max 50 and 80 stored messages, messages 31 to 80 come
    // back ascending.
    return snap.documents.map { it.toMessage() }.reversed()
}

/** Live chat stream — delivers recent messages (oldest first) on every change. */
fun SoltazoId.listenToMessages(
    target: ChatTarget,
    max: Long = 50,
    onChange: (List<ChatMessage>) -> Unit,
): ListenerRegistration =
    db.collection(path(target))
        .orderBy("sentAt", Query.Direction.DESCENDING)
        .limit(max)
        .addSnapshotListener { snap, error ->
            if (error != null) log("chat listener stopped", error)
            // onChange runs only when a snapshot exists; errors are just logged.
            if (snap != null) onChange(snap.documents.map { it.toMessage() }.reversed())
        }

// MARK: - Duel deletion
//
// Erases a player's loomwingLevels, loomwingDuels, loomwingRuns,
// loomwingResults and loomwingInvites documents plus
// players/{uid}/private/loomwing. Each step first verifies that the signed-in
// account is still `uid`, so this must run while the player is signed in.

private suspend fun SoltazoId.eraseLoomwing(uid: String) {
    // Deletes (or, with a reservation, overwrites) the query's documents in
    // pages of 50, read from the server.
    suspend fun drain(query: Query, reservation: Map<String, Boolean>? = null) {
        // check throws IllegalStateException if another account is signed in, halting before the
        // read.
        check(auth.currentUser?.uid == uid)
        var page = query.limit(50).get(Source.SERVER).await()
        while (!page.isEmpty) {
            val batch = db.batch()
            for (d in page.documents) {
                val reference = d.reference
                if (reservation == null) {
                    batch.delete(reference)
                } else {
                    // set (not update) replaces the whole document with the reservation.
                    batch.set(reference, reservation)
                }
            }
            check(auth.currentUser?.uid == uid)
            batch.commit().await()
            // A short page means nothing is left, so 120 matches give pages of 50, 50 and 20.
            if (page.size() < 50) break
            check(auth.currentUser?.uid == uid)
            // Re-running the same query without a cursor works because committed documents stop
            // matching: deleted ones vanish, and set drops the owner or recipient field.
            page = query.limit(50).get(Source.SERVER).await()
        }
    }

    // Levels and duels are overwritten with a retired marker instead of deleted.
    val levels = db.collection("loomwingLevels").whereEqualTo("owner", uid)
    drain(levels, mapOf("retired" to true, "public" to false))
    // Duels match the player on either side, so each field gets its own pass.
    for (field in listOf("owner", "recipient")) {
        drain(db.collection("loomwingDuels").whereEqualTo(field, uid), mapOf("retired" to true))
    }
    for (group in listOf("loomwingRuns", "loomwingResults")) {
        drain(db.collectionGroup(group).whereEqualTo("uid", uid))
    }
    for (field in listOf("from", "to")) {
        drain(db.collection("loomwingInvites").whereEqualTo(field, uid))
    }
    check(auth.currentUser?.uid == uid)
    // This document goes last, so a failed check earlier leaves it in place.
    db.document("players/$uid/private/loomwing").delete().await()
}
