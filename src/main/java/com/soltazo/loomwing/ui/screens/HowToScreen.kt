/*
 * Runs a five-page interactive tutorial in which each page builds a small Loom board and wraps it
 * in a LoomController. A turn counter alternates between a scripted demo on even turns and the
 * player's own try on odd turns. The controller is rebuilt whenever the page, turn or chosen spool
 * kind changes, and a frame loop keyed on that controller either feeds the page's demo inputs or
 * checks its completion predicate. The power-up guide pauses that loop and can jump straight to
 * the spools page with a picked kind.
 */
package com.soltazo.loomwing.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.soltazo.loomwing.AppGraph
import com.soltazo.loomwing.R
import com.soltazo.loomwing.core.Cause
import com.soltazo.loomwing.core.Creature
import com.soltazo.loomwing.core.Difficulty
import com.soltazo.loomwing.core.Dir
import com.soltazo.loomwing.core.Kind
import com.soltazo.loomwing.core.Level
import com.soltazo.loomwing.core.Loom
import com.soltazo.loomwing.core.Rules
import com.soltazo.loomwing.core.Spool
import com.soltazo.loomwing.core.SpoolKind
import com.soltazo.loomwing.core.starTarget
import com.soltazo.loomwing.data.SaveData
import com.soltazo.loomwing.game.BoardStrings
import com.soltazo.loomwing.game.LoomController
import com.soltazo.loomwing.game.Phase
import com.soltazo.loomwing.ui.CandyButton
import com.soltazo.loomwing.ui.Display
import com.soltazo.loomwing.ui.FabricPanel
import com.soltazo.loomwing.ui.Glyph
import com.soltazo.loomwing.ui.RoundButton
import com.soltazo.loomwing.ui.SkyScene
import com.soltazo.loomwing.ui.StarGlyph
import com.soltazo.loomwing.ui.Tag
import com.soltazo.loomwing.ui.causePop
import com.soltazo.loomwing.ui.theme.look
import com.soltazo.loomwing.ui.theme.Loom as LoomColors

/** Demo path for the star page: up, left, then down. */
internal val starDemo = listOf(
    Dir.UP to 38, Dir.LEFT to 21, Dir.DOWN to 40,
)

/**
 * Builds the tutorial Level with fixed values; only the target varies, defaulting to 70, while the
 * star page passes 20.
 */
private fun tut(target: Int = 70) = Level(
    "tutorial", 0, 1, -1, emptyList(),
    0, 0, 0, 0, 5f, 999, target,
)

/**
 * Adds a creature to this board and returns the same Loom, so setup lambdas can chain several
 * adds.
 */
private fun Loom.add(kind: Kind, x: Float, y: Float, vx: Float = 0f, vy: Float = 0f) = apply { creatures.add(Creature(kind, x, y, vx, vy)) }

/**
 * Each page supplies, in order, a title, a body, a board factory, a demo script of direction and
 * duration pairs, and a predicate over the controller that marks the try as solved.
 */
private val PAGES = listOf(
    Page(
        R.string.ht_1_t, R.string.ht_1_b,
        { Loom(tut(), seed = 1).add(Kind.SNAG, x = 44.5f, y = 12.5f, vx = 2f, vy = 2f) },
        listOf(Dir.UP to 16, Dir.RIGHT to 10, Dir.DOWN to 16), { it.tally.captures >= 1 },
    ),
    Page(
        R.string.ht_2_t, R.string.ht_2_b,
        { Loom(tut(), seed = 2).add(Kind.SNAG, x = 40.5f, y = 14.5f, vx = 4f, vy = 3.5f).add(Kind.SNAG, x = 12.5f, y = 30.5f, vx = -3.5f, vy = 4f) },
        listOf(Dir.UP to 7, Dir.LEFT to 6, Dir.DOWN to 7), { it.tally.captures >= 2 },
    ),
    Page(
        R.string.ht_3_t, R.string.ht_3_b,
        {
            // Starts the kite at (9, 1) beside a stationary snag at (5, 5) and a moving one; the
            // page is solved on the first knot.
            Loom(tut(), seed = 3)
                .add(Kind.SNAG, x = 5f, y = 5f)
                .add(Kind.SNAG, x = 40.5f, y = 36.5f, vx = 3f, vy = 3f)
                .apply { kite.x = 9; kite.y = 1 }
        },
        listOf(Dir.DOWN to 9, Dir.LEFT to 8), { it.tally.knots >= 1 },
    ),
    Page(
        R.string.ht_4_t, R.string.ht_4_b,
        { spoolLesson(SpoolKind.GOLD) },
        listOf(Dir.UP to 15, Dir.RIGHT to 2, Dir.DOWN to 15), { it.tally.spools >= 1 },
    ),
    Page(
        R.string.ht_5_t, R.string.ht_5_b,
        ::starLesson, starDemo,
        { it.sim.result?.stars == 3 },
    ),
)

