/*
 * Renders the duel parts of the social screens with Jetpack Compose: a setup panel for choosing a
 * pace and inviting or opening a duel, a list row summarizing one shared duel, and a scorecard
 * comparing the viewer's run with the opponent's. Each composable reads a SharedDuel with the
 * viewer's uid and a uid-to-name map, derives a label from the duel's status string, owner and
 * recipient, and hands user actions back through lambdas without keeping state of its own. The
 * scorecard picks each player's result from the run records, calls GhostWeave.compare once an
 * accepted duel has both results, and passes that verdict down to the flight graphic and the two
 * PlayerStrip rows. Small helpers turn paces, weaves and millisecond times into display text.
 */
package com.soltazo.loomwing.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.soltazo.loomwing.R
import com.soltazo.loomwing.core.GhostWeave
import com.soltazo.loomwing.core.Pace
import com.soltazo.loomwing.core.Weave
import com.soltazo.loomwing.core.WeaveResult
import com.soltazo.loomwing.data.SharedDuel
import com.soltazo.loomwing.data.SocialRun
import com.soltazo.loomwing.data.opponent
import com.soltazo.loomwing.ui.CandyButton
import com.soltazo.loomwing.ui.FabricPanel
import com.soltazo.loomwing.ui.Gap
import com.soltazo.loomwing.ui.Glyph
import com.soltazo.loomwing.ui.GlyphIcon
import com.soltazo.loomwing.ui.StitchMeter
import com.soltazo.loomwing.ui.Tag
import com.soltazo.loomwing.ui.diffName
import com.soltazo.loomwing.ui.theme.Loom

/**
 * The when is exhaustive over Pace with no else branch, so adding a Pace entry stops this from
 * compiling until it gets a string resource.
 */
@Composable
fun paceName(p: Pace): String = stringResource(
    when (p) {
        Pace.GENTLE -> R.string.pace_GENTLE
        Pace.BRISK -> R.string.pace_BRISK
        Pace.GALE -> R.string.pace_GALE
    }
)

/**
 * Any weave with a non-null weeklyIndex, whatever its value, shows the shared weekly title instead
 * of its pace, so different weekly weaves read the same.
 */
@Composable
fun weaveName(w: Weave): String = if (w.weeklyIndex != null) {
    stringResource(R.string.weekly_title)
} else {
    paceName(w.pace)
}

/**
 * Splits milliseconds into minutes, seconds within the minute and milliseconds, padding the last
 * two; for example 83456 gives 1:23.456. Minutes are not folded into hours, so 3600000 gives
 * 60:00.000.
 */
fun duelTime(ms: Int): String =
    "%d:%02d.%03d".format(ms / 60_000, ms / 1000 % 60, ms % 1000)

@Composable
fun SecondaryAction(
    label: String,
    enabled: Boolean,
    icon: Glyph? = null,
    modifier: Modifier = Modifier.fillMaxWidth(),
    onClick: () -> Unit
) {
    // Only forwards its arguments to CandyButton as a full-width cream button with ink content.
    CandyButton(
        label,
        onClick,
        modifier,
        Loom.cream,
        Loom.ink,
        icon = icon,
        enabled = enabled
    )
}

@Composable
fun DuelSetup(
    pace: Pace,
    weekly: Weave?,
    enabled: Boolean,
    onPace: (Pace) -> Unit,
    onInvite: () -> Unit,
    onOpen: () -> Unit,
    onJoin: (() -> Unit)? = null
) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        // The flight graphic follows the weekly weave's pace when one is given, otherwise the
        // chosen pace, so the pace argument has no visible effect for weekly duels.
        DuelFlight(weekly?.pace?.ordinal ?: pace.ordinal)
        if (weekly == null) {
            // Picker indices line up with Pace.entries because the labels and onSelect both go
            // through that same list, and selected uses the ordinal for the same reason.
            RibbonPicker(
                labels = Pace.entries.map { paceName(it) },
                selected = pace.ordinal,
                enabled = enabled,
                onPick = { onPace(Pace.entries[it]) }
            )
        } else {
            Tag(
                stringResource(R.string.weekly_title),
                icon = Glyph.LOOM,
                big = true
            )
        }
        Gap(10.dp)
        CandyButton(
            stringResource(R.string.social_invite_friend),
            onInvite,
            Modifier.fillMaxWidth(),
            icon = Glyph.LETTER,
            enabled = enabled
        )
        Gap(8.dp)
        val open = SocialAction(stringResource(R.string.social_create_code), Glyph.SHARE, onOpen)
        // Without a join callback the rail holds only the create-code action; with one it holds
        // both, and enabled applies to the whole rail.
        if (onJoin == null) {
            ActionRail(arrayOf(open), enabled = enabled)
        } else {
            ActionRail(
                arrayOf(open,
                SocialAction(stringResource(R.string.social_join_duel), Glyph.COPY, onJoin)),
                enabled = enabled
            )
        }
    }
}

