/*
 * Defines duel weaves from a pace, a 48-bit seed, a difficulty and an optional weekly index. It
 * derives their level, loom and key from those values alone. It also turns a finished loom into a
 * ranked result. boardPayload and readBoard convert a weave to and from a checksummed text form.
 * readBoard accepts only input that boardPayload would reproduce exactly.
 */
package com.soltazo.loomwing.core

import java.util.Base64
import java.util.zip.CRC32
import kotlin.random.Random

/**
 * Duel weaves. The board payload carries pace, seed, difficulty and an optional
 * weekly index, and the cloth is rebuilt from it alone.
 */
object GhostWeave {
    const val MAX_MS = 900000
    const val MAX_SCORE = 9999999

    private const val PREFIX = "LWD1-"

    /**
     * The seed is masked to 48 bits whether it is random or passed in, so boardPayload's range
     * check always holds for created weaves.
     */
    fun create(pace: Pace, difficulty: Difficulty, seed: Long = Random.nextLong() and 0xFFFF_FFFF_FFFFL) =
        Weave(pace, seed and 0xFFFF_FFFF_FFFFL, difficulty)

    /** The shared weekly cloth for the given week. */
    fun weekly(index: Int): Weave {
        // Indexes outside 0..100000 throw IllegalArgumentException.
        require(index in 0..100000)
        return Weave(Pace.BRISK, WeeklyLooms.seed(index), Difficulty.STANDARD, weeklyIndex = index)
    }

    /** The cloth this weave wove. */
    fun level(w: Weave): Level = when (val week = w.weeklyIndex) {
        // Free weaves use the pace depth and seed. Weekly weaves take the week's level. Both get
        // an id built from key.
        null -> freeLevel(w.pace.depth, w.seed).copy(
            id = "duel-" + key(w), number = 1, free = false, duel = true,
        )
        else -> WeeklyLooms.level(week).copy(id = "duel-" + key(w), duel = true)
    }

    fun loom(w: Weave): Loom = Loom(level(w), w.difficulty, w.seed)

    /** Stable identity of a weave. */
    fun key(w: Weave): String = w.weeklyIndex?.let { "week1-$it" }
        ?: CRC32().apply {
            update("${w.pace.ordinal}|${w.seed}|${w.difficulty.ordinal}".encodeToByteArray())
        }.value.toString(16).padStart(8, '0')

    /**
     * The clock is truncated to whole milliseconds. The score counts only points gained since the
     * start, and each field is clamped to its allowed range.
     */
    fun resultOf(loom: Loom) = WeaveResult(
        cleared = loom.state == State.CLEARED,
        ms = loom.clock.toInt().coerceIn(0, MAX_MS),
        score = (loom.score - loom.startScore).coerceIn(0, MAX_SCORE),
        progress = loom.progress.coerceIn(0, 100),
    )

    /** Positive when [a] ranks above [b]. Ordering: clears beat non-clears,
     *  clears compare by time, others by progress, then by score. */
    fun compare(a: WeaveResult?, b: WeaveResult?): Int {
        // If both are null the result is 0. Otherwise the side that is not null ranks higher.
        if (a == null || b == null) return (if (a != null) 1 else 0) - (if (b != null) 1 else 0)
        if (a.cleared != b.cleared) return if (a.cleared) 1 else -1
        // Among clears, the lower ms wins: for a.ms=30000 and b.ms=45000, 45000.compareTo(30000)
        // is positive, so a ranks higher.
        val speed = if (a.cleared) b.ms.compareTo(a.ms) else a.progress.compareTo(b.progress)
        return if (speed != 0) speed else a.score.compareTo(b.score)
    }

    /** The board payload, with a short checksum. */
    fun boardPayload(w: Weave): String {
        // A weekly weave must equal weekly(index) exactly, or require throws.
        require(w.seed in 0..0xFFFF_FFFF_FFFFL)
        w.weeklyIndex?.let { require(w == weekly(it)) }
        // Two empty fields are kept. The weekly field is dropped when null, so pace 1, seed 35 and
        // difficulty 0 give "1|z|0||".
        val body = listOfNotNull(
            w.pace.ordinal, w.seed.toString(36), w.difficulty.ordinal, "", "",
            w.weeklyIndex?.let { "week1:$it" },
        ).joinToString("|")
        val data = Base64.getUrlEncoder().withoutPadding().encodeToString(body.encodeToByteArray())
        // The checksum is the low 16 bits of the CRC32 of the encoded text, written as four hex
        // digits.
        val check = CRC32().apply { update(data.encodeToByteArray(), 0, data.length) }
            .value.and(0xFFFFL).toString(16).padStart(4, '0')
        return "$PREFIX$data-$check"
    }

    /**
     * Any exception, such as bad Base64, a bad number or an ordinal out of range, yields null.
     */
    fun readBoard(payload: String): Weave? = runCatching {
        if (payload.length > 210 || !payload.startsWith(PREFIX)) return@runCatching null
        // URL-safe Base64 can contain '-', so only the last '-' separates the checksum.
        val data = payload.removePrefix(PREFIX).substringBeforeLast('-')
        val body = Base64.getUrlDecoder().decode(data).decodeToString().split('|')
        if (body.size !in 5..6 || body[3].isNotEmpty() || body[4].isNotEmpty()) return@runCatching null
        // Re-encoding and comparing the result to the whole payload checks both the checksum and
        // the canonical form.
        Weave(
            Pace.entries[body[0].toInt()], body[1].toLong(36),
            Difficulty.entries[body[2].toInt()], body.getOrNull(5)?.removePrefix("week1:")?.toInt(),
        ).takeIf { boardPayload(it) == payload }
    }.getOrNull()
}
