package co.soltazo.id

import java.util.Date

/** Invitation d'ami. */
data class FriendRequest(
    val id: String,
    val from: String,
    val to: String,
    val createdAt: Date?,
    /** Profil de l'autre côté de l'invitation. */
    val other: FriendSummary?,
)
