/*
 * Deletes the signed-in account in a fixed order: an optional pre-deletion hook, linked game
 * history, club memberships, friends and friend requests, the player's documents, a tracked event,
 * and finally the Firebase Auth user. Errors from awaited calls outside quietDelete propagate and
 * stop the sequence, while quietDelete swallows its own failures. Local state is reset only after
 * the Auth user is deleted.
 */
package co.soltazo.id

import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException
import kotlinx.coroutines.tasks.await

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
