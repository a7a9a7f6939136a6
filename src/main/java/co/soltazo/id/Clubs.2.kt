/*
 * Extension functions on SoltazoId that read and write clubs, stored as Firestore `groups`
 * documents. They suggest clubs in this game through your clubs' alliances elsewhere, load a
 * club's members concurrently, create a club with its leader membership and reverse index, and
 * edit its settings.
 */
package co.soltazo.id

import com.google.firebase.firestore.FieldValue
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.tasks.await

//region ─── Suggested clubs ─────────────────────────────────────────────────────
/**
 * Clubs of this game that are in an active alliance with one of your clubs in another game.
 * Built on the client from your own clubs' alliances.
 */
suspend fun SoltazoId.suggestedClubs(): List<Club> {
    // The LinkedHashSet keeps first-seen order and drops a club reached through several alliances.
    val ids = LinkedHashSet<String>()
    for ((g, clubId) in myClubs()) {
        if (g == gameId) continue
        for (a in alliances(clubId)) {
            // `gameIds` and `clubs` are read as parallel lists, so this game's position in
            // `gameIds` picks its club from `clubs`; -1 means the alliance skips this game.
            val i = a.gameIds.indexOf(gameId)
            if (a.active && i >= 0) ids.add(a.clubs[i])
        }
    }
    // Ids that `club` resolves to null are dropped.
    return ids.mapNotNull { club(it) }
}
//endregion

//region ─── Club members ────────────────────────────────────────────────────────
/** The club's member list, each member resolved in parallel. Sorted by trophies descending. */
suspend fun SoltazoId.clubMembers(clubId: String): List<ClubMember> = coroutineScope {
    // Members that `toClubMember` maps to null are dropped; sorting by negated trophies gives
    // descending order, e.g. 500 before 120.
    db.collection("groups/$clubId/members").get().await().documents
        .map { d -> async { toClubMember(d) } }
        .awaitAll().filterNotNull()
        .sortedBy { -it.trophies }
}
//endregion

//region ─── Club creation / settings (client side of `createClub`) ─────────────
/**
 * Create a club: the `groups` row, the caller's membership, and their reverse-index row — in ONE
 * batch. Returns the new club id.
 */
suspend fun SoltazoId.createClub(settings: ClubSettings): String {
    val uid = requireUser().uid
    // `document()` makes a fresh id locally, so the batch can use `ref.id` before anything is
    // written.
    val ref = db.collection("groups").document()
    val fields = mutableMapOf<String, Any>(
        "type" to "club",
        "gameId" to gameId,
        "name" to settings.name.trim().take(24),
        "joinPolicy" to settings.joinPolicy.wire,
        "allianceRequests" to settings.allianceRequests,
        "leaderUid" to uid,
        "memberCount" to 1L,
        "maxMembers" to 30L,
        "pendingAlliances" to 0L,
        "createdAt" to FieldValue.serverTimestamp(),
        "updatedAt" to FieldValue.serverTimestamp(),
    )
    settings.description?.let { fields["description"] = it.take(200) }
    settings.badge?.let { fields["badge"] = it.take(32) }
    // All three writes commit together or not at all, so no club exists without its leader
    // membership.
    db.batch().apply {
        set(ref, fields)
        set(db.document("groups/${ref.id}/members/$uid"),
            mapOf("role" to "leader", "joinedAt" to FieldValue.serverTimestamp()))
        set(db.document("players/$uid/clubs/$gameId"),
            mapOf("groupId" to ref.id, "joinedAt" to FieldValue.serverTimestamp()))
    }.commit().await()
    track("club_created")
    return ref.id
}

/**
 * Settings edit: name, joinPolicy and allianceRequests, plus description and badge when set,
 * plus updatedAt.
 */
suspend fun SoltazoId.updateClub(clubId: String, settings: ClubSettings) {
    val fields = mutableMapOf<String, Any>(
        "name" to settings.name.trim().take(24),
        "joinPolicy" to settings.joinPolicy.wire,
        "allianceRequests" to settings.allianceRequests,
        "updatedAt" to FieldValue.serverTimestamp(),
    )
    settings.description?.let { fields["description"] = it.take(200) }
    settings.badge?.let { fields["badge"] = it.take(32) }
    // Firestore `update` fails if the club document is missing; a null description or badge leaves
    // the stored value unchanged.
    db.document("groups/$clubId").update(fields).await()
}
//endregion
