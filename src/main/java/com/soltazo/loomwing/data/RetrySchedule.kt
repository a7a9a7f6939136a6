/*
 * Keeps a retry deadline and the last wait for each run token. next and waitMillis consider only
 * the unpaused runs of the given uid.
 */
package com.soltazo.loomwing.data

/** Failure-only retry backoff that never blocks another account's due run. */
class RetrySchedule {
    private val deadlines = mutableMapOf<String, Pair<Long, Long>>()

    fun retain(items: List<PendingSocialRun>) {
        deadlines.keys.retainAll(items.map { it.token }.toSet())
    }

    fun next(items: List<PendingSocialRun>, uid: String?, now: Long): PendingSocialRun? =
        items.firstOrNull { it.uid == uid && !it.paused && (deadlines[it.token]?.first ?: 0L) <= now }

    fun reconnect() = deadlines.clear()

    /**
     * A token with no deadline yields 1 ms, and the result is null when the uid has no unpaused
     * runs.
     */
    fun waitMillis(items: List<PendingSocialRun>, uid: String?, now: Long): Long? =
        items.filter { it.uid == uid && !it.paused }
            .minOfOrNull { ((deadlines[it.token]?.first ?: now) - now).coerceAtLeast(1) }

    fun failed(token: String, now: Long) {
        // The wait doubles from 4 s and is capped at 300 s: 8, 16, 32 and so on up to 256 s, then
        // 300 s.
        val wait = ((deadlines[token]?.second ?: 4_000L) * 2).coerceAtMost(300_000L)
        deadlines[token] = now + wait to wait
    }
}
