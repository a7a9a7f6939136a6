/*
 * Holds one club's data as plain values: its game, join policy, leader uid and member counts.
 */
package co.soltazo.id

data class Club(
    val id: String,
    val gameId: String,
    val name: String,
    val description: String?,
    val badge: String?,
    val joinPolicy: JoinPolicy,
    val allianceRequests: Boolean,
    val leaderUid: String,
    val memberCount: Long,
    val maxMembers: Long,
    val pendingAlliances: Long,
)
