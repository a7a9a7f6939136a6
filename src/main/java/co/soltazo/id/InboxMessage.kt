package co.soltazo.id

import java.util.Date

/**
 * Un message de l'inbox.
 */
data class InboxMessage(
    val id: String,
    val title: String,
    val body: String?,
    val reward: Reward?,
    val createdAt: Date?,
    val readAt: Date?,
    val claimedAt: Date?,
    /** Document brut. */
    val raw: Map<String, Any?>,
)
