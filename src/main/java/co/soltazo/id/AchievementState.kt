/*
 * Immutable achievement record; description, reward and the unlock and claim dates are nullable.
 */
package co.soltazo.id

import java.util.Date

data class AchievementState(
    val id: String,
    val gameId: String,
    val title: String,
    val description: String?,
    val xp: Long,
    /** Optional reward attached to the achievement. */
    val reward: Reward?,
    val unlockedAt: Date?,
    val claimedAt: Date?,
)
