/*
 * Orders snapshots newest first by their createdAt timestamp.
 */
package com.soltazo.loomwing.data

import com.google.firebase.firestore.DocumentSnapshot
import kotlin.comparisons.compareValues

internal class CreatedAtDescendingComparator : Comparator<DocumentSnapshot> {
    /**
     * The arguments are swapped for descending order, which also puts snapshots without createdAt
     * last.
     */
    override fun compare(left: DocumentSnapshot, right: DocumentSnapshot): Int =
        compareValues(right.getTimestamp("createdAt"), left.getTimestamp("createdAt"))
}
