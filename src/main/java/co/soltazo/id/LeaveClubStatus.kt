/*
 * Outcomes that leaving a club can report, such as dissolution or a required transfer.
 */
package co.soltazo.id

/** Resultado de sair de um clube. */
enum class LeaveClubStatus {
    LEFT,
    DISSOLVED,
    TRANSFER_REQUIRED,
    NOT_IN_CLUB,
}
