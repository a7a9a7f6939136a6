/*
 * Outcomes an alliance request can report: sent, or one refusal reason.
 */
package co.soltazo.id

enum class AllianceRequestStatus { SENT, NOT_ALLOWED, REQUESTS_OFF, TOO_MANY, SAME_APP, EXISTS }
