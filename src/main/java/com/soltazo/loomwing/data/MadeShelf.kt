/*
 * MadeShelf keeps the maker's looms as a newest-first list of at most 40 entries, and every
 * function returns a new list instead of changing the one passed in. Each entry stores its design
 * as a Maker code, which design() decodes again on each read. save and woven compare Maker.key of
 * the stored design with the incoming one, so a woven record only survives while the key stays the
 * same. shareable then requires that the recorded woven key still matches the current design.
 */
package com.soltazo.loomwing.data

import com.soltazo.loomwing.core.Design
import com.soltazo.loomwing.core.Maker

/**
 * Pure rules for the maker's shelf of looms: each transition takes a shelf
 * and returns a new one. Looms are stored as their encoded Maker code.
 */
object MadeShelf {
    /**
     * The id is "m", then the millisecond time in base 36, then a random number from 0 to 999 in
     * base 36, so two ids made in the same millisecond match only when the random parts also
     * match.
     */
    fun newId(now: Long = System.currentTimeMillis()): String =
        "m${now.toString(36)}${(0..999).random().toString(36)}"

    /** The shelf entry's design, null when its code no longer parses. */
    fun design(m: MadeLoom): Design? = Maker.read(m.code)

    /** Only my own loom that decodes, was woven under its current key and has
     *  no problems can be shared. */
    fun shareable(m: MadeLoom): Boolean =
        m.mine && design(m)?.let { Maker.key(it) == m.wovenKey && Maker.problems(it).isEmpty() } == true

    fun find(list: List<MadeLoom>, id: String) = list.firstOrNull { it.id == id }

    /** Newest to the front, dropping any older entry with the same id, capped at 40. */
    private fun front(list: List<MadeLoom>, m: MadeLoom): List<MadeLoom> =
        (listOf(m) + list.filterNot { it.id == m.id }).take(40)

    /**
     * Save a design under [id] (create at the front, or replace in place).
     * An edit that keeps the design key keeps its woven record; any other
     * edit clears the woven key, best and stars.
     */
    fun save(list: List<MadeLoom>, id: String, d: Design, now: Long = System.currentTimeMillis()): List<MadeLoom> {
        val old = find(list, id)
        // When there is no old entry, or its code no longer parses, the left side is null and
        // never equals the new key, so a broken old entry loses its woven record.
        val kept = old?.let { design(it) }?.let { Maker.key(it) } == Maker.key(d)
        val next = when {
            old == null -> MadeLoom(id, Maker.encode(d), true, savedAt = now)
            kept -> old.copy(code = Maker.encode(d), savedAt = now)
            else -> old.copy(code = Maker.encode(d), wovenKey = "", best = 0, stars = 0, savedAt = now)
        }
        // An existing entry is replaced where it already sits, while a new one goes to the front
        // and can push the 41st entry off the shelf.
        return if (old == null) front(list, next) else list.map { if (it.id == id) next else it }
    }

    /**
     * Record a weave for design [d] on the loom [id]: only when the loom's
     * stored design still has the same key, it is marked woven under that key
     * and keeps the higher of its best score and stars.
     */
    fun woven(list: List<MadeLoom>, id: String, d: Design, earned: Int, stars: Int): List<MadeLoom> {
        return list.map { loom ->
            if (loom.id != id) return@map loom
            val key = Maker.key(d)
            // A stale design, or an entry whose code no longer parses, leaves the loom unchanged,
            // so a weave of an older version is ignored.
            if (design(loom)?.let { Maker.key(it) } != key) return@map loom
            // Scores only rise, so a best of 120 with earned 90 stays at 120.
            loom.copy(
                wovenKey = key,
                best = maxOf(loom.best, earned),
                stars = maxOf(loom.stars, stars),
            )
        }
    }

    /** A fresh, unwoven copy of [id] under [newId] at the front of the shelf,
     *  or null when the loom is gone or its code no longer parses. */
    fun copy(list: List<MadeLoom>, id: String, newId: String, now: Long = System.currentTimeMillis()): Pair<List<MadeLoom>, String>? {
        val src = find(list, id) ?: return null
        val d = design(src) ?: return null
        // Only the id, the re-encoded code, the mine flag and the time are given here, so the
        // source's woven record does not carry over.
        val made = MadeLoom(newId, Maker.encode(d), true, savedAt = now)
        return front(list, made) to made.id
    }

    fun remove(list: List<MadeLoom>, id: String): List<MadeLoom> = list.filterNot { it.id == id }

    /**
     * This uses the same limit of 40 as front, and saving a new loom on a full shelf drops the
     * last entry.
     */
    fun full(list: List<MadeLoom>): Boolean = list.size >= 40
}
