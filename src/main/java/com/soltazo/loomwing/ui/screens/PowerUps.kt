/*
 * Renders the power-up spools in four forms: a button, reference rows, a compact hint card and a
 * full-screen guide overlay. spoolEffect builds each spool's description text, and SpoolRow and
 * SpoolHint both display it. SpoolArt draws the spool icon for every one of these views.
 * PowerUpGuide stacks one SpoolRow per SpoolKind entry over a dimmed scrim, and supplying onTry
 * turns those rows into tappable practice entries.
 */
package com.soltazo.loomwing.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.soltazo.loomwing.R
import com.soltazo.loomwing.core.Difficulty
import com.soltazo.loomwing.core.Rules
import com.soltazo.loomwing.core.SpoolKind
import com.soltazo.loomwing.game.drawSpool
import com.soltazo.loomwing.ui.FabricPanel
import com.soltazo.loomwing.ui.Gap
import com.soltazo.loomwing.ui.Glyph
import com.soltazo.loomwing.ui.GlyphIcon
import com.soltazo.loomwing.ui.RoundButton
import com.soltazo.loomwing.ui.rememberTap
import com.soltazo.loomwing.ui.spoolDesc
import com.soltazo.loomwing.ui.spoolName
import com.soltazo.loomwing.ui.theme.Loom
import kotlin.math.round

/**
 * The when is exhaustive over SpoolKind. Each kind's description string gets its number as a
 * format argument; LIFE and MYSTERY get none. Only the GOLD value depends on difficulty.
 */
@Composable
fun spoolEffect(kind: SpoolKind, difficulty: Difficulty): String = when (kind) {
    // The bonus is 1500 times the difficulty score, rounded, then formatted with grouping
    // separators for the default locale. For example, a score of 1.5 gives 2250, which shows as
    // "2,250".
    SpoolKind.GOLD -> stringResource(spoolDesc(kind), "%,d".format(round(Rules.GOLD_POINTS * difficulty.score).toInt()))
    SpoolKind.TIME -> stringResource(spoolDesc(kind), Rules.TIME_SECONDS)
    SpoolKind.FROST -> stringResource(spoolDesc(kind), Rules.FROST_SECONDS)
    SpoolKind.GUST -> stringResource(spoolDesc(kind), Rules.GUST_SECONDS)
    SpoolKind.WAX -> stringResource(spoolDesc(kind), Rules.WAX_SECONDS)
    SpoolKind.LIFE, SpoolKind.MYSTERY -> stringResource(spoolDesc(kind))
}

/**
 * Draws at the canvas centre with a radius of 0.315 of the smaller side, so a 46dp box gets about
 * a 14.5dp radius. It adds no semantics, so callers attach any content description themselves.
 */
@Composable
private fun SpoolArt(kind: SpoolKind, modifier: Modifier) {
    Canvas(modifier) {
        drawSpool(
            center,
            size.minDimension * 0.315f,
            kind,
            0f,
        )
    }
}

/**
 * The compact form is a 54dp tile with a 27dp corner radius, half its size, so it renders round.
 * It shows only the gold spool, so the label moves into contentDescription for screen readers. The
 * full form shows the label as visible text instead.
 */
