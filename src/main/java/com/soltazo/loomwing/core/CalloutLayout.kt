/*
 * Sizes and positions a rectangular callout inside a viewport with an inset margin. fit gives a
 * uniform scale; place centres a box on a point and clamps its corner into the inset area.
 */
package com.soltazo.loomwing.core

import kotlin.math.min

object CalloutLayout {
    fun fit(
        width: Float,
        height: Float,
        viewportWidth: Float,
        viewportHeight: Float,
        inset: Float,
    ): Float {
        // The floor of 1 stops the result going to zero or below when the inset is more than half
        // the viewport.
        val availableWidth = (viewportWidth - 2f * inset).coerceAtLeast(1f)
        val availableHeight = (viewportHeight - 2f * inset).coerceAtLeast(1f)
        // One shared scale keeps the aspect ratio; the result never exceeds 1.
        return min(
            1f,
            min(
                availableWidth / width.coerceAtLeast(1f),
                availableHeight / height.coerceAtLeast(1f),
            ),
        )
    }

    fun place(
        x: Float,
        y: Float,
        width: Float,
        height: Float,
        viewportWidth: Float,
        viewportHeight: Float,
        inset: Float,
    ): CalloutBounds {
        val minimumX = inset
        // If the box is wider than the room, the maximum collapses to the inset. For example,
        // viewport 100, width 90 and inset 10 give a maximum of 0, raised to 10, which pins the
        // box left.
        val maximumX = (viewportWidth - width - inset).coerceAtLeast(minimumX)
        val minimumY = inset
        val maximumY = (viewportHeight - height - inset).coerceAtLeast(minimumY)
        return CalloutBounds(
            (x - width / 2f).coerceIn(minimumX, maximumX),
            (y - height / 2f).coerceIn(minimumY, maximumY),
            width,
            height,
        )
    }
}
