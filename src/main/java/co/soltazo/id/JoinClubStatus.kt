/*
 * Outcomes that an attempt to join a club can end with.
 */
package co.soltazo.id

/** Resultado de tentar entrar num clube. */
enum class JoinClubStatus {
    JOINED,
    REQUESTED,
    CLOSED,
    FULL,
    ALREADY_IN_CLUB,
    NOT_ALLOWED,
    NOT_FOUND,
}
