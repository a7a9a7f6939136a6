/*
 * The play screen: builds a Run for the route's mode and index, wraps each Loom in a
 * LoomController, and drives it frame by frame under a HUD. Swipes on the board steer the kite.
 * When a loom ends, the outcome is written once through Actions (stars, best, mastery, weekly and
 * daily records, free depth, made shelf, lifetime stats, firstLoomDone); online level runs and
 * duels are handed to the SocialOutbox. Overlays cover pause, the power-up guide, the clear and
 * fail cards, and the duel give-up confirmation. Every card leads on: next loom, retry, home or
 * back.
 */
package com.soltazo.loomwing.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavHostController
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlin.random.Random

import com.soltazo.loomwing.AppGraph
import com.soltazo.loomwing.R
import com.soltazo.loomwing.audio.Sfx
import com.soltazo.loomwing.audio.Sound
import com.soltazo.loomwing.core.CAMPAIGN
import com.soltazo.loomwing.core.Cause
import com.soltazo.loomwing.core.Difficulty
import com.soltazo.loomwing.core.GhostWeave
import com.soltazo.loomwing.core.LOOMS_PER_CHAPTER
import com.soltazo.loomwing.core.Level
import com.soltazo.loomwing.core.Loom
import com.soltazo.loomwing.core.Mode
import com.soltazo.loomwing.core.Rules
import com.soltazo.loomwing.core.Run
import com.soltazo.loomwing.core.SpoolKind
import com.soltazo.loomwing.core.State
import com.soltazo.loomwing.core.WeeklyLooms
import com.soltazo.loomwing.core.starTarget
import com.soltazo.loomwing.data.MadeShelf
import com.soltazo.loomwing.data.SaveData
import com.soltazo.loomwing.data.SocialLooms
import com.soltazo.loomwing.game.BoardStrings
import com.soltazo.loomwing.game.LoomController
import com.soltazo.loomwing.game.Phase
import com.soltazo.loomwing.game.Tally
import com.soltazo.loomwing.ui.Actions
import com.soltazo.loomwing.ui.CandyButton
import com.soltazo.loomwing.ui.Centered
import com.soltazo.loomwing.ui.Display
import com.soltazo.loomwing.ui.FabricPanel
import com.soltazo.loomwing.ui.Gap
import com.soltazo.loomwing.ui.Glyph
import com.soltazo.loomwing.ui.PopupAction
import com.soltazo.loomwing.ui.PopupActions
import com.soltazo.loomwing.ui.PopupViewport
import com.soltazo.loomwing.ui.RoundButton
import com.soltazo.loomwing.ui.Routes
import com.soltazo.loomwing.ui.SkyScene
import com.soltazo.loomwing.ui.Stars
import com.soltazo.loomwing.ui.StitchMeter
import com.soltazo.loomwing.ui.Tag
import com.soltazo.loomwing.ui.causeFix
import com.soltazo.loomwing.ui.causePop
import com.soltazo.loomwing.ui.causeText
import com.soltazo.loomwing.ui.chapterName
import com.soltazo.loomwing.ui.loomName
import com.soltazo.loomwing.ui.spoolName
import com.soltazo.loomwing.ui.toHome
import com.soltazo.loomwing.ui.theme.Loom as LoomColors
import com.soltazo.loomwing.ui.theme.look

/**
 * Builds the run a route asks for, or null when there is nothing to play (no made design handed
 * over, or no duel target). The weekly and duel runs use the same level, difficulty and seed as
 * GhostWeave.weekly and GhostWeave.loom, so their results compare with other players'.
 */
