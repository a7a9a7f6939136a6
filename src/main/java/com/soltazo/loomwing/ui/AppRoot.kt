/*
 * Builds the app's top-level screen tree and maps game values to string resources for display.
 * AppRoot creates one navigation controller and one Actions object, then nests a composition-local
 * provider, the player drawer host and a NavHost whose routes parse their path arguments and hand
 * them to each screen. The current route also picks the background music bed. The helper functions
 * below turn enum constants and levels into string resource ids or display text. Screens receive
 * them alongside the shared graph and save objects.
 */
package com.soltazo.loomwing.ui

import androidx.annotation.StringRes
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.launch

import co.soltazo.id.compose.PlayerDrawerHost

import com.soltazo.loomwing.AppGraph
import com.soltazo.loomwing.R
import com.soltazo.loomwing.audio.Bed
import com.soltazo.loomwing.core.Cause
import com.soltazo.loomwing.core.Difficulty
import com.soltazo.loomwing.core.Kind
import com.soltazo.loomwing.core.Level
import com.soltazo.loomwing.core.Mode
import com.soltazo.loomwing.core.SpoolKind
import com.soltazo.loomwing.core.WeaveResult
import com.soltazo.loomwing.data.SaveData
import com.soltazo.loomwing.ui.screens.ChapterScreen
import com.soltazo.loomwing.ui.screens.CloudPage
import com.soltazo.loomwing.ui.screens.HomeScreen
import com.soltazo.loomwing.ui.screens.HowToScreen
import com.soltazo.loomwing.ui.screens.LoomPlayerDrawer
import com.soltazo.loomwing.ui.screens.MakerEditScreen
import com.soltazo.loomwing.ui.screens.MakerScreen
import com.soltazo.loomwing.ui.screens.PlayScreen
import com.soltazo.loomwing.ui.screens.SettingsScreen
import com.soltazo.loomwing.ui.screens.SocialScreen
import com.soltazo.loomwing.ui.screens.StatsScreen
import com.soltazo.loomwing.ui.screens.TitleScreen
import com.soltazo.loomwing.ui.screens.WeeklyScreen


