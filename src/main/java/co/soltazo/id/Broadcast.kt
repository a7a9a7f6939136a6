/*
 * Immutable broadcast message carrying an optional reward, claim flag and raw field map.
 */
package co.soltazo.id

data class Broadcast(
    val id: String,
    val title: String,
    val body: String?,
    val reward: Reward?,
    val claimed: Boolean,
    val raw: Map<String, Any?>,
)