private fun runFor(mode: Mode, i: Int, difficulty: Difficulty): Run? = when (mode) {
    // The story index is clamped to the campaign's range: for example, i = -3 plays loom 0, and an
    // index past the end plays the last loom. Each build draws a new random seed, so a rebuilt
    // story run gets a new board.
    Mode.STORY -> Run(mode, difficulty, i.coerceIn(0, CAMPAIGN.size - 1), Random.nextLong())
    // Free weave depth has only a lower bound, so a negative index starts at depth 0.
    Mode.FREE -> Run(mode, difficulty, i.coerceAtLeast(0), Random.nextLong())
    // This yields null when MadePlay holds no level, and PlayScreen then shows NothingToPlay.
    Mode.MADE -> MadePlay.level?.let { level ->
        // An online level is played at the standard difficulty with a seed from its code, so every
        // player records on the same board.
        val online = SocialPlay.target?.takeIf { it.kind == "level" }
        // The seed comes from String.hashCode of the code, which gives the same value on every
        // device, so the same code always builds the same board at STANDARD, whatever the player's
        // setting.
        if (online != null) Run(mode, Difficulty.STANDARD, 0, online.code.hashCode().toLong(), made = level)
        else Run(mode, difficulty, 0, Random.nextLong(), made = level)
    }
    // The weekly loom ignores the player's difficulty setting; both its seed and its level come
    // from the index alone.
    Mode.WEEKLY -> Run(mode, Difficulty.STANDARD, 0, WeeklyLooms.seed(i), made = WeeklyLooms.level(i))
    // Unlike the weekly loom, the daily loom keeps the player's chosen difficulty, with its seed
    // and level still fixed by the index.
    Mode.DAILY -> Run(mode, difficulty, 0, WeeklyLooms.dailySeed(i), made = WeeklyLooms.daily(i))
    // This is null when there is no target, the target is not a duel, or it carries no board. The
    // board supplies the difficulty, the seed and the level.
    Mode.DUEL -> SocialPlay.target?.takeIf { it.kind == "duel" }?.board?.let { w ->
        Run(mode, w.difficulty, 0, w.seed, made = GhostWeave.level(w))
    }
}

/** Adds one loom's tally to the lifetime stats. */
private fun SaveData.withTally(t: Tally, cleared: Boolean): SaveData = copy(
    stats = stats.copy(
        captures = stats.captures + t.captures,
        cells = stats.cells + t.cells,
        knots = stats.knots + t.knots,
        bestChain = maxOf(stats.bestChain, t.bestChain),
        snaps = stats.snaps + t.snaps,
        looms = stats.looms + if (cleared) 1 else 0,
        spools = stats.spools + t.spools,
        grand = stats.grand + t.grand,
    ),
)

/**
 * The save change for one finished loom. Stars, best scores and marks only ever rise; duel runs
 * only add their stats, since their result goes to the outbox.
 */
private fun finishSave(mode: Mode, run: Run, loom: Loom, tally: Tally): (SaveData) -> SaveData = { s ->
    val level = loom.level
    val cleared = loom.state == State.CLEARED
    val stars = loom.result?.stars ?: 0
    val earned = loom.result?.earned ?: (loom.score - loom.startScore)
    val n = s.withTally(tally, cleared)
    when (mode) {
        // A failed story loom only adds stats. A clear keeps the higher of the saved and new
        // values per level id: for example, 2 saved stars and 1 new star stay 2. The clear also
        // sets firstLoomDone and hands the loom's marks to recordMastery.
        Mode.STORY -> if (!cleared) n else n.copy(
            stars = n.stars + (level.id to maxOf(n.stars[level.id] ?: 0, stars)),
            best = n.best + (level.id to maxOf(n.best[level.id] ?: 0, earned)),
            firstLoomDone = true,
        ).recordMastery(level.id, loom.masteryMarks)
        // freeBestDepth rises only on a clear, to the loom's depth number. freeHigh takes the
        // whole run's score, not this loom's earnings, and is updated on a fail too.
        Mode.FREE -> n.copy(
            freeBestDepth = if (cleared) maxOf(n.freeBestDepth, level.number) else n.freeBestDepth,
            freeHigh = maxOf(n.freeHigh, run.score),
        )
        Mode.MADE -> {
            val id = MadePlay.id
            val d = MadePlay.design
            // A made design reaches the shelf only on a clear, and only while MadePlay still holds
            // both its id and its design; otherwise only the stats change.
            if (cleared && id != null && d != null) n.copy(made = MadeShelf.woven(n.made, id, d, earned, stars)) else n
        }
        // Weekly fails are not recorded beyond the stats; recordWeekly decides what a clear
        // changes.
        Mode.WEEKLY -> if (cleared) n.recordWeekly(level.id, stars, earned) else n
        // Daily ids are not weekly serials, so recordWeekly would reject them; the daily button
        // reads weeklyStars under the daily id.
        Mode.DAILY -> if (!cleared) n else n.copy(
            weeklyStars = n.weeklyStars + (level.id to maxOf(n.weeklyStars[level.id] ?: 0, stars)),
            weeklyBest = n.weeklyBest + (level.id to maxOf(n.weeklyBest[level.id] ?: 0, earned)),
        )
        // Duel results reach the save only through this stats update; the result itself is sent by
        // finishDuel.
        Mode.DUEL -> n
    }
}

