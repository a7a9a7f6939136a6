/*
 * Immutable record of a player's identity, guest flag, display details and experience.
 */
package co.soltazo.id

data class Player(
    val uid: String,
    val isGuest: Boolean,
    val displayName: String,
    val avatar: String?,
    val tag: String,
    val soltazoXp: Long,
    val shareActivity: Boolean,
)
