/*
 * Wraps another comparator and breaks its ties by document id, in reverse.
 */
package com.soltazo.loomwing.data

import com.google.firebase.firestore.DocumentSnapshot
import kotlin.comparisons.compareValues

internal class ThenByIdDescendingComparator(
    private val first: Comparator<DocumentSnapshot>,
) : Comparator<DocumentSnapshot> {
    override fun compare(left: DocumentSnapshot, right: DocumentSnapshot): Int {
        val compared = first.compare(left, right)
        // The ids are compared swapped, so when the first comparator ties, id "b" sorts before
        // "a".
        return if (compared != 0) compared else compareValues(right.id, left.id)
    }
}
