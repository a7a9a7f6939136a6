/*
 * Turns core enums into localized text for the maker screen and starts play of a saved made loom.
 * playMade loads the loom's design, gives up quietly if it is missing or has problems, and
 * otherwise hands the id and design to MadePlay before navigating to the play route in MADE mode.
 * The name helpers are composable because stringResource reads resources from the current
 * composition.
 */
package com.soltazo.loomwing.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavHostController
import com.soltazo.loomwing.R
import com.soltazo.loomwing.core.Design
import com.soltazo.loomwing.core.Maker
import com.soltazo.loomwing.core.Mirror
import com.soltazo.loomwing.core.Mode
import com.soltazo.loomwing.core.Problem
import com.soltazo.loomwing.core.Tool
import com.soltazo.loomwing.data.MadeLoom
import com.soltazo.loomwing.data.MadeShelf
import com.soltazo.loomwing.ui.Routes

// Starts a made loom only when its design loads and has no problems.
private fun playMade(nav: NavHostController, m: MadeLoom) {
    val d: Design = MadeShelf.design(m) ?: return
    if (Maker.problems(d).isNotEmpty()) return
    // The route carries only the mode and 0, so the loom id and design reach play through
    // MadePlay.
    MadePlay.start(m.id, d)
    nav.navigate(Routes.play(Mode.MADE, 0))
}

@Composable
private fun problemText(p: Problem): String = when (p) {
    Problem.NO_CREATURES -> stringResource(R.string.problem_NO_CREATURES)
    // The problem's n value fills the string's placeholder.
    Problem.TOO_MANY_CREATURES -> stringResource(R.string.problem_TOO_MANY_CREATURES, p.n)
    Problem.TOO_MANY_SHAPES -> stringResource(R.string.problem_TOO_MANY_SHAPES, p.n)
    // n is passed as text with a percent sign, so 40 arrives as "40%".
    Problem.TOO_WOVEN -> stringResource(R.string.problem_TOO_WOVEN, "${p.n}%")
    Problem.SKY_SPLIT -> stringResource(R.string.problem_SKY_SPLIT)
    Problem.NO_ROOM -> stringResource(R.string.problem_NO_ROOM)
}

// A null tool stands for the eraser.
@Composable
private fun toolName(t: Tool?): String = stringResource(
    when (t) {
        Tool.BLOCK -> R.string.tool_BLOCK
        Tool.BAR -> R.string.tool_BAR
        Tool.POST -> R.string.tool_POST
        Tool.DISC -> R.string.tool_DISC
        Tool.DIAMOND -> R.string.tool_DIAMOND
        Tool.RING -> R.string.tool_RING
        Tool.CROSS -> R.string.tool_CROSS
        null -> R.string.tool_ERASE
    },
)

@Composable
private fun mirrorName(m: Mirror): String = stringResource(
    when (m) {
        Mirror.NONE -> R.string.mirror_NONE
        Mirror.SIDES -> R.string.mirror_SIDES
        Mirror.ENDS -> R.string.mirror_ENDS
        Mirror.FOUR -> R.string.mirror_FOUR
    },
)
