/*
 * Names a chat by id; an alliance chat may also carry a club id, null by default.
 */
package co.soltazo.id

/** Where the member chats: in their club's chat or in an alliance chat. */
sealed interface ChatTarget {
    data class ClubChat(val clubId: String) : ChatTarget
    data class AllianceChat(val allianceId: String, val fromClubId: String? = null) : ChatTarget
}
