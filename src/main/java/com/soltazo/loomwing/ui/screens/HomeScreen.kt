/*
 * Builds the home screen from saved progress and an optional identity kit instance. HomeScreen
 * looks up the next campaign entry from the save, uses its chapter to pick the sky look, and lays
 * out a scrolling column with three parts: a top group, the animated hero kite and a bottom group
 * of buttons. Arrangement.SpaceBetween spreads these parts over at least the viewport height.
 * Every button navigates through the passed NavHostController. DockTile draws the equal-height
 * tiles in the middle row, and PlayerBadge draws an avatar and a name and opens the player
 * drawer's profile page.
 */
package com.soltazo.loomwing.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import co.soltazo.id.SoltazoIdKit
import co.soltazo.id.Player
import co.soltazo.id.compose.DrawerPage
import co.soltazo.id.compose.LocalOpenPlayerDrawer
import com.soltazo.loomwing.R
import com.soltazo.loomwing.core.CAMPAIGN
import com.soltazo.loomwing.core.Mode
import com.soltazo.loomwing.data.SaveData
import com.soltazo.loomwing.game.drawKite
import com.soltazo.loomwing.ui.Glyph
import com.soltazo.loomwing.ui.HeroKite
import com.soltazo.loomwing.ui.LocalReduceMotion
import com.soltazo.loomwing.ui.Routes
import com.soltazo.loomwing.ui.SkyScene
import com.soltazo.loomwing.ui.drawHero
import com.soltazo.loomwing.ui.loomName
import com.soltazo.loomwing.ui.reveal
import com.soltazo.loomwing.ui.CandyButton
import com.soltazo.loomwing.ui.Display
import com.soltazo.loomwing.ui.FabricPanel
import com.soltazo.loomwing.ui.GlyphIcon
import com.soltazo.loomwing.ui.RoundButton
import com.soltazo.loomwing.ui.rememberClock
import com.soltazo.loomwing.ui.theme.Loom
import com.soltazo.loomwing.ui.theme.look

/**
 * Home: player badge, stars and settings on top, the title and the hero kite, then the play
 * button, the dock tiles and the social rail.
 */
