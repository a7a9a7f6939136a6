/*
 * Maps each mastery mark to the string resource id of its label.
 */
package com.soltazo.loomwing.ui.screens

import com.soltazo.loomwing.R
import com.soltazo.loomwing.core.MasteryMark

// String resource for a mastery mark's label.
fun masteryLabel(mark: MasteryMark): Int =
    when (mark) {
        // This when has no else branch, so any new mark needs its own case here.
        MasteryMark.EFFICIENT -> R.string.mastery_efficient
        MasteryMark.GRAND -> R.string.mastery_grand
        MasteryMark.FLAWLESS -> R.string.mastery_flawless
        MasteryMark.KNOT -> R.string.mastery_knot
    }
