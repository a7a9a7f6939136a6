/*
 * Turns wall-clock time into day and week serials, and serials into seeded boards copied from
 * CAMPAIGN. Weeks count from ANCHOR, and each week owns PER_PACK consecutive weekly serials. A
 * serial's position in its season, plus its slot, picks a board through the layout table. Daily
 * boards depend on the day number alone.
 */
package com.soltazo.loomwing.core

import java.time.Instant
import java.time.ZoneOffset

/**
 * Daily and weekly looms: boards picked from [CAMPAIGN] by day or by weekly serial,
 * with a [WEEKS]-week season of [PER_PACK] looms a week.
 */
object WeeklyLooms {
    /**
     * Must equal the number of lists in layouts, since position always yields 0 to WEEKS - 1 as an
     * index into it.
     */
    const val WEEKS = 12          // weeks in a season
    /**
     * Each layout list holds exactly this many entries, which the slot indexes.
     */
    const val PER_PACK = 3        // looms a week offers
    /**
     * Instants before this give negative weeks, because weekAt uses floorDiv.
     */
    const val ANCHOR = 1_796_601_600_000L  // 2026-12-07T00:00Z, a Monday
    /**
     * Seven days of the 86,400,000 ms that dayAt uses.
     */
    const val WEEK_MS = 604_800_000L

    /**
     * The 12 week-patterns: 3 campaign indexes apiece, one list per week
     * position in the season.
     */
    private val layouts: List<List<Int>> = listOf(
        listOf(0, 1, 2),   // week 1: 1·2·3
        listOf(3, 4, 5),   // 2: 4·5·6
        listOf(6, 8, 9),   // 3: 7·9·10
        listOf(10, 11, 12),// 4: 11·12·13
        listOf(13, 14, 15),// 5: 14·15·16
        listOf(16, 18, 19),// 6: 17·19·20
        listOf(20, 21, 22),// 7: 21·22·23
        listOf(23, 24, 25),// 8: 24·25·26
        listOf(26, 28, 29),// 9: 27·29·30
        listOf(30, 31, 32),// 10: 31·32·33
        listOf(33, 34, 35),// 11: 34·35·36
        listOf(36, 38, 39),// 12: 37·39·40
    )

    /** Days since the epoch (UTC). */
    fun dayAt(millis: Long): Int = Math.floorDiv(millis, 86_400_000L).toInt()

    /** The daily loom's seed for a day. */
    fun dailySeed(day: Int): Long = day * 104_729L xor 0x4C57_444CL

    /** The daily loom: a campaign board picked by day. */
    fun daily(day: Int): Level {
        // floorMod keeps the index in range even for negative days.
        val base = CAMPAIGN[Math.floorMod(day * 17, CAMPAIGN.size)]
        // The "daily-" id makes index() return null, even though weekly is set.
        return base.copy(
            id = "daily-$day",
            number = -1,
            weekly = true, title = base.id,
        )
    }

    /** Weeks since [ANCHOR]. */
    fun weekAt(nowMs: Long): Int = Math.floorDiv(nowMs - ANCHOR, WEEK_MS).toInt()

    /** The first week of the season a week belongs to. */
    fun seasonStart(week: Int): Int = week - Math.floorMod(week, WEEKS)

    /** Where a week sits in its season. */
    fun position(week: Int): Int = Math.floorMod(week, WEEKS)

    /** UTC Monday date for a week serial, e.g. 2026-12-07. */
    fun date(week: Int): String =
        Instant.ofEpochMilli(ANCHOR + week * WEEK_MS)
            .atZone(ZoneOffset.UTC).toLocalDate().toString()

    /** The weekly serials a week offers. */
    fun indexes(week: Int): List<Int> = List(PER_PACK) { week * PER_PACK + it }

    /** Inverse of [indexes]: the week each weekly serial belongs to. */
    fun week(index: Int): Int = Math.floorDiv(index, PER_PACK)

    /** The stable id each weekly Level carries. */
    fun id(index: Int): String = "weekly-$index"

    /** Inverse of [id]: the weekly serial behind an id, or null if it isn't one. */
    fun index(id: String): Int? =
        if (id.startsWith("weekly-")) id.removePrefix("weekly-").toIntOrNull() else null

    /** The weekly serial's seed. */
    fun seed(index: Int): Long = index * 7_919L xor 0x84_5FEDL

    /** The serial's board: a campaign board picked by week position and slot. */
    fun level(index: Int): Level {
        // The slot is 0 to 2.
        val slot = Math.floorMod(index, PER_PACK)
        // For serial 7, week is 2 and slot is 1, giving layouts[2][1] = 8. For serial -1, week is
        // -1, position is 11 and slot is 2, giving 39. CAMPAIGN therefore needs at least 40
        // boards.
        val base = CAMPAIGN[layouts[position(week(index))][slot]]
        // title keeps the base board's id, and id(index) lets index() recover the serial.
        return base.copy(
            id = id(index),
            number = -1,
            weekly = true, title = base.id,
        )
    }
}
