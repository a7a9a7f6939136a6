/*
 * Orders inbox messages newest first; a missing createdAt counts as time 0.
 */
package co.soltazo.id

import kotlin.comparisons.compareValues

internal class InboxByCreatedAtDesc : Comparator<InboxMessage> {
    override fun compare(a: InboxMessage, b: InboxMessage): Int =
        compareValues(b.createdAt?.time ?: 0L, a.createdAt?.time ?: 0L)
}
