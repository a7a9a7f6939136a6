/*
 * Models sign-in outcomes; Conflict keeps its token and constructor internal to this module.
 */
package co.soltazo.id

/** Outcome of a sign-in. */
sealed interface SignInResult {
    data class SignedIn(val player: Player) : SignInResult

    data class Conflict internal constructor(
        val guestUid: String,
        internal val idToken: String,
    ) : SignInResult

    data class Linked(val player: Player) : SignInResult
}