@Composable
fun DuelRow(duel: SharedDuel, uid: String, names: Map<String, String>, onClick: () -> Unit) {
    val opponent = duel.opponent(uid)
    // Incoming means the duel still waits for an answer and the viewer is its recipient.
    val incoming = duel.status == "pending" && duel.recipient == uid
    // Branch order decides the label: an incoming duel wins over everything, then declined and
    // accepted, and only after those does a missing opponent mean waiting. For example a pending
    // duel sent to someone else with a known opponent falls through to social_pending.
    val state = when {
        incoming -> R.string.social_incoming
        duel.status == "declined" -> R.string.social_declined
        duel.status == "accepted" -> R.string.social_accepted
        opponent == null -> R.string.social_waiting
        else -> R.string.social_pending
    }
    FabricPanel(
        Modifier.fillMaxWidth(),
        color = if (incoming) Loom.ribbon else Loom.paper,
        onClick = onClick
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            GlyphIcon(if (incoming) Glyph.LETTER else Glyph.KITE, Loom.kiteDeep, Modifier.size(28.dp))
            Column(Modifier.weight(1f)) {
                // A known opponent shows their name from names, or the generic player label when
                // the map lacks it; no opponent at all shows the open-duel label.
                Text(
                    opponent?.let { names[it] ?: stringResource(R.string.social_player) }
                        ?: stringResource(R.string.social_open_duel),
                    color = Loom.ink,
                    style = MaterialTheme.typography.titleLarge,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    "${weaveName(duel.duel)} \u00B7 ${stringResource(state)}",
                    color = Loom.inkSoft,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            GlyphIcon(Glyph.PLAY, Loom.ink, Modifier.size(22.dp))
        }
    }
}

@Composable
fun DuelScorecard(
    duel: SharedDuel,
    uid: String,
    names: Map<String, String>,
    records: List<SocialRun>,
    enabled: Boolean,
    onRematch: (String) -> Unit
) {
    val opponent = duel.opponent(uid)
    // With no opponent, a viewer who is not the owner sees the owner's name, while the owner sees
    // the waiting label.
    val opponentName = opponent?.let { names[it] ?: stringResource(R.string.social_player) }
        ?: if (uid != duel.owner) names[duel.owner] ?: stringResource(R.string.social_player)
        else stringResource(R.string.social_waiting)
    // Only the first record matching each uid is used; later records for the same player are
    // ignored.
    val mine = records.firstOrNull { it.uid == uid }?.result
    val theirs = records.firstOrNull { it.uid == opponent }?.result
    // Resolved needs an accepted duel, both results and an opponent; these non-null checks are
    // what keep the compare on the next line and the checkNotNull in the rematch button from throwing.
    val resolved = duel.status == "accepted" && mine != null && theirs != null && opponent != null
    // A positive verdict means the viewer won and a negative one that the opponent did, as the
    // heading and strips read it; unresolved duels use 0 so neither strip is marked as winner.
    val verdict = if (resolved) GhostWeave.compare(mine, theirs) else 0
    // The level target is recomputed only when the weave changes; it is shown as a percentage and
    // used as the meter's pass mark.
    val target = remember(duel.duel) { GhostWeave.level(duel.duel).target }
    // Outcomes come first, then declined, then a pending duel seen by anyone but the owner, then
    // open duels with a blank recipient. Unlike DuelRow, incoming here is judged by ownership, not
    // by matching the recipient. For example an accepted duel where only the viewer has played is
    // unresolved and reaches duel_waiting; if neither has played it ends at social_your_turn.
    val heading = when {
        resolved && verdict > 0 -> stringResource(R.string.duel_won)
        resolved && verdict < 0 -> stringResource(R.string.duel_lost, opponentName)
        resolved -> stringResource(R.string.duel_tie)
        duel.status == "declined" -> stringResource(R.string.social_declined)
        duel.status == "pending" && uid != duel.owner -> stringResource(R.string.social_incoming)
        duel.recipient.isBlank() -> stringResource(R.string.social_open_duel)
        duel.status == "pending" -> stringResource(R.string.social_pending)
        mine != null -> stringResource(R.string.duel_waiting)
        else -> stringResource(R.string.social_your_turn)
    }

    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            heading,
            color = Loom.kiteDeep,
            style = MaterialTheme.typography.headlineMedium,
            textAlign = TextAlign.Center
        )
        // Declined duels skip the weave details and the flight graphic.
        if (duel.status != "declined") {
            Text(
                "${weaveName(duel.duel)} \u00B7 ${stringResource(diffName(duel.duel.difficulty))} \u00B7 $target%",
                color = Loom.inkSoft,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center
            )
            DuelFlight(duel.duel.pace.ordinal, true, verdict)
        }
        // Nobody has played yet (or the duel was declined): show only the two names.
        if (mine == null && theirs == null || duel.status == "declined") {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                listOf(
                    stringResource(R.string.duel_you),
                    opponentName
                ).forEach {
                    Text(
                        it,
                        Modifier.weight(1f),
                        color = Loom.ink,
                        style = MaterialTheme.typography.titleLarge,
                        textAlign = TextAlign.Center,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        } else {
            // Each strip marks its own player as winner from the sign of the verdict, so a tie or
            // an unresolved duel stars neither.
            PlayerStrip(stringResource(R.string.duel_you), mine, target, verdict > 0)
            PlayerStrip(opponentName, theirs, target, verdict < 0)
        }
        if (resolved) {
            Gap(12.dp)
            // The click lambda is remembered per opponent and callback so the button keeps a
            // stable instance across recompositions; checkNotNull cannot fail because this block
            // runs only when resolved, which requires an opponent.
            CandyButton(
                stringResource(R.string.duel_rematch),
                remember(opponent, onRematch) { { onRematch(checkNotNull(opponent)) } },
                Modifier.fillMaxWidth(),
                icon = Glyph.RETRY,
                enabled = enabled
            )
        }
    }
}

/**
 * A null result means the player has not run this duel yet and replaces the figures and meter with
 * a not-played line.
 */
@Composable
private fun PlayerStrip(name: String, result: WeaveResult?, target: Int, won: Boolean) {
    Column(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The star and its spacer appear only for the winner, which shifts that name to the
            // right.
            if (won) {
                GlyphIcon(Glyph.STAR, Loom.star, Modifier.size(24.dp))
                Spacer(Modifier.width(6.dp))
            }
            Text(
                name,
                Modifier.weight(1f),
                color = Loom.ink,
                style = MaterialTheme.typography.titleLarge,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // The trailing figure is the finishing time for a cleared run and the reached
            // percentage otherwise.
            result?.let {
                Text(
                    if (it.cleared) duelTime(it.ms) else "${it.progress}%",
                    color = if (won) Loom.kiteDeep else Loom.ink,
                    style = MaterialTheme.typography.titleMedium
                )
            }
        }
        if (result == null) {
            Text(stringResource(R.string.duel_not_played), color = Loom.inkSoft)
        } else {
            // The subline shows progress for cleared runs or the unfinished label, then the score
            // with the default locale's grouping, such as 12345 as 12,345 in English.
            Text(
                "${if (result.cleared) "${result.progress}%" else stringResource(R.string.social_unfinished)} \u00B7 ${stringResource(R.string.duel_points, "%,d".format(result.score))}",
                color = Loom.inkSoft,
                style = MaterialTheme.typography.bodyMedium
            )
            Gap(5.dp)
            // Progress and target are percentages scaled to 0..1 for the meter, so a target of 80
            // places the pass mark at 0.8.
            StitchMeter(
                fraction = result.progress / 100f,
                color = if (won) Loom.ribbon else Loom.kite,
                modifier = Modifier.fillMaxWidth(),
                notch = target / 100f
            )
        }
    }
}