@Composable
@Suppress("LongMethod", "CyclomaticComplexMethod")
fun HomeScreen(
    save: SaveData,
    nav: NavHostController,
) {
    // next is the campaign entry at the saved nextLoom index. Its chapter chooses the sky look and
    // the Looms tile's chapter route. Its global index is the story route argument and, plus one,
    // the number in the play label.
    val next = CAMPAIGN[save.nextLoom]
    // The kit instance may be null. In that case the player badge is replaced by a how-to-play
    // button and a flexible spacer.
    val kit = SoltazoIdKit.instance
    SkyScene(look(next.chapter)) {
        // The column is at least as tall as the viewport and scrolls when its content is taller.
        BoxWithConstraints(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 10.dp),
        ) {
            // The height is read here, outside the scrolling column, because verticalScroll gives
            // its content unbounded height. The value later sets the column's minimum height and
            // is passed to drawHero in pixels.
            val viewport = maxHeight
            // The title size is the width divided by 4.9, capped at 58dp. A 240dp width gives
            // about 49dp, and a 360dp width gives 73.5dp, which is capped to 58dp. Dp.toSp divides
            // by the font scale, so the title keeps this physical size whatever the user's font
            // scale is.
            val titleSize =
                with(LocalDensity.current) {
                    (maxWidth / 4.9f).coerceAtMost(58.dp).toSp()
                }
            // The third argument is 360 divided by the width in dp, capped at 1.16. A 360dp width
            // gives 1.0, a 480dp width gives 0.75, and a 300dp width gives 1.2, which is capped to
            // 1.16.
            val kite = HeroKite(0.5f, 0.46f, (360f / maxWidth.value).coerceAtMost(1.16f))
            // heightIn(min = viewport) comes after verticalScroll, so the content is at least one
            // screen tall and SpaceBetween has room to push its three children apart. Taller
            // content scrolls instead.
            Column(
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .heightIn(min = viewport),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.Start,
            ) {
            // Wraps the top row and the title so they stay together at the top as one SpaceBetween
            // child.
            Column {
            Row(
                Modifier
                    .fillMaxWidth()
                    .reveal(0),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // collectAsState subscribes to the kit's player state, so the badge recomposes
                // whenever that state changes. Weight 1f makes the badge take the free width and
                // push the stats and settings buttons to the right.
                if (kit != null) {
                    PlayerBadge(
                        player = kit.id.player.collectAsState().value,
                        modifier = Modifier.weight(1f),
                    )
                } else {
                    RoundButton(Glyph.HELP, stringResource(R.string.how_to_play), { nav.navigate(Routes.HOWTO) })
                }
                // Takes the place of the badge's weight, so the stats and settings buttons stay
                // right-aligned when there is no kit.
                if (kit == null) Spacer(Modifier.weight(1f))
                // stringResource is a composable call, so it is read here; the semantics lambda is
                // not composable and cannot call it.
                val stats = stringResource(R.string.stats)
                FabricPanel(
                    Modifier.semantics { contentDescription = stats },
                    color = Loom.ribbon,
                    onClick = { nav.navigate(Routes.STATS) },
                    radius = 20.dp,
                ) {
                    Row(
                        Modifier
                            .heightIn(min = 48.dp)
                            .padding(horizontal = 14.dp),
                        horizontalArrangement = Arrangement.spacedBy(5.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        GlyphIcon(Glyph.STAR, Loom.ink, Modifier.size(19.dp))
                        // Shows the total star count. Tapping the surrounding panel opens the
                        // stats route.
                        Text(
                            "${save.totalStars}",
                            color = Loom.ink,
                            style = MaterialTheme.typography.titleMedium,
                        )
                    }
                }
                RoundButton(Glyph.SETTINGS, stringResource(R.string.settings), { nav.navigate(Routes.SETTINGS) })
            }
            // The outer column aligns its children to the start, so the title centers itself. Its
            // line height is 1.12 times the title size; a 58sp title gets about 65sp.
            Display(
                stringResource(R.string.app_name),
                modifier =
                    Modifier
                        .align(Alignment.CenterHorizontally)
                        .padding(top = 8.dp)
                        .reveal(1),
                style =
                    MaterialTheme.typography.displayLarge.copy(
                        fontSize = titleSize,
                        lineHeight = titleSize * 1.12f,
                    ),
            )
            }
            // The hero kite holds still when motion is reduced.
            val still = LocalReduceMotion.current
            // The clock value is passed to drawHero as a time, which is replaced by zero when
            // motion is reduced.
            val clock = rememberClock()
            Canvas(
                Modifier
                    .fillMaxWidth()
                    .height(136.dp),
            ) {
                drawHero(kite, if (still) 0f else clock.value.toFloat(), anchorY = viewport.toPx())
            }

            Column {
                // The button has two states. When the campaign is complete, it replays from
                // chapter 0 with the loom icon. Otherwise, it starts story mode at the next
                // entry's global index.
                CandyButton(
                    text = stringResource(if (save.campaignComplete) R.string.replay_story else R.string.play),
                    onClick = {
                        nav.navigate(
                            if (save.campaignComplete) {
                                Routes.chapter(0)
                            } else {
                                Routes.play(Mode.STORY, next.global)
                            },
                        )
                    },
                    modifier = Modifier.fillMaxWidth().reveal(2),
                    sub =
                        if (save.campaignComplete) {
                            stringResource(R.string.story_completed)
                        } else {
                            "${stringResource(R.string.loom_n, next.global + 1)} · ${loomName(next)}"
                        },
                    big = true,
                    icon = if (save.campaignComplete) Glyph.LOOM else Glyph.PLAY,
                )
                // IntrinsicSize.Min gives the row the height of its tallest tile, so that
                // fillMaxHeight in DockTile can stretch the other tiles to match.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 10.dp)
                        .height(IntrinsicSize.Min)
                        .reveal(3),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Opens the chapter that holds the next loom, not always the first chapter.
                    DockTile(Glyph.LOOM, stringResource(R.string.looms), Loom.paper, Modifier.weight(1f)) {
                        nav.navigate(Routes.chapter(next.chapter))
                    }
                    DockTile(Glyph.INFINITY, stringResource(R.string.freeweave), Loom.ribbon, Modifier.weight(1f)) {
                        // Free mode starts with 0 as its route argument.
                        nav.navigate(Routes.play(Mode.FREE, 0))
                    }
                    DockTile(Glyph.CLOCK, stringResource(R.string.weekly_dock), Loom.paper, Modifier.weight(1f)) {
                        nav.navigate(Routes.WEEKLY)
                    }
                    DockTile(Glyph.PENCIL, stringResource(R.string.maker), Loom.ribbon, Modifier.weight(1f)) {
                        nav.navigate(Routes.MAKER)
                    }
                }
                Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 10.dp)
                        .reveal(4),
                ) {
                    // Two actions: the community tab opens the default social route, and the duel
                    // action passes duels to Routes.social.
                    ActionRail(
                        actions =
                            arrayOf(
                                SocialAction(
                                    stringResource(R.string.social_community_tab),
                                    Glyph.LOOM,
                                ) { nav.navigate(Routes.social()) },
                                SocialAction(
                                    stringResource(R.string.duel),
                                    Glyph.KITE,
                                ) { nav.navigate(Routes.social("duels")) },
                            ),
                    )
                }
            }
            }
        }
    }
}