@Composable
fun AppRoot(graph: AppGraph, save: SaveData) {
    val nav = rememberNavController()
    val scope = rememberCoroutineScope()
    // Actions is rebuilt only when graph changes; its launcher runs each block in the scope tied
    // to AppRoot, so launched work is cancelled when AppRoot leaves the composition.
    val actions = remember(graph) { Actions(graph) { block -> scope.launch { block() } } }
    // Whether this launch started before the first loom was done.
    val firstRun = remember { !save.firstLoomDone }

    // Background music follows the current route.
    val entry by nav.currentBackStackEntryAsState()
    // This is the route pattern, not the filled-in path, so it is compared to Routes.PLAY;
    // it is null before the first entry exists, which selects the menu bed.
    val route = entry?.destination?.route
    // The lambda is recreated only when graph or route changes; SideEffect then calls it after
    // every successful recomposition, so graph.sound.bed may be called repeatedly with the same
    // bed.
    val bed = remember(graph, route) {
        {
            graph.sound.bed(if (route == Routes.PLAY) Bed.LOOM else Bed.MENU)
        }
    }
    SideEffect(bed)

    // Descendants read the reduce-motion setting and the sound object from these locals instead of
    // receiving them as parameters.
    CompositionLocalProvider(
        LocalReduceMotion provides save.settings.reduceMotion,
        LocalSound provides graph.sound,
    ) {
        // The drawer host wraps the whole NavHost; its invitations callback opens the social
        // screen on the "invitations" tab, and its page draws CloudPage with the current player
        // and busy flag.
        PlayerDrawerHost(
            kit = graph.soltazoId,
            skin = LoomPlayerDrawer,
            reduceMotion = save.settings.reduceMotion,
            invitations = remember(nav) {
                { nav.navigate(Routes.social("invitations")) }
            },
            cloud = { player, busy ->
                CloudPage(player, save, actions, busy)
            },
        ) {
        NavHost(
            navController = nav,
            startDestination = Routes.TITLE,
            // Every change of screen fades rather than snaps.
            enterTransition = { fadeIn(tween(260)) },
            exitTransition = { fadeOut(tween(180)) },
            popEnterTransition = { fadeIn(tween(260)) },
            popExitTransition = { fadeOut(tween(180)) },
        ) {
            composable(Routes.TITLE) {
                TitleScreen(save) {
                    // Until the first loom is done, the title leads straight into it.
                    val dest = if (firstRun && !save.firstLoomDone) Routes.play(Mode.STORY, 0) else Routes.HOME
                    // Removing "title" itself from the back stack means pressing back from the
                    // destination does not return to the title.
                    nav.navigate(dest) { popUpTo(Routes.TITLE) { inclusive = true } }
                }
            }

            composable(Routes.HOME) { HomeScreen(save, nav) }

            composable(Routes.CHAPTER) { e ->
                val c = e.arguments?.getString("c")?.toIntOrNull() ?: 0
                ChapterScreen(save, nav, c)
            }

            composable(Routes.PLAY) { e ->
                val mode = runCatching {
                    // valueOf throws on an unknown name, including the empty string used when the
                    // argument is missing; runCatching turns that into Mode.STORY.
                    Mode.valueOf(e.arguments?.getString("mode") ?: "")
                }.getOrDefault(Mode.STORY)
                val i = e.arguments?.getString("i")?.toIntOrNull() ?: 0
                // The tutorial flag follows the same rule as the title screen: only while this
                // launch began before the first loom and that loom is still unfinished.
                PlayScreen(graph, save, actions, nav, mode, i, tutorial = firstRun && !save.firstLoomDone)
            }

            composable(Routes.HOWTO) { HowToScreen(graph, save, nav) }
            composable(Routes.STATS) { StatsScreen(save, nav) }
            composable(Routes.WEEKLY) { WeeklyScreen(save, nav) }
            composable(Routes.SETTINGS) { SettingsScreen(save, actions, nav) }
            composable(Routes.MAKER) { MakerScreen(save, actions, nav) }
            // A missing id is passed on as an empty string.
            composable(Routes.MAKER_EDIT) { e ->
                MakerEditScreen(save, actions, nav, e.arguments?.getString("id") ?: "")
            }
            // A weekly result handed to the duels tab as an invitation.
            composable(
                Routes.WEEKLY_INVITE
            ) { entry ->
                fun arg(name: String): Int = requireNotNull(entry.arguments?.getString(name)?.toIntOrNull())
                // arg throws IllegalArgumentException when an argument is missing or not an
                // integer, so this route must always be navigated with all four numeric segments;
                // the result is always marked as won.
                SocialScreen(
                    graph = graph,
                    save = save,
                    nav = nav,
                    tab = "duels",
                    index = arg("index"),
                    prefilled = WeaveResult(
                        cleared = true,
                        ms = arg("ms"),
                        score = arg("score"),
                        progress = arg("progress"),
                    ),
                )
            }
            // Without a tab argument the social screen opens on "community".
            composable(Routes.SOCIAL) { e ->
                SocialScreen(
                    graph = graph,
                    save = save,
                    nav = nav,
                    tab = e.arguments?.getString("tab") ?: "community",
                )
            }
            // draftId stays null when the argument is missing.
            composable(Routes.SOCIAL_DRAFT) { e ->
                SocialScreen(
                    graph = graph,
                    save = save,
                    nav = nav,
                    tab = "mine",
                    draftId = e.arguments?.getString("id"),
                )
            }
        }
        }
    }
}

// ── Names ───────────────────────────────────────────────────────────────

fun NavHostController.toHome() {
    // popBackStack returns false when "home" is not on the stack; for example, after a first run
    // that went title to play, the stack holds only the play entry, so home is navigated to with
    // popUpTo(0) clearing everything beneath it.
    if (!popBackStack(Routes.HOME, inclusive = false)) {
        navigate(Routes.HOME) { popUpTo(0) }
    }
}

/**
 * Any value other than 0, 1 or 2, including negatives, maps to the fourth chapter.
 */
@StringRes
fun chapterName(c: Int) = when (c) {
    0 -> R.string.ch_0
    1 -> R.string.ch_1
    2 -> R.string.ch_2
    else -> R.string.ch_3
}

/**
 * Uses the same mapping as chapterName: anything other than 0, 1 or 2 gives the fourth tag.
 */
@StringRes
fun chapterTag(c: Int) = when (c) {
    0 -> R.string.ch_0_tag
    1 -> R.string.ch_1_tag
    2 -> R.string.ch_2_tag
    else -> R.string.ch_3_tag
}

/** Roman numeral for indices 0..3, plain 1-based number otherwise. */
fun roman(n: Int): String {
    val ss = arrayOf("I", "II", "III", "IV")
    // For example, n = 2 gives "III", n = 4 gives "5" and n = -1 gives "0".
    return if (n in 0..3) ss[n] else (n + 1).toString()
}

