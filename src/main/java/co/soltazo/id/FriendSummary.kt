package co.soltazo.id

import java.util.Date

/**
 * Résumé d'un ami.
 */
data class FriendSummary(
    val uid: String,
    val displayName: String,
    val avatar: String?,
    val tag: String,
    val soltazoXp: Long,
    val since: Date?,
)
