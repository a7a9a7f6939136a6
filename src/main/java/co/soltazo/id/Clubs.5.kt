/*
 * Extension functions on SoltazoId change club leadership and manage alliances between clubs in
 * Firestore, grouping related writes into batches that commit together. An alliance request
 * creates a pending document shared by both clubs and raises the receiving club's pendingAlliances
 * counter. Accepting it, or removing it while it is still pending, lowers that counter again.
 */
package co.soltazo.id

import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestoreException
import kotlinx.coroutines.tasks.await

/**
 * The group's leaderUid and both member roles change in one batch, so either all three writes
 * commit or none do; the caller becomes coleader.
 */
suspend fun SoltazoId.transferLeadership(clubId: String, toUid: String) {
    val me = requireUser().uid
    val batch = db.batch()
    batch.update(db.document("groups/$clubId"), mapOf(
        "leaderUid" to toUid,
        "updatedAt" to FieldValue.serverTimestamp(),
    ))
    batch.update(db.document("groups/$clubId/members/$toUid"), "role", "leader")
    batch.update(db.document("groups/$clubId/members/$me"), "role", "coleader")
    batch.commit().await()
}

suspend fun SoltazoId.alliances(clubId: String): List<Alliance> {
    // Returns alliances of any status that list this club in their clubs array, capped at 50.
    val snap = db.collection("alliances")
        .whereArrayContains("clubs", clubId)
        .limit(50).get().await()
    return snap.documents.map { it.toAlliance() }
}

suspend fun SoltazoId.requestAlliance(fromClubId: String, toClubId: String): AllianceRequestStatus {
    val from = club(fromClubId) ?: return AllianceRequestStatus.NOT_ALLOWED
    val to = club(toClubId) ?: return AllianceRequestStatus.NOT_ALLOWED
    if (from.gameId == to.gameId) return AllianceRequestStatus.SAME_APP
    if (!to.allianceRequests) return AllianceRequestStatus.REQUESTS_OFF
    // A receiving club with 10 or more pending requests refuses new ones.
    if (to.pendingAlliances >= 10L) return AllianceRequestStatus.TOO_MANY
    // Sorting the ids gives both clubs the same alliance document, whichever side asks.
    val pair = listOf(from, to).sortedBy { it.id }
    // For example, clubs with ids "b" and "a" give "a__b".
    val id = "${pair[0].id}__${pair[1].id}"
    val existing = db.document("alliances/$id").get().await()
    // An existing document of any status returns EXISTS.
    if (existing.exists()) return AllianceRequestStatus.EXISTS
    return try {
        val batch = db.batch()
        batch.set(db.document("alliances/$id"), mapOf(
            "clubs" to listOf(pair[0].id, pair[1].id),
            "gameIds" to listOf(pair[0].gameId, pair[1].gameId),
            "from" to from.id,
            "to" to to.id,
            "status" to "pending",
            "createdAt" to FieldValue.serverTimestamp(),
        ))
        batch.update(db.document("groups/${to.id}"), mapOf(
            "pendingAlliances" to FieldValue.increment(1),
            "lastAlliance" to id,
        ))
        batch.commit().await()
        track("alliance_requested")
        AllianceRequestStatus.SENT
    } catch (e: FirebaseFirestoreException) {
        if (e.code == FirebaseFirestoreException.Code.PERMISSION_DENIED)
            AllianceRequestStatus.NOT_ALLOWED else throw e
    }
}

suspend fun SoltazoId.acceptAlliance(allianceId: String) {
    val snap = db.document("alliances/$allianceId").get().await()
    if (!snap.exists()) return
    val batch = db.batch()
    batch.update(db.document("alliances/$allianceId"), mapOf(
        "status" to "active",
        "acceptedAt" to FieldValue.serverTimestamp(),
    ))
    // The counter is lowered on the "to" club, the same club requestAlliance raised it on.
    batch.update(db.document("groups/${snap.getString("to")}"), mapOf(
        "pendingAlliances" to FieldValue.increment(-1),
        "lastAlliance" to allianceId,
    ))
    batch.commit().await()
    track("alliance_accepted")
}

suspend fun SoltazoId.removeAlliance(allianceId: String) {
    val snap = db.document("alliances/$allianceId").get().await()
    if (!snap.exists()) return
    val batch = db.batch()
    batch.delete(db.document("alliances/$allianceId"))
    // Only pending alliances are counted in pendingAlliances, so an active one is deleted without
    // touching the counter.
    if (snap.getString("status") == "pending") {
        batch.update(db.document("groups/${snap.getString("to")}"), mapOf(
            "pendingAlliances" to FieldValue.increment(-1),
            "lastAlliance" to allianceId,
        ))
    }
    batch.commit().await()
}
