/*
 * Shows a level's star goal and, after a try, a retry hint. StarGoalLine builds the shared row:
 * the star ceiling, the patch threshold from starTarget(target) and the condition text. StarRibbon
 * puts that row on a cream panel, and StarGuide adds a centered note under it. StarRecap checks
 * progress against the same starTarget threshold and picks one of three retry messages. showsStars
 * is false for free or duel levels.
 */
package com.soltazo.loomwing.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.soltazo.loomwing.R
import com.soltazo.loomwing.core.Level
import com.soltazo.loomwing.core.starTarget
import com.soltazo.loomwing.ui.FabricPanel
import com.soltazo.loomwing.ui.Gap
import com.soltazo.loomwing.ui.Stars
import com.soltazo.loomwing.ui.theme.Loom

/** Whether this level takes part in the star system: neither free nor a duel. */
val Level.showsStars: Boolean get() = !free && !duel

/** One row with the star ceiling, the patch target and the condition. Both
 * condition *and* reward carry the distinction: a lost kite caps the result
 * at two stars instead of a flawless three. */
@Composable
private fun StarGoalLine(target: Int, lostKite: Boolean) {
    // A lost kite lowers the ceiling to 2. Both the icons and their spoken description use this
    // one value, so they cannot disagree.
    val ceiling = if (lostKite) 2 else 3
    val stars = stringResource(R.string.star_ceiling, ceiling)
    // mergeDescendants makes accessibility read the star description and both texts as one node.
    Row(
        modifier = Modifier.fillMaxWidth()
            .semantics(mergeDescendants = true) { },
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icons carry no text of their own, so the ceiling string becomes their content
        // description.
        Stars(ceiling, Modifier.semantics { contentDescription = stars }, size = 19.dp)
        Text(
            text = "${starTarget(target)}%+",
            color = Loom.ink,
            style = MaterialTheme.typography.titleLarge,
        )
        // weight(1f, fill = false) lets the condition text take the leftover width and wrap,
        // without pushing the other two items out. When the text is short, it does not stretch.
        Text(
            text = stringResource(
                if (lostKite) R.string.star_kite_lost else R.string.goal_flawless,
            ),
            modifier = Modifier.weight(1f, fill = false),
            color = if (lostKite) Loom.kiteDeep else Loom.ink,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/** The goal line on a cream panel. */
@Composable
fun StarRibbon(target: Int, lostKite: Boolean) {
    FabricPanel(color = Loom.cream, radius = 20.dp) {
        Box(
            modifier = Modifier.padding(horizontal = 15.dp, vertical = 12.dp),
            contentAlignment = Alignment.TopStart,
        ) { StarGoalLine(target, lostKite) }
    }
}

/** The goal line followed by a centered note with the level's target and the
 * patch size needed for the stars. */
@Composable
fun StarGuide(target: Int, lostKite: Boolean) {
    StarGoalLine(target, lostKite)
    Gap(6.dp)
    // Shows the raw target next to the starTarget threshold, so the player sees both numbers.
    Text(
        text = stringResource(
            R.string.star_last_patch, "$target%", "${starTarget(target)}%",
        ),
        modifier = Modifier.fillMaxWidth(),
        color = Loom.inkSoft,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/** Retry hint: how far the patch fell short, and whether the kite was lost.
 * Shows nothing when the target was reached with the kite kept. */
@Composable
fun StarRecap(target: Int, progress: Int, lostKite: Boolean) {
    val condition = starTarget(target)
    // Shows nothing only when the kite was kept and progress reached the threshold. For example,
    // progress 70 against a threshold of 75 with the kite kept gives the patch message.
    if (lostKite || progress < condition) {
        // Inside this branch, progress at or above the threshold means the kite was lost, so only
        // the kite message applies.
        val line = if (progress >= condition) {
            stringResource(R.string.star_retry_kite)
        } else if (lostKite) {
            stringResource(
                R.string.star_retry_both,
                "$progress%",
                "$condition%",
            )
        } else {
            // The remaining case: short of the threshold with the kite kept.
            stringResource(R.string.star_retry_patch, "$progress%", "$condition%")
        }
        Text(
            text = line,
            modifier = Modifier.fillMaxWidth(),
            color = Loom.kiteDeep,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleMedium,
        )
        // The gap sits inside the condition, so no empty space is left when the hint is hidden.
        Gap(8.dp)
    }
}
