package co.soltazo.id

/** Result of claiming an achievement: the [xp] the player earned and the optional [reward]. */
data class ClaimedAchievement(
    val xp: Long,
    val reward: Reward?,
)