/**
 * Ends a duel run once: its result goes to the outbox (which also releases the reserved duel), the
 * lifetime stats take its tally, and the screen returns to the social screen it came from.
 */
internal suspend fun finishDuel(
    graph: AppGraph,
    actions: Actions,
    controller: LoomController,
    level: Level,
    run: Run,
    nav: NavHostController,
    target: SocialPlay.Target,
) {
    // Both the end-of-loom effect and the give-up button call this, and the flag makes any later
    // call return at once.
    if (controller.duelDone) return
    controller.duelDone = true
    // The sim is paused, and the run settled from it, before its result is read for the outbox.
    controller.sim.pause()
    run.settle(controller.sim)
    val result = GhostWeave.resultOf(controller.sim)
    // join waits for the enqueue job to finish, so the result is queued before the stats change
    // and the screen leaves.
    graph.socialOutbox.enqueue("duel", target.code, target.uid, result).join()
    actions.update { it.withTally(controller.tally, result.cleared) }
    // Clearing the target means a later duel route finds no target, so runFor gives null there.
    SocialPlay.clear()
    nav.popBackStack()
}

/**
 * The run is remembered per mode and index, the loom per run, and the controller per loom.
 * Replacing any one of them rebuilds everything below it and restarts the effects keyed on the
 * controller.
 */
