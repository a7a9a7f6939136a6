/*
 * Holds the saved player progress as an immutable serializable record and derives unlocks, star
 * totals, weekly pack progress, experience and mastery from it. Updates go through recordMastery
 * and recordWeekly, which return a new copy, or the same instance when the input is rejected, so
 * callers must keep the returned value. Campaign ids are checked against CAMPAIGN and weekly ids
 * against WeeklyLooms.index.
 */
package com.soltazo.loomwing.data

import com.soltazo.loomwing.core.CAMPAIGN
import com.soltazo.loomwing.core.MasteryMark
import com.soltazo.loomwing.core.WeeklyLooms
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class SaveData(
    val schemaVersion: Int = 1,
    val settings: Settings = Settings(),
    val stars: Map<String, Int> = mapOf(),
    val best: Map<String, Int> = mapOf(),
    val freeBestDepth: Int = 0,
    val freeHigh: Int = 0,
    val stats: Stats = Stats(),
    val firstLoomDone: Boolean = false,
    val made: List<MadeLoom> = listOf(),
    // "duels" ve "duelName" alanları ham haliyle saklanıp aynen geri yazılır.
    @SerialName("duels") private val archivedDuels: JsonElement? = null,
    @SerialName("duelName") private val archivedName: String? = null,
    val weeklyStars: Map<String, Int> = mapOf(),
    val weeklyBest: Map<String, Int> = mapOf(),
    val pendingSocial: List<PendingSocialRun> = listOf(),
    val activeSocialDuel: PendingSocialRun? = null,
    val mastery: Map<String, Set<String>> = mapOf()
) {
    val totalStars: Int get() = stars.values.sum()
    val campaignComplete: Boolean get() = CAMPAIGN.all { (stars[it.id] ?: 0) > 0 }

    /**
     * Index 0 is always open; any other index opens once the previous campaign entry has at least
     * one star, e.g. global 3 needs stars on CAMPAIGN[2].
     */
    fun unlocked(global: Int): Boolean =
        global == 0 || (stars[CAMPAIGN[global - 1].id] ?: 0) > 0

    /**
     * Picks the first unlocked entry with no stars; when every entry is starred it falls back to
     * the last index.
     */
    val nextLoom: Int
        get() = CAMPAIGN.indices.firstOrNull { unlocked(it) && (stars[CAMPAIGN[it].id] ?: 0) == 0 }
            ?: (CAMPAIGN.size - 1)

    fun chapterStars(chapter: Int): Int =
        CAMPAIGN.filter { it.chapter == chapter }.sumOf { stars[it.id] ?: 0 }

    fun packStars(week: Int): Int =
        WeeklyLooms.indexes(week).sumOf { (weeklyStars[WeeklyLooms.id(it)] ?: 0).coerceIn(0, 3) }

    fun packComplete(week: Int): Boolean =
        WeeklyLooms.indexes(week).all { (weeklyStars[WeeklyLooms.id(it)] ?: 0) > 0 }

    /**
     * Stars count at most 3 each: 50 XP per campaign star, 40 per weekly star on a known id, 60
     * per completed weekly pack and 20 per free-mode depth, so 10 campaign stars and depth 2 give
     * 540 XP.
     */
    val weaverXp: Int
        get() = CAMPAIGN.sumOf { (stars[it.id] ?: 0).coerceIn(0, 3) } * 50 +
            weeklyStars.filterKeys { WeeklyLooms.index(it) != null }
                .values.sumOf { it.coerceIn(0, 3) } * 40 +
            weeklyStars.keys.mapNotNull(WeeklyLooms::index).map(WeeklyLooms::week).distinct()
                .count(::packComplete) * 60 +
            freeBestDepth.coerceAtLeast(0) * 20

    /**
     * With 150 XP per level starting from level 1, 540 XP gives level 4.
     */
    val weaverLevel: Int get() = weaverXp / 150 + 1

    fun marks(id: String): Set<MasteryMark> {
        val earned = mastery[id].orEmpty()
        return MasteryMark.entries.filter { it.id in earned }.toSet()
    }

    fun masteryCount(mark: MasteryMark): Int =
        CAMPAIGN.count { mark in marks(it.id) }

    fun recordMastery(id: String, earned: Set<MasteryMark>): SaveData {
        if (earned.isEmpty() || CAMPAIGN.none { it.id == id }) return this
        // Unions the new marks with those already stored for this id, so marks are only ever
        // added.
        return copy(mastery = mastery + (id to (mastery[id].orEmpty() + earned.map { it.id })))
    }

    /**
     * Stars and score each keep their own maximum, so a higher score with fewer stars still raises
     * weeklyBest.
     */
    fun recordWeekly(id: String, stars: Int, score: Int): SaveData =
        if (WeeklyLooms.index(id) == null || stars !in 1..3) this else copy(
            weeklyStars = weeklyStars + (id to maxOf(weeklyStars[id] ?: 0, stars)),
            weeklyBest = weeklyBest + (id to maxOf(weeklyBest[id] ?: 0, score))
        )
}