/**
 * Draws one equal-width dock tile: a centered icon over a label, inside a tappable panel colored
 * by the caller. The caller's modifier supplies the weight, and the tile adds a minimum height of
 * 84dp.
 */
@Composable
private fun DockTile(
    icon: Glyph,
    label: String,
    color: Color,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    FabricPanel(
        modifier
            .fillMaxHeight()
            // Tiles fill the row's height, so all tiles in the row match the tallest one.
            .heightIn(min = 84.dp),
        color = color,
        onClick = onClick,
        radius = 18.dp,
    ) {
        // The content is centered inside the panel, so it stays in the middle when a tile is
        // stretched taller than its own content.
        Column(
            Modifier
                .fillMaxWidth()
                .align(Alignment.Center)
                .padding(horizontal = 8.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            GlyphIcon(icon, color = Loom.ink, modifier = Modifier.size(28.dp))
            Text(
                text = label,
                modifier = Modifier.padding(top = 5.dp),
                color = Loom.ink,
                style = MaterialTheme.typography.titleMedium.copy(fontSize = 15.sp, lineHeight = 18.sp),
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Opens the profile page of the player drawer; shows the player's name, or the guest label.
 */
@Composable
fun PlayerBadge(
    player: Player?,
    modifier: Modifier = Modifier,
) {
    // The drawer opener comes from a composition local, so it works only when an ancestor provides
    // it.
    val openDrawer = LocalOpenPlayerDrawer.current
    // A null player counts as a guest here, which sets the avatar's inner color. The name line
    // below still depends on null separately.
    val isGuest = player == null || player.isGuest
    FabricPanel(
        modifier,
        onClick = { openDrawer(DrawerPage.PROFILE) },
        radius = 22.dp,
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 50.dp)
                .padding(horizontal = 13.dp, vertical = 9.dp),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The avatar is a full-size ink disc with a colored disc of radius 0.43 times the
            // width on top, which leaves an ink ring. On 32dp the inner radius is about 13.8dp
            // against the outer 16dp, a ring of about 2.2dp. A kite of size 0.32 times the width,
            // about 10dp, is drawn at the center.
            Canvas(Modifier.size(32.dp)) {
                val c = center
                drawCircle(Loom.ink)
                drawCircle(
                    if (isGuest) Loom.moth else Loom.ribbon,
                    radius = size.width * 0.43f,
                )
                drawKite(c, size.width * 0.32f, angleRad = 0.28f)
            }
            Column(Modifier.weight(1f)) {
                Text(
                    text = stringResource(R.string.soltazo_id),
                    style = MaterialTheme.typography.titleMedium.copy(fontSize = 14.sp, lineHeight = 16.sp),
                    color = Loom.kiteDeep,
                )
                // With no player, only the heading is shown. Otherwise the name line uses, in
                // order, the guest label for guests, the display name when it is not blank, and
                // otherwise the tag.
                if (player != null) {
                    Text(
                        text =
                            when {
                                player.isGuest -> stringResource(R.string.player_guest)
                                player.displayName.isNotBlank() -> player.displayName
                                else -> player.tag
                            },
                        style = MaterialTheme.typography.titleMedium,
                        color = Loom.ink,
                        maxLines = 1,
                        // Long names are truncated to one line.
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