/**
 * Uses target 20, so the last page's body and tag show 20% alongside starTarget(20).
 */
internal fun starLesson(): Loom = Loom(tut(20), seed = 5)
    .add(Kind.SNAG, x = 46.5f, y = 10.5f, vx = 3f, vy = 3f)

/**
 * Places one spool of the given kind at (28, 40), with bornAt and expiresAt equal to the 1e9f time
 * the screen gives every board.
 */
internal fun spoolLesson(kind: SpoolKind) = Loom(tut(), seed = 4).add(Kind.SNAG, x = 44.5f, y = 12.5f, vx = 3f, vy = 3f).apply {
    // The factory takes the kind so that a kind chosen in the guide can replace the page's default
    // GOLD.
    spools.add(Spool(kind, x = 28, y = 40, life = 1e9f, max = 1e9f))
}

@Composable
fun HowToScreen(graph: AppGraph, save: SaveData, nav: NavHostController) {
    // Index into PAGES; Next advances it and resets turn and solved.
    var page by remember { mutableIntStateOf(0) }
    // Parity picks the mode: even turns are demos, odd turns are the player's try.
    var turn by remember { mutableIntStateOf(0) }
    // Latches true once the page predicate holds on a try; cleared on page change, retry or guide
    // pick.
    var solved by remember { mutableStateOf(false) }
    // While true, the guide overlay shows, the frame loop skips stepping and swiping is disabled.
    var guide by remember { mutableStateOf(false) }
    // Which spool kind the spools page shows; picked in the power-up guide.
    var chosen by remember { mutableStateOf(SpoolKind.GOLD) }
    val p = PAGES[page]
    // The spools page is recognised by its title resource; it builds its board from
    // spoolLesson(chosen) and shows a SpoolRow in place of the title.
    val getting = p.title == R.string.ht_4_t
    val strings = BoardStrings(
        "", "", "",
        stringResource(R.string.pop_grand), stringResource(R.string.pop_knot),
        listOf(R.string.chain_2, R.string.chain_3, R.string.chain_4, R.string.chain_5).map { stringResource(it) },
        Cause.entries.associateWith { stringResource(causePop(it)) },
        SpoolKind.entries.associateWith { spoolEffect(it, Difficulty.STANDARD) },
    )

    // For example, turn 0 is the demo, turn 1 the first try, and retry moves 1 to 3.
    val demo = turn % 2 == 0
    // Keyed on page, turn and chosen, so each of those changes gives a fresh board and a fresh
    // controller.
    val c = remember(page, turn, chosen) {
        (if (getting) spoolLesson(chosen) else p.setup())
            .also { it.time = 1e9f }
            .let { LoomController(it, look(0), graph.sound, strings, true, save.settings.reduceMotion, false) }
    }
    val view = LocalView.current

    // Drives the demo or the player's try, one frame at a time.
    LaunchedEffect(c) {
        // The first frame only seeds last, so the first dt measures from a real frame time rather
        // than from zero.
        var last = withFrameNanos { it }; var seg = 0; var segT = 0f; var rest = 0f
        while (true) withFrameNanos { now ->
            val dt = ((now - last) / 1_000_000f).also { last = now }
            // Paused while the power-up guide is open.
            if (guide) return@withFrameNanos
            when {
                demo -> {
                    // Walks the script one segment at a time, holding each direction until its
                    // time runs out.
                    if (seg < p.demo.size) {
                        c.input = p.demo[seg].first
                        segT += dt
                        // A segment of n lasts n * 1000 / 15 ms; for example, UP to 16 holds for
                        // about 1067 ms.
                        if (segT >= p.demo[seg].second * 1000f / Rules.KITE_SPEED) { seg++; segT = 0f }
                    } else {
                        // After the script ends, input is cleared and the board keeps running for
                        // 1400 ms before turn++ makes the turn odd, which rebuilds the controller
                        // for the player's try.
                        c.input = null; rest += dt
                        if (rest > 1400f) { turn++ } // run it again, finished
                    }
                }
                // Checked only on tries and only until solved is set, so later frames do not
                // re-run the predicate.
                !solved && p.done(c) -> solved = true
            }
            // The board advances in both modes, but not while the guide is open.
            c.step(dt, view)
        }
    }

    SkyScene(look(0), quiet = true) {
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(horizontal = 14.dp)) {
            Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                RoundButton(Glyph.BACK, stringResource(R.string.back), onClick = { nav.popBackStack() })
                Row(Modifier.weight(1f), horizontalArrangement = Arrangement.Center) {
                    // Fills a star for every page up to the current one and draws the current
                    // page's star larger.
                    repeat(PAGES.size) { i -> StarGlyph(i <= page, modifier = Modifier.padding(3.dp).size(if (i == page) 22.dp else 16.dp)) }
                }
                // Opens the power-up guide.
                PowerUpButton(onClick = { guide = true }, compact = true)
            }

            // Only the last page's body takes arguments: the target and the star target, each
            // followed by a percent sign.
            val bodyText = if (page == PAGES.lastIndex) {
                stringResource(p.body, "${c.sim.target}%", "${starTarget(c.sim.target)}%")
            } else {
                stringResource(p.body)
            }
            FabricPanel(Modifier.fillMaxWidth(), LoomColors.paper) {
                Column(Modifier.padding(horizontal = 20.dp, vertical = 16.dp)) {
                    if (getting) SpoolRow(chosen, Difficulty.STANDARD)
                    else Display(stringResource(p.title), style = MaterialTheme.typography.headlineMedium, align = TextAlign.Start)
                    Text(bodyText, color = LoomColors.ink, style = MaterialTheme.typography.bodyMedium)
                }
            }

            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                val measurer = rememberTextMeasurer()
                // Reading c.frame inside the draw block ties redraws to that value when it is
                // Compose state; swipes reach the controller only on a try with the guide closed.
                Canvas(
                    Modifier.fillMaxSize().swipeHeading(
                        c, enabled = !demo && !guide,
                        onHeading = { c.input = it },
                    )
                ) { c.frame; c.draw(this, measurer, c.time, c.lastDt, 1f) }
                // Branch order matters: the demo label wins, then solved, and only after those do
                // the last page's lost, finished and target messages apply.
                Tag(
                    when {
                        demo -> stringResource(R.string.ht_watch)
                        solved -> stringResource(R.string.ht_good)
                        page == PAGES.lastIndex && c.lostKite -> stringResource(R.string.restart)
                        page == PAGES.lastIndex && c.phase in listOf(Phase.CEREMONY, Phase.RESULT) -> stringResource(R.string.star_lesson_retry)
                        page == PAGES.lastIndex -> stringResource(R.string.ht_5_try, "${starTarget(c.sim.target)}%")
                        else -> stringResource(R.string.ht_try)
                    },
                    modifier = Modifier.align(Alignment.TopCenter).padding(top = 6.dp),
                    color = if (solved) LoomColors.good else LoomColors.ribbon,
                    textColor = LoomColors.ink,
                    icon = if (solved) Glyph.STAR else if (demo) Glyph.PLAY else Glyph.KITE,
                    iconColor = LoomColors.ink,
                )
            }

            // Retry adds 2 to keep the turn odd, so the player gets a fresh try without replaying
            // the demo.
            Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Only while the player is trying, not during the demo.
                if (!demo) RoundButton(Glyph.RETRY, stringResource(R.string.restart), onClick = { solved = false; turn += 2 })
                // Next is enabled whether or not the page is solved; solving only recolours the
                // button. Setting turn to 0 makes every new page open with its demo.
                CandyButton(
                    stringResource(if (page == PAGES.lastIndex) R.string.ht_done else R.string.ht_next),
                    onClick = {
                        if (page == PAGES.lastIndex) nav.popBackStack()
                        else { page += 1; turn = 0; solved = false }
                    },
                    color = if (solved) LoomColors.kite else LoomColors.cream,
                    textColor = if (solved) LoomColors.cream else LoomColors.ink,
                    modifier = Modifier.weight(1f),
                )
            }
        }

        // Picking a kind in the guide selects the spools page with that kind and starts its demo
        // over.
        if (guide) PowerUpGuide(difficulty = Difficulty.STANDARD, onClose = { guide = false }) {
            chosen = it
            // The page is found by title, matching how getting identifies it, so reordering PAGES
            // still reaches the right page.
            page = PAGES.indexOfFirst { it.title == R.string.ht_4_t }
            solved = false
            // Next even turn: a fresh demo run and a rebuilt controller, even on the same page.
            turn = (turn / 2 + 1) * 2
            guide = false
        }
    }
}
