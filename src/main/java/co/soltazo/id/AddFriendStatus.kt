/*
 * Enumerates the outcomes an add-friend attempt can report, including rejection reasons.
 */
package co.soltazo.id

enum class AddFriendStatus { SENT, ACCEPTED, NOT_FOUND, SELF, ALREADY_FRIENDS, NOT_ALLOWED }
