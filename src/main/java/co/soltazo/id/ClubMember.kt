/*
 * Holds one club member's role and profile; joinedAt may be null.
 */
package co.soltazo.id

import java.util.Date

data class ClubMember(
    val uid: String,
    val role: ClubRole,
    val joinedAt: Date?,
    val displayName: String,
    val tag: String,
    val avatar: String?,
)