@Composable
fun PowerUpButton(onClick: () -> Unit, compact: Boolean = false) {
    val label = stringResource(R.string.power_ups)
    val modifier = if (compact) Modifier.size(54.dp).semantics { contentDescription = label } else Modifier.fillMaxWidth()
    FabricPanel(
        modifier = modifier,
        color = Loom.cream,
        onClick = onClick,
        radius = if (compact) 27.dp else 19.dp,
    ) {
        if (compact) {
            SpoolArt(SpoolKind.GOLD, Modifier.size(38.dp).align(Alignment.Center))
        } else {
            Row(
                Modifier.fillMaxWidth().heightIn(min = 52.dp).padding(horizontal = 14.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The negative spacing makes the three 29dp spools overlap into a small cluster.
                Row(horizontalArrangement = Arrangement.spacedBy((-7).dp), verticalAlignment = Alignment.Top) {
                    listOf(SpoolKind.FROST, SpoolKind.GOLD, SpoolKind.GUST).forEach { k ->
                        SpoolArt(k, Modifier.size(29.dp))
                    }
                }
                Spacer(Modifier.width(8.dp))
                Text(label, style = MaterialTheme.typography.titleMedium, color = Loom.ink)
            }
        }
    }
}

/** One reference row. Static when [onTry] is null; a tappable practice row when it's set. */
@Composable
fun SpoolRow(kind: SpoolKind, difficulty: Difficulty, onTry: ((SpoolKind) -> Unit)? = null) {
    // The row is clickable only when onTry is supplied. Otherwise it is a plain static reference
    // line.
    val tap = if (onTry != null) Modifier.clickable(role = Role.Button, onClick = rememberTap { onTry(kind) }) else Modifier
    Row(
        Modifier
            .fillMaxWidth()
            .then(tap)
            .semantics(mergeDescendants = true) {}
            .padding(horizontal = 6.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SpoolArt(kind, Modifier.size(46.dp))
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(stringResource(spoolName(kind)), style = MaterialTheme.typography.titleMedium, color = Loom.ink)
            Text(spoolEffect(kind, difficulty), style = MaterialTheme.typography.bodyMedium, color = Loom.inkSoft)
        }
        // The play glyph marks rows that start practice, so it appears only alongside the click
        // handler.
        if (onTry != null) {
            GlyphIcon(Glyph.PLAY, Loom.kiteDeep, Modifier.size(20.dp))
        }
    }
}

/** Non-blocking hint card without a scrim. */
@Composable
fun SpoolHint(kind: SpoolKind, difficulty: Difficulty) {
    FabricPanel(color = Loom.cream, radius = 20.dp) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 9.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The card shows no name text, so the spool name becomes the icon's content
            // description.
            val s = stringResource(spoolName(kind))
            SpoolArt(kind, Modifier.size(36.dp).semantics { contentDescription = s })
            // A non-filling weight lets long text wrap within the remaining width. Short text
            // stays at its natural width, so the centred arrangement keeps the icon and text
            // grouped in the middle.
            Text(
                spoolEffect(kind, difficulty),
                Modifier.weight(1f, false),
                style = MaterialTheme.typography.bodyMedium,
                color = Loom.ink,
            )
        }
    }
}

@Composable
fun PowerUpGuide(difficulty: Difficulty, onClose: () -> Unit, onTry: ((SpoolKind) -> Unit)? = null) {
    // The system back gesture closes the guide the same way the back button does.
    BackHandler(onBack = onClose)
    // This interaction source is used with a null indication, so the scrim can take clicks without
    // showing ripples.
    val src = remember { MutableInteractionSource() }
    // The empty clickable on the full-screen scrim consumes taps so they do not reach the content
    // underneath. Tapping outside the panel does nothing; only back or the back button closes the
    // guide.
    Box(
        Modifier.fillMaxSize().background(Loom.ink.copy(alpha = 0.65f))
            .clickable(interactionSource = src, indication = null) {}
            .statusBarsPadding().navigationBarsPadding().padding(16.dp),
        contentAlignment = Alignment.Center,
    ) {
        FabricPanel(Modifier.widthIn(max = 460.dp).fillMaxWidth()) {
            Column(Modifier.padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    RoundButton(Glyph.BACK, stringResource(R.string.back), onClose)
                    Text(stringResource(R.string.power_ups), style = MaterialTheme.typography.headlineMedium, color = Loom.ink)
                }
                Gap(8.dp)
                // The unfilled weight lets the list shrink to its content but cap at the panel's
                // remaining height, scrolling when the rows overflow.
                Column(Modifier.weight(1f, false).verticalScroll(rememberScrollState())) {
                    // The intro line switches to practice wording when rows are tappable.
                    Text(
                        stringResource(if (onTry == null) R.string.ht_4_b else R.string.power_practice),
                        Modifier.padding(horizontal = 6.dp, vertical = 4.dp),
                        style = MaterialTheme.typography.bodyMedium, color = Loom.inkSoft,
                    )
                    // A faint divider goes before every row except the first, so separators appear
                    // only between rows.
                    SpoolKind.entries.forEachIndexed { i, k ->
                        if (i > 0) Box(
                            Modifier.fillMaxWidth().padding(horizontal = 6.dp).height(1.dp)
                                .background(Loom.wood.copy(alpha = 0.45f)),
                        )
                        SpoolRow(k, difficulty, onTry)
                    }
                }
            }
        }
    }
}