@Composable
internal fun PlayScreen(
    graph: AppGraph,
    save: SaveData,
    actions: Actions,
    nav: NavHostController,
    mode: Mode,
    i: Int,
    tutorial: Boolean = false,
) {
    val settings = save.settings
    // retry replaces the run by assigning to this state; remember keeps it across recompositions.
    var run by remember(mode, i) { mutableStateOf(runFor(mode, i, settings.difficulty)) }
    val r = run
    // A null run means runFor found nothing for this mode; this branch returns before any effect
    // is set up.
    if (r == null) {
        // Nothing handed over for this mode: say so and lead back.
        NothingToPlay(nav)
        return
    }
    // The loom is re-read from the run whenever the run changes; next and retry also assign it
    // directly.
    var loom by remember(r) { mutableStateOf(r.loom()) }
    val level = loom.level
    // The duel and online targets are read once per mode, so SocialPlay.clear in finishDuel does
    // not change them while this screen is still shown.
    val duel = remember(mode) { SocialPlay.target?.takeIf { mode == Mode.DUEL && it.kind == "duel" } }
    val online = remember(mode) { SocialPlay.target?.takeIf { mode == Mode.MADE && it.kind == "level" } }

    // The texts are resolved here because stringResource only works in composition; the controller
    // receives them as plain strings.
    val strings = BoardStrings(
        banner = loomName(level),
        bannerSub = when (mode) {
            Mode.STORY -> stringResource(chapterName(level.chapter))
            Mode.FREE -> stringResource(R.string.freeweave)
            Mode.MADE -> stringResource(R.string.maker_test)
            Mode.WEEKLY -> stringResource(R.string.weekly_challenge)
            Mode.DAILY -> stringResource(R.string.daily_title)
            Mode.DUEL -> stringResource(R.string.duel_one_try)
        },
        woven = stringResource(R.string.woven),
        grand = stringResource(R.string.pop_grand),
        knot = stringResource(R.string.pop_knot),
        chains = listOf(R.string.chain_2, R.string.chain_3, R.string.chain_4, R.string.chain_5).map { stringResource(it) },
        causes = Cause.entries.associateWith { stringResource(causePop(it)) },
        spools = SpoolKind.entries.associateWith { stringResource(spoolName(it)) },
    )
    // One controller per loom; the tutorial coach runs only on the very first attempt.
    val c = remember(loom) {
        // The controller captures the strings and the reduce-motion and shake settings when it is
        // built, so changing those settings takes effect from the next loom. The coach starts at
        // stage 1 only in tutorial mode on attempt 0.
        LoomController(loom, look(level.chapter), graph.sound, strings, false, settings.reduceMotion, settings.shake)
            .also { if (tutorial && r.attempt == 0) it.coach = 1 }
    }

    var paused by remember { mutableStateOf(false) }
    var guide by remember { mutableStateOf(false) }
    var giveUp by remember { mutableStateOf(false) }
    // Duels wait for the outbox to reserve them; a message blocks play when that fails.
    var ready by remember(mode) { mutableStateOf(mode != Mode.DUEL) }
    // blocked holds a string resource id for the blocking message, or null while play is allowed.
    var blocked by remember(mode) { mutableStateOf<Int?>(null) }
    // What the finished loom changed, shown on the result card.
    var outcome by remember(c) { mutableStateOf<Outcome?>(null) }
    val scope = rememberCoroutineScope()
    val view = LocalView.current
    val sound = graph.sound

    // Any open overlay, or a duel still waiting for its reservation, halts play.
    val halted = paused || guide || giveUp || !ready
    // The frame loop runs once per controller and never restarts, so it reads halted through this
    // updated state; capturing halted directly would keep the first value forever.
    val haltedNow by rememberUpdatedState(halted)

    // Backgrounding the app pauses play.
    val owner = LocalLifecycleOwner.current
    // Nothing unpauses automatically, so after returning to the app the player resumes from the
    // pause card.
    DisposableEffect(owner) {
        val observer = LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_PAUSE) paused = true }
        owner.lifecycle.addObserver(observer)
        // The last expression of a DisposableEffect is its dispose result, which runs when the
        // owner changes or the screen leaves composition.
        LifecycleObserverRemoval(owner, observer)
    }

    // This effect runs only for duels. Until it sets ready, the halted check keeps the sim paused.
    if (duel != null) LaunchedEffect(duel) {
        // If the signed-in account is not the one the duel was opened for, the duel is blocked
        // before any reservation is tried.
        val uid = SocialLooms.uid()
        blocked = when {
            uid != duel.uid -> R.string.social_account_changed
            // An exception from reserveDuel counts the same as a refusal and shows the
            // duel_already message.
            runCatching { graph.socialOutbox.reserveDuel(duel.code, duel.uid) }.getOrDefault(false) -> null
            else -> R.string.duel_already
        }
        ready = blocked == null
    }

    // The frame loop: steps the controller while play is not halted.
    LaunchedEffect(c) {
        // The first frame only records a timestamp, so the first step gets a real frame gap rather
        // than time measured from zero.
        var last = withFrameNanos { it }
        while (true) withFrameNanos { now ->
            val dt = (now - last) / 1_000_000f
            last = now
            // last is updated on every frame, halted or not, so resuming after a long pause steps
            // by one frame's time rather than by the whole pause.
            if (!haltedNow) {
                if (c.sim.state == State.PAUSED) c.sim.start()
                c.step(dt, view)
            } else c.sim.pause()
        }
    }

    // The loom's end is saved once, as soon as it is decided.
    LaunchedEffect(c) {
        // CEREMONY marks a clear and FAILING a fail, so the save is written as soon as the outcome
        // is known, while the end animation still plays.
        snapshotFlow { c.phase }.first { it == Phase.CEREMONY || it == Phase.FAILING }
        // The run is settled before finishSave, which reads run.score for free weave.
        r.settle(loom)
        if (duel != null) {
            // The duel result is written at once; the screen leaves after the end animation.
            snapshotFlow { c.phase }.first { it == Phase.RESULT || it == Phase.FAIL }
            finishDuel(graph, actions, c, level, r, nav, duel)
            return@LaunchedEffect
        }
        // The change is applied to the save captured when the effect started, to work out what
        // changed for the card, and the same function goes to actions.update for the stored save.
        val change = finishSave(mode, r, loom, c.tally)
        val after = change(save)
        actions.update(change)
        // An online level's result is queued without waiting, since the screen stays on its result
        // card.
        online?.let { graph.socialOutbox.enqueue("level", it.code, it.uid, GhostWeave.resultOf(loom)) }
        // newBest compares against the save before this loom, and only in story. newMarks is a set
        // difference: a loom with {A, B} over saved {A} gives {B}. xp is the difference in
        // weaverXp, for example 1200 - 1000 = 200.
        outcome = Outcome(
            newBest = (loom.result?.earned ?: 0) > (save.best[level.id] ?: 0) && mode == Mode.STORY,
            newMarks = if (mode == Mode.STORY) loom.masteryMarks - save.marks(level.id) else emptySet(),
            xp = after.weaverXp - save.weaverXp,
            freeBest = after.freeBestDepth,
        )
    }

    fun retry() {
        paused = false
        // Free weave casts again from the start of this depth while rethreads last; every other
        // mode starts a fresh run of the same loom.
        val again = if (mode == Mode.FREE) r.rethread() else null
        // In story mode the index reached with next is copied onto the new run: if the route
        // opened at 0 and the player is on loom 4, the retry plays loom 4, not loom 0. When
        // rethread gives null, free weave starts a whole new run.
        if (again != null) loom = again else run = runFor(mode, i, settings.difficulty)?.also {
            if (mode == Mode.STORY) it.index = r.index
        }
    }

    // advance moves the run on, and the new loom brings a new controller, so the frame and save
    // effects start over for it.
    fun next() {
        r.advance()
        loom = r.loom()
    }

    // Leaving: story and free go home, the others back to where they were opened from.
    fun leave() {
        // popBackStack returns false when there is nothing to go back to, and home is the fallback
        // then.
        if (mode == Mode.STORY || mode == Mode.FREE) nav.toHome() else if (!nav.popBackStack()) nav.toHome()
    }

    // Back closes the guide first, then the give-up dialog. On a finished card it leaves; in a
    // ready duel it asks to give up; otherwise it toggles pause.
    BackHandler {
        when {
            guide -> guide = false
            giveUp -> giveUp = false
            c.phase == Phase.RESULT || c.phase == Phase.FAIL -> leave()
            duel != null && ready -> giveUp = true
            else -> paused = !paused
        }
    }

    SkyScene(look(level.chapter), quiet = true) {
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
            // In a ready duel the pause button goes straight to the give-up dialog.
            Hud(c, mode, level, onPause = { if (duel != null && ready) giveUp = true else paused = true })
            Box(Modifier.weight(1f).fillMaxWidth()) {
                val measurer = rememberTextMeasurer()
                // Swipes are off while play is halted. A touch start skips the ceremony, and a
                // null heading is ignored, so the kite keeps its last input.
                Canvas(
                    Modifier.fillMaxSize().swipeHeading(
                        c, enabled = !halted,
                        onStart = { c.skipCeremony() },
                        onHeading = { d -> if (d != null) c.input = d },
                    )
                ) { c.frame; c.draw(this, measurer, c.time, c.lastDt) }
                // The tutorial coach line follows the controller's stage.
                if (tutorial && c.coach > 0 && c.phase == Phase.PLAY) Tag(
                    stringResource(
                        when (c.coach) {
                            // Coach stage 1 asks for a swipe and stage 2 for a landing; stage 3 or
                            // higher shows the done line with a star in the good colour.
                            1 -> R.string.coach_swipe
                            2 -> R.string.coach_land
                            else -> R.string.coach_done
                        },
                    ),
                    modifier = Modifier.align(Alignment.TopCenter).padding(top = 8.dp),
                    color = if (c.coach >= 3) LoomColors.good else LoomColors.ribbon,
                    icon = if (c.coach >= 3) Glyph.STAR else Glyph.KITE,
                )
                // While a spool hint is shown, the star ribbon below is hidden.
                c.spoolHint?.let { h ->
                    Box(Modifier.align(Alignment.BottomCenter).padding(12.dp)) { SpoolHint(h.kind, loom.difficulty) }
                }
            }
            if (level.showsStars && c.phase == Phase.PLAY && c.spoolHint == null) {
                Box(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)) {
                    StarRibbon(level.target, c.lostKite)
                }
            }
        }

        when {
            // Only the first matching overlay is drawn: a blocked duel, then give-up, then the
            // result or fail card, then pause. So the pause card never covers a finished card.
            blocked != null -> PopupViewport(onDismiss = { leave() }) {
                Card {
                    // blocked is a delegated local, which Kotlin cannot smart-cast, hence the
                    // fallback even inside the non-null branch.
                    Text(stringResource(blocked ?: R.string.duel_already), color = LoomColors.ink,
                        style = MaterialTheme.typography.titleLarge, textAlign = TextAlign.Center)
                    Gap(16.dp)
                    CandyButton(stringResource(R.string.back), { leave() }, Modifier.fillMaxWidth(), icon = Glyph.BACK)
                }
            }
            giveUp && duel != null -> PopupViewport(onDismiss = { giveUp = false }) {
                Card {
                    Display(stringResource(R.string.duel_give_up_confirm), style = MaterialTheme.typography.headlineMedium)
                    Gap(16.dp)
                    PopupActions(listOf(
                        PopupAction(stringResource(R.string.duel_give_up), Glyph.CLOSE, {
                            // finishDuel suspends, so it runs in the screen's scope; a second tap
                            // returns at once through duelDone.
                            scope.launch { finishDuel(graph, actions, c, level, r, nav, duel) }
                        }),
                        PopupAction(stringResource(R.string.resume), Glyph.PLAY, { giveUp = false },
                            LoomColors.cream, LoomColors.ink),
                    ))
                }
            }
            // Duels never show these cards; they show the queued tag until finishDuel leaves.
            // onChallenge is null for an index outside 0..100000, and the card then offers no
            // challenge.
            c.phase == Phase.RESULT && duel == null -> ResultCard(
                c, r, mode, save, outcome, { n -> sound.playStar(n) },
                onNext = { next() }, onRetry = { retry() }, onLeave = { leave() },
                onStats = { nav.navigate(Routes.STATS) },
                onChallenge = { nav.navigate(Routes.weeklyInvite(i, GhostWeave.resultOf(loom))) }
                    .takeIf { i in 0..100000 },
            )
            c.phase == Phase.FAIL && duel == null -> FailCard(
                c, r, mode, outcome, onRetry = { retry() }, onLeave = { leave() },
            )
            (c.phase == Phase.RESULT || c.phase == Phase.FAIL) && duel != null -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                Tag(stringResource(R.string.social_queued), icon = Glyph.CLOCK)
            }
            // Dismissing the pause card resumes play, the same as the resume button.
            paused -> PopupViewport(onDismiss = { paused = false }) {
                Card {
                    Display(stringResource(R.string.paused), style = MaterialTheme.typography.displaySmall)
                    Gap(8.dp)
                    if (level.showsStars) StarGuide(level.target, c.lostKite)
                    Gap(12.dp)
                    PowerUpButton(onClick = { guide = true })
                    Gap(12.dp)
                    // listOfNotNull drops the restart action in a duel, where giving up takes the
                    // place of going home.
                    PopupActions(listOfNotNull(
                        PopupAction(stringResource(R.string.resume), Glyph.PLAY, { paused = false }),
                        PopupAction(stringResource(R.string.restart), Glyph.RETRY, { retry() },
                            LoomColors.cream, LoomColors.ink).takeIf { duel == null },
                        // A duel is left only by giving it up, so its one try is recorded.
                        if (duel != null) PopupAction(stringResource(R.string.duel_give_up), Glyph.CLOSE,
                            { paused = false; giveUp = true }, LoomColors.cream, LoomColors.ink)
                        else PopupAction(
                            stringResource(if (mode == Mode.MADE && online == null) R.string.maker_back else R.string.home),
                            if (mode == Mode.MADE) Glyph.BACK else Glyph.HOME, { leave() },
                            LoomColors.cream, LoomColors.ink,
                        ),
                    ))
                }
            }
        }
        // The guide is drawn after the overlay, so it sits on top of whichever card opened it.
        if (guide) PowerUpGuide(difficulty = loom.difficulty, onClose = { guide = false })
    }
}

