/*
 * Turns a stream of pointer positions into four-way swipe headings by measuring each move from an
 * anchor, which jumps to the current point whenever a heading commits. Once any heading fires, the
 * release no longer reports null.
 */
package com.soltazo.loomwing.ui.screens

import androidx.compose.ui.geometry.Offset
import com.soltazo.loomwing.core.Dir
import kotlin.math.abs

internal class SwipeHeading(
    private var anchor: Offset,
    private val threshold: Float,
) {
    /**
     * Never reset, so each instance serves one gesture only.
     */
    private var swiped = false

    // Reports each committed swipe direction via [onHeading], and null on release
    // when no swipe was committed (a plain tap).
    fun sample(position: Offset, pressed: Boolean, onHeading: (Dir?) -> Unit) {
        // dominant-axis snap + re-anchor on commit
        val delta = position - anchor
        if (delta.getDistance() > threshold) {
            // Ties go vertical: a delta of (10, 10) reports DOWN.
            val dir = if (abs(delta.x) > abs(delta.y))
                if (delta.x > 0f) Dir.RIGHT else Dir.LEFT
            else
                if (delta.y > 0f) Dir.DOWN else Dir.UP
            onHeading(dir)
            anchor = position     // continuous steering without lifting
            swiped = true
        }
        // a release without a committed swipe reports null
        if (!pressed && !swiped) onHeading(null)
    }
}
