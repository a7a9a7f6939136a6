/*
 * Maps Firestore club, alliance and chat documents into Kotlin models and reads the signed-in
 * user's clubs. A club lookup for a game follows three steps: the user's pointer document, then
 * the group document, then the user's membership document. If any step is missing, the result is
 * null. The mappers fill absent fields with defaults so callers get non-null values. Reads are
 * SoltazoId extensions that use its db, gameId and requireUser.
 */
package co.soltazo.id

import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.tasks.await
import java.util.Date

/*
 * Reads **clubs** — The user ⇄ Club relationship lives on
 * `players/{uid}/clubs/{gameId}` (the pointer); role on
 * `groups/{id}/members/{uid}`.
 */

// ── Model ────────────────────────────────────────────────────────────────────

/** An alliance between clubs. */
data class Alliance(
    val id: String,
    val clubs: List<String>,
    val gameIds: List<String>,
    val from: String,
    val to: String,
    val isActive: Boolean,
    val createdAt: Date?,
)

/** A chat message. `clubId` is optional. */
data class ChatMessage(
    val id: String,
    val uid: String,
    val text: String,
    val sentAt: Date?,
    val clubId: String? = null,
)

/**
 * Missing strings become empty, missing counts become zero and a missing maxMembers becomes 30;
 * allianceRequests is true only when the stored value is literally true.
 */
private fun toClub(doc: DocumentSnapshot) = Club(
    id = doc.id,
    gameId = doc.getString("gameId") ?: "",
    name = doc.getString("name") ?: "",
    description = doc.getString("description"),
    badge = doc.getString("badge"),
    joinPolicy = JoinPolicy.fromWire(doc.getString("joinPolicy")),
    allianceRequests = doc.getBoolean("allianceRequests") == true,
    leaderUid = doc.getString("leaderUid") ?: "",
    memberCount = doc.getLong("memberCount") ?: 0L,
    maxMembers  = doc.getLong("maxMembers") ?: 30L,
    pendingAlliances = doc.getLong("pendingAlliances") ?: 0L,
)

/**
 * A clubs or gameIds field that is absent or not a list becomes an empty list, and element types
 * are not checked; isActive is true only when status equals "active".
 */
@Suppress("UNCHECKED_CAST")
private fun toAlliance(doc: DocumentSnapshot) = Alliance(
    id = doc.id,
    clubs = doc.get("clubs") as? List<String> ?: emptyList(),
    gameIds = doc.get("gameIds") as? List<String> ?: emptyList(),
    from = doc.getString("from") ?: "",
    to = doc.getString("to") ?: "",
    isActive = doc.getString("status") == "active",
    createdAt = doc.getTimestamp("createdAt")?.toDate(),
)

/**
 * Only sentAt and clubId stay nullable; an absent uid or text becomes an empty string.
 */
private fun toMessage(doc: DocumentSnapshot) = ChatMessage(
    id = doc.id,
    uid = doc.getString("uid") ?: "",
    text = doc.getString("text") ?: "",
    sentAt = doc.getTimestamp("sentAt")?.toDate(),
    clubId = doc.getString("clubId"),
)

// ── Read ─────────────────────────────────────────────────────────────────────

/** A club by id. */
suspend fun SoltazoId.club(clubId: String): Club? {
    val doc = db.document("groups/$clubId").get().await()
    // A missing document yields null rather than a Club built from defaults.
    return if (doc.exists()) toClub(doc) else null
}

/** The user's club in [forGameId], or null (pointer → club → own membership). */
suspend fun SoltazoId.myClub(forGameId: String = this.gameId): MyClub? {
    val uid = requireUser().uid
    val pointer = db.document("players/$uid/clubs/$forGameId").get().await()
    // Having no pointer, or a pointer without groupId, means the user has no club for that game.
    val clubId = pointer.getString("groupId") ?: return null
    val clubDoc = club(clubId) ?: return null
    val memberDoc = db.document("groups/$clubId/members/$uid").get().await()
    // A pointer can outlive the membership, so a stale pointer without a member document also
    // yields null.
    if (!memberDoc.exists()) return null
    return MyClub(clubDoc, ClubRole.fromWire(memberDoc.getString("role")))
}

/** Clubs the user belongs to across games → game id → club id. */
suspend fun SoltazoId.myClubs(): Map<String, String> {
    val uid = requireUser().uid
    val snap = db.collection("players/$uid/clubs").get().await()
    // Pointer document ids serve as game ids, and pointers without groupId are dropped.
    return snap.documents.mapNotNull { d ->
        d.getString("groupId")?.let { d.id to it }
    }.toMap()
}

/** Discover clubs in the current game, optionally filtered by name prefix. */
suspend fun SoltazoId.findClubs(namePrefix: String = "", max: Long = 20L): List<Club> {
    var q = db.collection("groups").whereEqualTo("gameId", gameId)
    if (namePrefix.isNotEmpty()) {
        // The range runs from the prefix to the prefix plus a high trailing character, so it
        // matches names starting with the prefix; the comparison is case-sensitive.
        q = q.whereGreaterThanOrEqualTo("name", namePrefix)
            .whereLessThanOrEqualTo("name", namePrefix + "\uf8ff")
    }
    // At most max clubs come back, in Firestore's result order.
    return q.limit(max).get().await().documents.map { toClub(it) }
}
