/*
 * Maps Firestore club, alliance and chat documents into Kotlin models and reads the signed-in
 * user's clubs. A club lookup for a game follows three steps: the user's pointer document, then
 * the group document, then the user's membership document. If any step is missing, the result is
 * null. The mappers fill absent fields with defaults so callers get non-null values. Reads are
 * SoltazoId extensions that use its db, gameId and requireUser.
 */
package co.soltazo.id

import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.Source
import com.google.firebase.firestore.WriteBatch
import java.util.Date
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.tasks.await

/*
 * Reads **clubs** — The user ⇄ Club relationship lives on
 * `players/{uid}/clubs/{gameId}` (the pointer); role on
 * `groups/{id}/members/{uid}`.
 */

// ── Model ────────────────────────────────────────────────────────────────────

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
    active = doc.getString("status") == "active",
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

/*
 * Extension functions on SoltazoId that read and write clubs, stored as Firestore `groups`
 * documents. They suggest clubs in this game through your clubs' alliances elsewhere, load a
 * club's members concurrently, create a club with its leader membership and reverse index, and
 * edit its settings.
 */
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
/** The club's member list, each member resolved in parallel. Sorted by role, leader first. */
suspend fun SoltazoId.clubMembers(clubId: String): List<ClubMember> = coroutineScope {
    // Members that `clubMemberFromSnapshot` maps to null are dropped; the sort is stable, so
    // members of the same role keep their stored order.
    db.collection("groups/$clubId/members").get().await().documents
        .map { d -> async { clubMemberFromSnapshot(this@clubMembers, d) } }
        .awaitAll().filterNotNull()
        .sortedWith(ClubMemberRoleComparator())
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

/*
 * Lets the signed-in user join a club or withdraw a join request, and lists a club's pending
 * requests, all in Firestore. joinClub looks up the club, checks the player's per-game club link,
 * then branches on the join policy: REQUEST writes a request document and OPEN commits a
 * membership batch. The batch helpers keep the member entry, the player's link and the group
 * counter in step.
 */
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

/*
 * Extension functions on SoltazoId change club membership in Firestore under groups/{clubId} and
 * players/{uid}/clubs/{gameId}. Joining, leaving and kicking write through batches from
 * addMemberBatch and removeMemberBatch, so related documents change together.
 */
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

/*
 * Extension functions on SoltazoId change club leadership and manage alliances between clubs in
 * Firestore, grouping related writes into batches that commit together. An alliance request
 * creates a pending document shared by both clubs and raises the receiving club's pendingAlliances
 * counter. Accepting it, or removing it while it is still pending, lowers that counter again.
 */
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
    return snap.documents.map { toAlliance(it) }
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

/*
 * Reads and writes club and alliance chat messages in Firestore, and erases one player's loomwing
 * data. Each chat function maps a ChatTarget to a messages collection path, then posts a message,
 * fetches once or listens. Both readers take the newest `max` messages by sentAt and reverse them.
 * Erasure runs an inner drain helper over several queries, deleting or overwriting documents in
 * batches. It rechecks the signed-in uid before each read and commit, so that user must stay
 * signed in throughout.
 */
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
    return snap.documents.map { toMessage(it) }.reversed()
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
            if (snap != null) onChange(snap.documents.map { toMessage(it) }.reversed())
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

/*
 * Deletes the signed-in account in a fixed order: an optional pre-deletion hook, linked game
 * history, club memberships, friends and friend requests, the player's documents, a tracked event,
 * and finally the Firebase Auth user. Errors from awaited calls outside quietDelete propagate and
 * stop the sequence, while quietDelete swallows its own failures. Local state is reset only after
 * the Auth user is deleted.
 */
/** Permanently deletes the signed-in account: leaves every club, then erases the player's data and login. */
suspend fun SoltazoId.deleteAccount(): DeleteAccountStatus {
    // Deletes a single document, ignoring any failure
    suspend fun quietDelete(path: String) {
        try {
            db.document(path).delete().await()
        } catch (_: Exception) {
        }
    }

    val user = requireUser()
    val uid = user.uid

    // The hook is optional and is skipped when null.
    beforeAccountDeletion?.invoke(uid)

    // Erase the linked Loomwing game history first
    eraseLoomwing(uid)
    // Throws IllegalStateException if the signed-in user changed while history was being erased.
    check(auth.currentUser?.uid == uid)

    // Leave every club; a leader of a club with other members hands leadership on first
    for (gameId in myClubs().keys) {
        val mine = myClub(gameId) ?: continue
        // A sole leader, with a member count of 1, skips the handover and just leaves.
        if (mine.role == ClubRole.LEADER && mine.club.memberCount > 1) {
            // Hand leadership to a co-leader (if any), else the first other member.
            val members = clubMembers(mine.club.id)
            (members.filter { it.uid != uid }.firstOrNull { it.role == ClubRole.COLEADER }
                ?: members.firstOrNull { it.uid != uid })
                ?.let { transferLeadership(mine.club.id, it.uid) }
        }
        leaveClub(gameId)
    }

    // Unfriend everyone and withdraw pending requests
    db.collection("players/$uid/friends").get().await().documents.forEach { removeFriend(it.id) }
    val (incoming, outgoing) = friendRequests()
    (incoming + outgoing).forEach { quietDelete("friendRequests/${it.id}") }

    // Purge the player's subcollections
    listOf("games", "links", "inbox").forEach { sub -> db.collection("players/$uid/$sub").get().await().documents.forEach { it.reference.delete().await() } }
    // Achievements are listed now but deleted only after the tag and player documents.
    val achievements = db.collection("players/$uid/achievements").get().await().documents
    // Release the tag, then the player row, before the Auth delete
    val tag = player.value?.tag ?: db.document("players/$uid").get().await().getString("tag")
    tag?.let { quietDelete("tags/$it") }
    quietDelete("players/$uid")
    achievements.forEach { it.reference.delete().await() }
    quietDelete("players/$uid/private/account")

    // Recorded before the Auth delete
    track("id_deleted")

    // Delete Auth last — it fails if the credential is stale, in which case the user re-auths and retries
    try {
        user.delete().await()
    } catch (_: FirebaseAuthRecentLoginRequiredException) {
        // Returns without resetState, so every document deletion above has already happened.
        return DeleteAccountStatus.REAUTH_REQUIRED
    }
    return try {
        resetState()
        DeleteAccountStatus.DELETED
    } catch (_: FirebaseAuthRecentLoginRequiredException) {
        DeleteAccountStatus.REAUTH_REQUIRED
    }
}

/*
 * Provides a suspending delete helper for SoltazoId that waits on the Firestore deletion task
 * before returning.
 */
// Deletes the document at a path and ignores the errors for denied permission or a missing document.
private suspend fun SoltazoId.quietDelete(path: String) {
    try {
        db.document(path).delete().await()
    } catch (e: FirebaseFirestoreException) {
        // Any other Firestore error code is rethrown unchanged, and exceptions of other types are
        // not caught here.
        if (e.code != FirebaseFirestoreException.Code.PERMISSION_DENIED &&
            e.code != FirebaseFirestoreException.Code.NOT_FOUND) throw e
    }
}