/** What a finished loom changed in the save, for the result card. */
private class Outcome(
    val newBest: Boolean,
    val newMarks: Set<com.soltazo.loomwing.core.MasteryMark>,
    val xp: Int,
    val freeBest: Int,
)

/** Plays the sound of the given star (1 to 3). */
private fun Sound.playStar(star: Int) = play(
    when (star) {
        1 -> Sfx.STAR1
        /**
         * Star 1 plays STAR1 and 2 plays STAR2; any other value, including 0, plays STAR3.
         */
        2 -> Sfx.STAR2
        else -> Sfx.STAR3
    },
)

/** Top bar: pause, the woven meter and the counters. */
@Composable
private fun Hud(c: LoomController, mode: Mode, level: Level, onPause: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RoundButton(Glyph.PAUSE, stringResource(R.string.pause), onPause)
        Column(Modifier.weight(1f)) {
            val woven = stringResource(R.string.hud_woven)
            // This reads, for example, "Woven 45% / 75%" for 45 progress and a target of 75.
            Text("$woven ${c.progress}% / ${level.target}%", color = LoomColors.cream,
                style = MaterialTheme.typography.labelLarge)
            // Percentages become fractions: progress 45 fills 0.45, and a target of 75 sets the
            // notch at 0.75.
            StitchMeter(
                c.progress / 100f, LoomColors.kite,
                notch = level.target / 100f,
                starAt = if (level.showsStars) starTarget(level.target) / 100f else null,
            )
        }
        val time = stringResource(R.string.hud_time)
        // Screen readers hear the label with the number. The tag turns to the danger colour at 10
        // seconds or fewer.
        Tag("${c.seconds}", Modifier.semantics { contentDescription = "$time ${c.seconds}" },
            color = if (c.seconds <= 10) LoomColors.danger else LoomColors.cream, icon = Glyph.CLOCK)
        val kites = stringResource(R.string.hud_kites)
        Tag("${c.lives}", Modifier.semantics { contentDescription = "$kites ${c.lives}" },
            color = LoomColors.cream, icon = Glyph.KITE)
    }
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // %,d groups thousands with the default locale's separator: 12345 shows as 12,345 in
        // English.
        Tag("%,d".format(c.score), color = LoomColors.ribbon, icon = Glyph.STAR)
        if (mode == Mode.FREE) {
            Tag(stringResource(R.string.free_depth, level.number), color = LoomColors.cream, icon = Glyph.INFINITY)
        }
    }
}

