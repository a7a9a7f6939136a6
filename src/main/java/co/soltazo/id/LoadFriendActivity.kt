/*
 * Loads one friend's game document and converts it into a FriendActivity, mapping missing
 * documents and Firestore errors to null.
 */
package co.soltazo.id

import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestoreException
import kotlinx.coroutines.tasks.await

/** Reads a friend's player document for game [gid]. Returns null when the document is missing
 *  or the read fails; "lastPlayed" and "updatedAt" are left out of the returned fields. */
internal suspend fun SoltazoId.loadFriendActivity(f: FriendSummary, gid: String): FriendActivity? = try {
    val snap = db.document("players/${f.uid}/games/$gid").get().await()
    if (!snap.exists()) null else {
        val data = snap.data ?: emptyMap()
        // A missing or non-Timestamp lastPlayed value becomes null instead of throwing.
        val lp = data["lastPlayed"] as? Timestamp
        FriendActivity(f, gid, lp?.toDate(), data - setOf("lastPlayed", "updatedAt"))
    }
} catch (e: FirebaseFirestoreException) {
    // Only Firestore exceptions are caught; permission denials return null without logging.
    if (e.code != FirebaseFirestoreException.Code.PERMISSION_DENIED) log("friend activity read failed", e)
    null
}
