/*
 * Extension functions on SoltazoId change club membership in Firestore under groups/{clubId} and
 * players/{uid}/clubs/{gameId}. Joining, leaving and kicking write through batches from
 * addMemberBatch and removeMemberBatch, so related documents change together.
 */
package co.soltazo.id

import com.google.firebase.firestore.FirebaseFirestoreException
import kotlinx.coroutines.tasks.await

// MARK: - Convites e adesão

/** Approves a join request: adds the member atomically and drops the request. */
suspend fun SoltazoId.acceptJoinRequest(clubId: String, uid: String): Boolean {
    val club = club(clubId) ?: return false
    // A full club, such as 10 members out of 10, returns false before any write, and the join
    // request stays in place.
    if (club.memberCount >= club.maxMembers) return false
    val batch = addMemberBatch(club, uid)
    // The request is deleted in the same batch, so adding the member and removing the request
    // succeed or fail together.
    batch.delete(db.document("groups/$clubId/joinRequests/$uid"))
    try {
        batch.commit().await()
    } catch (e: FirebaseFirestoreException) {
        // Only permission denial is handled here; any other Firestore error reaches the caller.
        if (e.code != FirebaseFirestoreException.Code.PERMISSION_DENIED) throw e
        // PERMISSION_DENIED: apaga o request órfão.
        runCatching { db.document("groups/$clubId/joinRequests/$uid").delete().await() }
        return false
    }
    return true
}

suspend fun SoltazoId.declineJoinRequest(clubId: String, uid: String) {
    db.document("groups/$clubId/joinRequests/$uid").delete().await()
}

/** Sai do clube: o LÍDER só sai se for o único membro (dissolve o
 * clube e as alianças dele); com outros membros, precisa transferir
 * a liderança antes ([LeaveClubStatus.TRANSFER_REQUIRED]). */
suspend fun SoltazoId.leaveClub(forGameId: String = gameId): LeaveClubStatus {
    val uid = requireUser().uid
    val mine = myClub(forGameId) ?: return LeaveClubStatus.NOT_IN_CLUB
    if (mine.role == ClubRole.LEADER) {
        // A leader in a club of 3 gets TRANSFER_REQUIRED, and nothing is written.
        if (mine.club.memberCount > 1) return LeaveClubStatus.TRANSFER_REQUIRED
        // Líder sozinho: dissolve o clube e as alianças dele.
        for (a in alliances(mine.club.id)) runCatching { removeAlliance(a.id) }
        db.batch().apply {
            delete(db.document("groups/${mine.club.id}/members/$uid"))
            delete(db.document("players/$uid/clubs/${mine.club.gameId}"))
            delete(db.document("groups/${mine.club.id}"))
        }.commit().await()
        track("club_dissolved")
        return LeaveClubStatus.DISSOLVED
    }
    removeMemberBatch(mine.club, uid).commit().await()
    track("club_left")
    return LeaveClubStatus.LEFT
}

/** Expulsa um membro. */
suspend fun SoltazoId.kickMember(clubId: String, uid: String) {
    val club = club(clubId) ?: return
    removeMemberBatch(club, uid).commit().await()
}

/** Muda o papel de um membro. Não promove a LÍDER —
 * isso é [transferLeadership]. */
suspend fun SoltazoId.setMemberRole(clubId: String, uid: String, role: ClubRole) {
    // This throws IllegalArgumentException for LEADER before anything is written.
    require(role != ClubRole.LEADER) { "use transferLeadership" }
    db.document("groups/$clubId/members/$uid").update("role", role.wire).await()
}