/** A centred cream card for the overlays. */
@Composable
private fun Card(content: @Composable () -> Unit) {
    // The card fills the width up to 460dp, with padding outside and inside the panel.
    FabricPanel(Modifier.padding(22.dp).widthIn(max = 460.dp).fillMaxWidth(), LoomColors.paper) {
        Column(Modifier.padding(22.dp), horizontalAlignment = Alignment.CenterHorizontally) { content() }
    }
}

/** One labelled number on the result card. */
@Composable
private fun ScoreLine(label: Int, value: Int) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(stringResource(label), color = LoomColors.ink, style = MaterialTheme.typography.bodyLarge)
        Text("%,d".format(value), color = LoomColors.ink, style = MaterialTheme.typography.titleMedium)
    }
}

@Composable
private fun ResultCard(
    c: LoomController,
    run: Run,
    mode: Mode,
    save: SaveData,
    outcome: Outcome?,
    starSound: (Int) -> Unit,
    onNext: () -> Unit,
    onRetry: () -> Unit,
    onLeave: () -> Unit,
    onStats: () -> Unit,
    onChallenge: (() -> Unit)?,
) {
    // Level and result are read from the controller's sim, the same loom the card is shown for.
    val level = c.sim.level
    val res = c.sim.result
    val stars = res?.stars ?: 0
    // The stars ring in one after another as the card appears.
    LaunchedEffect(c) {
        // Stars ring 280 ms apart: with three stars, the sounds fall at about 280, 560 and 840 ms.
        // There is no sound when the level shows no stars.
        if (level.showsStars) for (s in 1..stars) { delay(280); starSound(s) }
    }
    // The last loom of a chapter and the last loom of the story get their own titles.
    val title = when {
        // The story finale title wins over the chapter title, which appears when the loom's number
        // equals LOOMS_PER_CHAPTER.
        run.isFinal -> R.string.res_finale
        mode == Mode.STORY && level.number == LOOMS_PER_CHAPTER -> R.string.chapter_woven
        else -> R.string.woven
    }
    PopupViewport {
        Card {
            Display(stringResource(title), style = MaterialTheme.typography.displaySmall)
            Text(loomName(level), color = LoomColors.ink, style = MaterialTheme.typography.titleLarge)
            Gap(10.dp)
            if (level.showsStars) Stars(stars, size = 36.dp)
            Gap(10.dp)
            if (res != null) {
                // The weaving line is what remains after the bonuses: earned 1500, time 200,
                // overfill 100 and no others gives 1200.
                ScoreLine(R.string.res_weaving, res.earned - res.timeBonus - res.overfill - res.flawless - res.finale)
                if (res.timeBonus > 0) ScoreLine(R.string.res_time, res.timeBonus)
                if (res.overfill > 0) ScoreLine(R.string.res_overfill, res.overfill)
                if (res.flawless > 0) ScoreLine(R.string.res_flawless, res.flawless)
                if (res.finale > 0) ScoreLine(R.string.res_finale, res.finale)
                ScoreLine(R.string.res_total, res.earned)
                if (mode == Mode.STORY) {
                    // The saved best may not include this loom yet, so the larger of the two is
                    // shown.
                    val best = maxOf(save.best[level.id] ?: 0, res.earned)
                    ScoreLine(if (outcome?.newBest == true) R.string.res_new_best else R.string.res_best, best)
                }
            }
            if (mode == Mode.FREE) {
                // Before the outcome is set, this falls back to the depth already in the save.
                Text(stringResource(R.string.free_best, outcome?.freeBest ?: save.freeBestDepth),
                    color = LoomColors.inkSoft, style = MaterialTheme.typography.bodyMedium)
            }
            Gap(8.dp)
            // The recap appears only when the loom earned fewer than three stars.
            if (level.showsStars && stars < 3) StarRecap(level.target, c.progress, c.lostKite)
            outcome?.let { o ->
                if (o.newMarks.isNotEmpty()) Centered {
                    Text(stringResource(R.string.mastery_new), color = LoomColors.kiteDeep,
                        style = MaterialTheme.typography.titleMedium)
                    o.newMarks.forEach { m ->
                        Text("✓  " + stringResource(masteryLabel(m)), color = LoomColors.ink,
                            style = MaterialTheme.typography.bodyMedium)
                    }
                }
                if (o.xp > 0) Tag(stringResource(R.string.weaver_xp_earned, o.xp), icon = Glyph.STAR)
            }
            Gap(16.dp)
            val actions = buildList {
                when (mode) {
                    Mode.STORY -> if (run.isFinal) {
                        add(PopupAction(stringResource(R.string.finish_story), Glyph.HOME, onLeave))
                        add(PopupAction(stringResource(R.string.story_final_stats), Glyph.STATS, onStats,
                            LoomColors.cream, LoomColors.ink))
                    } else {
                        // The label changes to next chapter when the following campaign loom
                        // belongs to another chapter.
                        val nextLevel = CAMPAIGN[run.index + 1]
                        add(PopupAction(
                            stringResource(if (nextLevel.chapter != level.chapter) R.string.next_chapter else R.string.next_loom),
                            Glyph.PLAY, onNext,
                        ))
                    }
                    Mode.FREE -> add(PopupAction(stringResource(R.string.next_loom), Glyph.PLAY, onNext))
                    Mode.WEEKLY -> if (onChallenge != null) {
                        add(PopupAction(stringResource(R.string.weekly_challenge), Glyph.LETTER, onChallenge))
                    }
                    else -> {}
                }
                // Free weave offers no retry here; its next loom continues the same run.
                if (mode != Mode.FREE) add(PopupAction(stringResource(R.string.retry), Glyph.RETRY, onRetry,
                    LoomColors.cream, LoomColors.ink))
                add(PopupAction(
                    stringResource(if (mode == Mode.MADE) R.string.maker_back else R.string.home),
                    if (mode == Mode.MADE) Glyph.BACK else Glyph.HOME, onLeave, LoomColors.cream, LoomColors.ink,
                ))
            }
            PopupActions(actions)
        }
    }
}

