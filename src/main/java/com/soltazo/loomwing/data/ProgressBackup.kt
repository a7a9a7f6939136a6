/*
 * Converts a SaveData to backup bytes and back, and folds a restored backup into the local save.
 * decode parses and validates before it snapshots, so only checked data leaves it. merge keeps the
 * local fields and raises scores, counters and flags to the higher value of the two saves.
 */
package com.soltazo.loomwing.data

import com.soltazo.loomwing.core.Maker
import kotlinx.serialization.json.Json

/** Export, restore and merge of progress; only the player's own looms are kept. */
object ProgressBackup {
    /**
     * Fields holding their default value are left out, and decoding fails on any key SaveData
     * doesn't declare.
     */
    private val format = Json { encodeDefaults = false }

    /**
     * Fields not listed here, schemaVersion included, take their constructor defaults.
     */
    fun snapshot(s: SaveData): SaveData = SaveData(
        stars = s.stars, best = s.best, freeBestDepth = s.freeBestDepth, freeHigh = s.freeHigh,
        stats = s.stats, firstLoomDone = s.firstLoomDone,
        made = s.made.filter { it.mine },
        weeklyStars = s.weeklyStars, weeklyBest = s.weeklyBest, mastery = s.mastery,
    )

    fun encode(s: SaveData): ByteArray =
        format.encodeToString(SaveData.serializer(), snapshot(s)).encodeToByteArray()

    fun decode(bytes: ByteArray): SaveData {
        require(bytes.size in 2..512 * 1024)
        val incoming = format.decodeFromString(SaveData.serializer(), bytes.decodeToString())
        require(incoming.schemaVersion == 1 && incoming.made.size <= 40)
        // A single loom whose code Maker.read can't parse rejects the whole backup.
        require(incoming.made.all { it.mine && Maker.read(it.code) != null })
        require(incoming.stars.values.all { it in 0..3 } && incoming.weeklyStars.values.all { it in 0..3 })
        return snapshot(incoming)
    }

    private fun mergeBest(a: Map<String, Int>, b: Map<String, Int>) =
        (a.keys + b.keys).associateWith { maxOf(a[it] ?: 0, b[it] ?: 0) }

    fun merge(local: SaveData, incoming: SaveData): SaveData {
        val shelf = local.made.toMutableList()
        incoming.made.filter { it.mine }.forEach { item ->
            val idx = shelf.indexOfFirst { it.id == item.id && it.code == item.code && it.mine }
            // A match on id, code and mine updates best and stars, and fills wovenKey only if the
            // local one is blank.
            if (idx >= 0) {
                val old = shelf[idx]
                shelf[idx] = old.copy(best = maxOf(old.best, item.best),
                    stars = maxOf(old.stars, item.stars),
                    wovenKey = old.wovenKey.ifBlank { item.wovenKey })
            } else if (shelf.none { it.mine && it.code == item.code }) {
                // This branch is reached only when no mine loom shares the code, so an incoming
                // loom with that code under a different id is skipped. Every local loom counts
                // toward 40, and the throw aborts the whole merge.
                check(shelf.size < 40) { "Full shelf" }
                // An id already on the shelf gets a fresh one so both looms stay addressable.
                shelf += if (shelf.any { it.id == item.id }) item.copy(id = MadeShelf.newId()) else item
            }
        }
        // Fields not listed keep their local values, and counters take maxima, not sums.
        return local.copy(
            stars = mergeBest(local.stars, incoming.stars),
            best = mergeBest(local.best, incoming.best),
            weeklyStars = mergeBest(local.weeklyStars, incoming.weeklyStars),
            weeklyBest = mergeBest(local.weeklyBest, incoming.weeklyBest),
            freeHigh = maxOf(local.freeHigh, incoming.freeHigh),
            freeBestDepth = maxOf(local.freeBestDepth, incoming.freeBestDepth),
            firstLoomDone = local.firstLoomDone || incoming.firstLoomDone, made = shelf,
            stats = Stats(
                maxOf(local.stats.captures, incoming.stats.captures),
                maxOf(local.stats.cells, incoming.stats.cells), maxOf(local.stats.knots, incoming.stats.knots),
                maxOf(local.stats.bestChain, incoming.stats.bestChain), maxOf(local.stats.snaps, incoming.stats.snaps),
                maxOf(local.stats.looms, incoming.stats.looms), maxOf(local.stats.spools, incoming.stats.spools),
                maxOf(local.stats.grand, incoming.stats.grand)),
            mastery = (local.mastery.keys + incoming.mastery.keys).associateWith {
                // The values for each key are joined with +, local first, and an absent side
                // counts as empty.
                local.mastery[it].orEmpty() + incoming.mastery[it].orEmpty()
            })
    }
}
