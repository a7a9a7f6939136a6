package co.soltazo.id

import java.util.Date

/**
 * Activité d'un ami sur un jeu.
 */
data class FriendActivity(
    val friend: FriendSummary,
    val gameId: String,
    val lastPlayed: Date?,
    val fields: Map<String, Any?>,
)