/** Display name of a level. */
@Composable
fun loomName(level: Level): String = when {
    // The order of the checks matters: a level flagged both free and made is named as free.
    level.free -> stringResource(R.string.free_depth, level.number)
    // A pattern of the player's own, named by the player.
    level.made -> level.title.ifBlank { stringResource(R.string.maker_untitled) }
    level.duel -> stringResource(R.string.duel)
    else -> {
        val ctx = LocalContext.current
        // The lookup is cached per level.id only; weekly levels are looked up by title, others by
        // id, with hyphens replaced by underscores, so an id of "a-b" looks for "loom_a_b".
        val id = remember(level.id) {
            ctx.resources.getIdentifier(
                "loom_" + (if (level.weekly) level.title else level.id).replace('-', '_'),
                "string", ctx.packageName
            )
        }
        // getIdentifier returns 0 when no such string exists, so the raw level id is shown
        // instead.
        id.takeIf { it != 0 }?.let { stringResource(it) } ?: level.id
    }
}

/**
 * Each of these when expressions lists every enum constant without else, so adding a constant
 * fails compilation until it is mapped here.
 */
@StringRes
fun creatureName(k: Kind) = when (k) {
    Kind.SNAG -> R.string.creature_SNAG
    Kind.MOTH -> R.string.creature_MOTH
    Kind.SHEARS -> R.string.creature_SHEARS
    Kind.SPINDLE -> R.string.creature_SPINDLE
}
@StringRes
fun creatureTip(k: Kind) = when (k) {
    Kind.SNAG -> R.string.tip_SNAG
    Kind.MOTH -> R.string.tip_MOTH
    Kind.SHEARS -> R.string.tip_SHEARS
    Kind.SPINDLE -> R.string.tip_SPINDLE
}
@StringRes
fun causeText(c: Cause) = when (c) {
    Cause.CUT -> R.string.cause_CUT
    Cause.TANGLE -> R.string.cause_TANGLE
    Cause.SHEARS -> R.string.cause_SHEARS
    Cause.SPINDLE -> R.string.cause_SPINDLE
    Cause.SNAG -> R.string.cause_SNAG
    Cause.MOTH -> R.string.cause_MOTH
    Cause.TIME -> R.string.cause_TIME
}
@StringRes
fun causeFix(c: Cause) = when (c) {
    Cause.CUT -> R.string.fix_CUT
    Cause.TANGLE -> R.string.fix_TANGLE
    Cause.SHEARS -> R.string.fix_SHEARS
    Cause.SPINDLE -> R.string.fix_SPINDLE
    Cause.SNAG -> R.string.fix_SNAG
    Cause.MOTH -> R.string.fix_MOTH
    Cause.TIME -> R.string.fix_TIME
}

/** Short pop-up text for a cause of loss. */
@StringRes
fun causePop(c: Cause) = when (c) {
    Cause.CUT -> R.string.pop_cut
    Cause.TANGLE -> R.string.pop_tangle
    Cause.SHEARS -> R.string.pop_shears
    Cause.SPINDLE -> R.string.pop_spindle
    // SNAG and MOTH share one generic hit message, unlike causeText and causeFix, which give each
    // its own string.
    Cause.SNAG, Cause.MOTH -> R.string.pop_hit
    Cause.TIME -> R.string.pop_time
}
@StringRes
fun spoolName(k: SpoolKind) = when (k) {
    SpoolKind.GOLD -> R.string.spool_GOLD
    SpoolKind.TIME -> R.string.spool_TIME
    SpoolKind.LIFE -> R.string.spool_LIFE
    SpoolKind.FROST -> R.string.spool_FROST
    SpoolKind.GUST -> R.string.spool_GUST
    SpoolKind.WAX -> R.string.spool_WAX
    SpoolKind.MYSTERY -> R.string.spool_MYSTERY
}
@StringRes
fun spoolDesc(k: SpoolKind) = when (k) {
    SpoolKind.GOLD -> R.string.spool_GOLD_d
    SpoolKind.TIME -> R.string.spool_TIME_d
    SpoolKind.LIFE -> R.string.spool_LIFE_d
    SpoolKind.FROST -> R.string.spool_FROST_d
    SpoolKind.GUST -> R.string.spool_GUST_d
    SpoolKind.WAX -> R.string.spool_WAX_d
    SpoolKind.MYSTERY -> R.string.spool_MYSTERY_d
}
@StringRes
fun diffName(d: Difficulty) = when (d) {
    Difficulty.RELAXED -> R.string.diff_RELAXED
    Difficulty.STANDARD -> R.string.diff_STANDARD
    Difficulty.TAUT -> R.string.diff_TAUT
}
@StringRes
fun diffDesc(d: Difficulty) = when (d) {
    Difficulty.RELAXED -> R.string.diff_RELAXED_d
    Difficulty.STANDARD -> R.string.diff_STANDARD_d
    Difficulty.TAUT -> R.string.diff_TAUT_d
}
