/*
 * Combines a membership document's role and join time with the public profile fetched under its
 * id.
 */
package co.soltazo.id

import com.google.firebase.firestore.DocumentSnapshot

internal suspend fun clubMemberFromSnapshot(
    soltazoId: SoltazoId,
    snapshot: DocumentSnapshot
): ClubMember? {
    // A missing profile makes the whole member null.
    val profile = soltazoId.publicProfile(snapshot.id) ?: return null
    return ClubMember(
        uid = snapshot.id,
        role = ClubRole.fromWire(snapshot.getString("role")),
        joinedAt = snapshot.getTimestamp("joinedAt")?.toDate(),
        displayName = profile.displayName,
        tag = profile.tag,
        avatar = profile.avatar,
    )
}
