/*
 * Lets the signed-in user join a club or withdraw a join request, and lists a club's pending
 * requests, all in Firestore. joinClub looks up the club, checks the player's per-game club link,
 * then branches on the join policy: REQUEST writes a request document and OPEN commits a
 * membership batch. The batch helpers keep the member entry, the player's link and the group
 * counter in step.
 */
package co.soltazo.id

import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.WriteBatch
import kotlinx.coroutines.tasks.await

suspend fun SoltazoId.joinClub(clubId: String): JoinClubStatus {
    val uid = requireUser().uid
    val club = club(clubId) ?: return JoinClubStatus.NOT_FOUND
    val existing = db
        .document("players/$uid/clubs/${club.gameId}")
        .get().await()
    // The link is keyed by gameId, so membership in any club of the same game counts as already
    // joined.
    if (existing.exists()) return JoinClubStatus.ALREADY_IN_CLUB
    return try {
        when (club.joinPolicy) {
            JoinPolicy.CLOSED -> JoinClubStatus.CLOSED
            JoinPolicy.REQUEST -> {
                db.document("groups/$clubId/joinRequests/$uid")
                    .set(mapOf("createdAt" to FieldValue.serverTimestamp()))
                    .await()
                JoinClubStatus.REQUESTED
            }
            JoinPolicy.OPEN -> {
                // This return leaves the whole function before any write, e.g. 50 members with a
                // maximum of 50 gives FULL.
                if (club.memberCount >= club.maxMembers) return JoinClubStatus.FULL
                addMemberBatch(club, uid).commit().await()
                track("club_joined")
                JoinClubStatus.JOINED
            }
        }
    } catch (e: FirebaseFirestoreException) {
        // Only a permission denial becomes a status; every other Firestore error propagates to the
        // caller.
        if (e.code == FirebaseFirestoreException.Code.PERMISSION_DENIED) JoinClubStatus.NOT_ALLOWED
        else throw e
    }
}

// Membership entry, player club link and member counter are written in one batch.
private fun SoltazoId.addMemberBatch(club: Club, uid: String): WriteBatch =
    db.batch().apply {
        set(
            db.document("groups/${club.id}/members/$uid"),
            mapOf("role" to "member", "joinedAt" to FieldValue.serverTimestamp()),
        )
        set(
            db.document("players/$uid/clubs/${club.gameId}"),
            mapOf("groupId" to club.id, "joinedAt" to FieldValue.serverTimestamp()),
        )
        update(
            db.document("groups/${club.id}"),
            mapOf(
                "memberCount" to FieldValue.increment(1L),
                "lastMember" to uid,
            ),
        )
    }

/**
 * This reverses addMemberBatch: both documents are deleted and memberCount drops by one in the
 * same commit.
 */
private fun SoltazoId.removeMemberBatch(club: Club, uid: String): WriteBatch =
    db.batch().apply {
        delete(db.document("groups/${club.id}/members/$uid"))
        delete(db.document("players/$uid/clubs/${club.gameId}"))
        update(
            db.document("groups/${club.id}"),
            mapOf(
                "memberCount" to FieldValue.increment(-1L),
                "lastMember" to uid,
            ),
        )
    }

suspend fun SoltazoId.cancelJoinRequest(clubId: String) {
    db.document("groups/$clubId/joinRequests/${requireUser().uid}")
        .delete().await()
}

suspend fun SoltazoId.joinRequests(clubId: String): List<JoinRequest> {
    val snap = db.collection("groups/$clubId/joinRequests").get().await()
    // Requests whose uid has no public profile are dropped, and createdAt is null when the field
    // is absent.
    return snap.documents.mapNotNull { doc ->
        val profile = publicProfile(doc.id) ?: return@mapNotNull null
        JoinRequest(
            uid = doc.id,
            displayName = profile.displayName,
            tag = profile.tag,
            createdAt = doc.getTimestamp("createdAt")?.toDate(),
        )
    }
}