@Composable
private fun FailCard(
    c: LoomController,
    run: Run,
    mode: Mode,
    outcome: Outcome?,
    onRetry: () -> Unit,
    onLeave: () -> Unit,
) {
    // Free weave may cast again while rethreads remain; after that the run is over.
    val over = mode == Mode.FREE && run.rethreads <= 0
    // The title switches to the free-weave ending once no rethreads remain.
    PopupViewport {
        Card {
            Display(stringResource(if (over) R.string.fail_free else R.string.fail_title),
                style = MaterialTheme.typography.displaySmall)
            Gap(10.dp)
            c.lastCause?.let { cause ->
                Text(stringResource(causeText(cause)), color = LoomColors.ink,
                    style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
                Text(stringResource(causeFix(cause)), color = LoomColors.inkSoft,
                    style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
            }
            if (mode == Mode.FREE) {
                Gap(8.dp)
                // Before the outcome is set, this shows 0 rather than the saved depth.
                Text(stringResource(R.string.free_best, outcome?.freeBest ?: 0),
                    color = LoomColors.inkSoft, style = MaterialTheme.typography.bodyMedium)
            }
            Gap(16.dp)
            PopupActions(listOf(
                // Free weave shows how many rethreads of the run are left.
                PopupAction(
                    stringResource(if (over) R.string.restart else R.string.retry) +
                        if (mode == Mode.FREE && !over) " (${run.rethreads}/${Rules.RETHREADS})" else "",
                    Glyph.RETRY, onRetry,
                ),
                PopupAction(
                    stringResource(if (mode == Mode.MADE) R.string.maker_back else R.string.home),
                    if (mode == Mode.MADE) Glyph.BACK else Glyph.HOME, onLeave, LoomColors.cream, LoomColors.ink,
                ),
            ))
        }
    }
}

/** Shown when the route's mode has nothing handed over to play. */
@Composable
private fun NothingToPlay(nav: NavHostController) {
    // The scene uses the chapter 0 look, since there is no level to take one from.
    SkyScene(look(0), quiet = true) {
        Box(Modifier.fillMaxSize().padding(22.dp), Alignment.Center) {
            CandyButton(stringResource(R.string.back), { if (!nav.popBackStack()) nav.toHome() },
                Modifier.fillMaxWidth(), icon = Glyph.BACK)
        }
    }
}
