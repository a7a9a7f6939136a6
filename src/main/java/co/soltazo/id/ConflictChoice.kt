package co.soltazo.id

/**
 * Décision de l'utilisateur face à un conflit entre la session invitée
 * et un compte existant.
 */
enum class ConflictChoice {
    /** Utiliser le compte existant. */
    USE_EXISTING,

    /** Rester en invité. */
    STAY_GUEST,
}
