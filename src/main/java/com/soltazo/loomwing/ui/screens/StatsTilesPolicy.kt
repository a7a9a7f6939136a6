/*
 * Lays out the children as a two-column grid of equal cells, filled left to right and then
 * downward. Each cell is half the width less one gap, and as tall as the tallest child.
 */
package com.soltazo.loomwing.ui.screens

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

/** 统计条目两列排列。 */
internal object StatsTilesPolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult {
        // Capped at maxWidth so that columnWidth never goes negative when the parent is very
        // narrow.
        val gap = 10.dp.roundToPx().coerceAtMost(constraints.maxWidth)
        val columnWidth = (constraints.maxWidth - gap) / 2
        // 所有条目统一使用最高条目的高度
        val height = measurables.maxOf { it.maxIntrinsicHeight(columnWidth) }
        val cards = measurables.map { measurable ->
            measurable.measure(
                Constraints.fixed(
                    width = columnWidth,
                    height = height
                )
            )
        }
        // Rounds up, so five cards give three rows. With height 40 and gap 10, the layout is
        // 3*40+2*10=140 tall.
        val rows = (cards.size + 1) / 2
        return layout(constraints.maxWidth, rows * height + (rows - 1) * gap) {
            for (index in cards.indices) {
                // Even indices go in the left column and odd ones in the right; index 3 sits at
                // x=columnWidth+gap, y=height+gap.
                cards[index].placeRelative(
                    x = index % 2 * (columnWidth + gap),
                    y = index / 2 * (height + gap)
                )
            }
        }
    }
}
