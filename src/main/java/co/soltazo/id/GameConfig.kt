/*
 * Holds a game's parsed settings alongside its raw document; whether the game is active is derived
 * from the status string.
 */
package co.soltazo.id

/**
 * Configuration d'un jeu.
 */
data class GameConfig(
    val id: String,
    val name: String,
    /** Statut du jeu ; {@code "active"} quand il est actif. */
    val status: String,
    val features: Map<String, Boolean>,
    val publicFields: List<String>,
    /** Types de récompenses acceptées par le jeu, ou {@code null}. */
    val rewardTypes: List<String>?,
    /** Document brut. */
    val raw: Map<String, Any?>,
) {
    /**
     * The match is exact and case-sensitive, so "Active" gives false.
     */
    val active: Boolean get() = status == "active"
}
