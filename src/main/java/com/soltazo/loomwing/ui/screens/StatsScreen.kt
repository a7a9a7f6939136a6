/*
 * Shows the player's progress screen: a ring of how many campaign levels are woven, per-chapter
 * star meters, a grid of lifetime counters and counts for each mastery mark, all read from the
 * given SaveData. One Animatable runs from 0 to 1 when the screen appears, and every displayed
 * number and fill is multiplied by it, so values count up together. StatsTiles gets that same
 * progress value and lays its tiles out in a custom two-column grid.
 */
package com.soltazo.loomwing.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.soltazo.loomwing.R
import com.soltazo.loomwing.core.CAMPAIGN
import com.soltazo.loomwing.core.CHAPTER_COUNT
import com.soltazo.loomwing.core.LOOMS_PER_CHAPTER
import com.soltazo.loomwing.core.MasteryMark
import com.soltazo.loomwing.data.SaveData
import com.soltazo.loomwing.ui.Display
import com.soltazo.loomwing.ui.FabricPanel
import com.soltazo.loomwing.ui.Glyph
import com.soltazo.loomwing.ui.LocalReduceMotion
import com.soltazo.loomwing.ui.RoundButton
import com.soltazo.loomwing.ui.SectionLabel
import com.soltazo.loomwing.ui.SkyScene
import com.soltazo.loomwing.ui.StitchMeter
import com.soltazo.loomwing.ui.chapterName
import com.soltazo.loomwing.ui.reveal
import com.soltazo.loomwing.ui.theme.Loom
import com.soltazo.loomwing.ui.theme.look

@Composable
fun StatsScreen(save: SaveData, nav: NavHostController) {
    // With reduce motion on, the Animatable starts at 1, so the animateTo below finishes at once
    // and nothing visibly grows.
    val reduce = LocalReduceMotion.current
    val grow = remember { Animatable(if (reduce) 1f else 0f) }
    // The Unit key runs this animation once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { grow.animateTo(1f, tween(1100, easing = FastOutSlowInEasing)) }
    // A campaign level counts as woven if it has at least one star, and a level missing from the
    // map counts as 0 stars.
    val woven = CAMPAIGN.count { (save.stars[it.id] ?: 0) > 0 }

    // Integer division picks the scene look by groups of ten, so nextLoom 23 uses look(2).
    SkyScene(look(save.nextLoom / LOOMS_PER_CHAPTER), quiet = true) {
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()
            .verticalScroll(rememberScrollState()).padding(horizontal = 18.dp)) {
            Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                RoundButton(Glyph.BACK, stringResource(R.string.back), { nav.popBackStack() })
                Display(stringResource(R.string.stats), Modifier.padding(start = 12.dp), style = MaterialTheme.typography.displaySmall)
            }
            FabricPanel(Modifier.fillMaxWidth().reveal(0), color = Loom.paper) {
                Row(Modifier.padding(20.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(120.dp), contentAlignment = Alignment.Center) {
                        Canvas(Modifier.fillMaxSize()) {
                            // The inset is half the stroke plus 2px, so the thick stroke centred
                            // on the arc's bounds stays inside the canvas.
                            val st = 16.dp.toPx(); val inset = st / 2f + 2f
                            // Three arcs are stacked from the top (-90°): a wider ink outline, the
                            // paperDeep track, then the kite progress arc. The sweep is
                            // 360·woven/size·grow, so 12 of 40 levels at full growth gives 108°.
                            drawArc(Loom.ink, -90f, 360f, false, Offset(inset, inset), Size(size.width - inset * 2, size.height - inset * 2), style = Stroke(st + 6f))
                            drawArc(Loom.paperDeep, -90f, 360f, false, Offset(inset, inset), Size(size.width - inset * 2, size.height - inset * 2), style = Stroke(st))
                            drawArc(Loom.kite, -90f, 360f * woven / CAMPAIGN.size * grow.value, false, Offset(inset, inset), Size(size.width - inset * 2, size.height - inset * 2), style = Stroke(st, cap = StrokeCap.Round))
                        }
                        // toInt truncates, so the number only reaches woven once grow reaches 1.
                        Display("${(woven * grow.value).toInt()}", style = MaterialTheme.typography.displaySmall)
                    }
                    Column(Modifier.padding(start = 18.dp)) {
                        Text(stringResource(R.string.st_looms), style = MaterialTheme.typography.titleLarge, color = Loom.ink)
                        Text("${(woven * grow.value).toInt()} / ${CAMPAIGN.size}", style = MaterialTheme.typography.titleMedium, color = Loom.inkSoft)
                        // The maximum is three stars per campaign level, so a campaign of 40
                        // levels shows out of 120.
                        Text("${stringResource(R.string.st_stars)}: ${(save.totalStars * grow.value).toInt()} / ${CAMPAIGN.size * 3}", style = MaterialTheme.typography.titleMedium, color = Loom.inkSoft)
                        Text(stringResource(R.string.weaver_level_xp, save.weaverLevel, save.weaverXp), style = MaterialTheme.typography.titleMedium, color = Loom.ink)
                    }
                }
            }
            SectionLabel(stringResource(R.string.weekly_mastery))
            FabricPanel(Modifier.fillMaxWidth().reveal(1), color = Loom.paper) {
                Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Chapters 0 to 3 are shown, each capped at 30 stars, and the "mastered" label
                    // replaces the count only at exactly 30.
                    repeat(CHAPTER_COUNT) { c ->
                        Column {
                            Row(verticalAlignment = Alignment.Top) {
                                Text(stringResource(chapterName(c)), Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, color = Loom.ink)
                                val count = if (save.chapterStars(c) == 30) stringResource(R.string.mastered) else "${save.chapterStars(c)} / 30"
                                Text(count, style = MaterialTheme.typography.titleMedium, color = Loom.inkSoft)
                            }
                            // The fill fraction is chapterStars/30 scaled by the growth animation,
                            // so 15 stars shows a half-filled meter once grow reaches 1.
                            StitchMeter(save.chapterStars(c) / 30f * grow.value, look(c).patches[0])
                        }
                    }
                }
            }
            SectionLabel(stringResource(R.string.stats))
            // Passing grow.value makes the tile numbers count up with the same animation as the
            // ring and meters.
            StatsTiles(save, grow.value)
            SectionLabel(stringResource(R.string.mastery_optional))
            FabricPanel(Modifier.fillMaxWidth(), color = Loom.paper) {
                Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    MasteryMark.entries.forEach { mark ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(stringResource(masteryLabel(mark)), Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium, color = Loom.ink)
                            Text("${save.masteryCount(mark)} / ${CAMPAIGN.size}", style = MaterialTheme.typography.titleMedium, color = Loom.inkSoft)
                        }
                    }
                }
            }
            // A 1dp-wide box with bottom padding leaves 20dp of empty space at the end of the
            // scroll.
            Box(Modifier.width(1.dp).padding(bottom = 20.dp))
        }
    }
}

/**
 * Draws six counter tiles in a square two-column grid, each showing its value scaled by progress
 * above its label.
 */
@Composable
fun StatsTiles(save: SaveData, progress: Float) {
    // List order decides grid position: items 0–1 fill the first row, 2–3 the second and 4–5 the
    // third.
    val tiles = listOf(
        R.string.st_patches to save.stats.captures,
        R.string.st_knots to save.stats.knots,
        R.string.st_chain to save.stats.bestChain,
        R.string.st_grand to save.stats.grand,
        R.string.st_spools to save.stats.spools,
        R.string.st_free to save.freeBestDepth,
    )
    Layout(content = {
        tiles.forEachIndexed { i, (label, value) ->
            FabricPanel(
                Modifier.reveal(2 + i / 2).testTag("stats-$label"),
                look(i / 2).calico, radius = 18.dp,
            ) {
                Column(
                    Modifier.fillMaxSize().padding(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    // %,d adds the default locale's grouping separators, and the value is scaled
                    // by progress before it is truncated to a Long.
                    Display("%,d".format((value * progress).toLong()), style = MaterialTheme.typography.displaySmall)
                    Text(stringResource(label), style = MaterialTheme.typography.titleMedium, color = Loom.ink,
                        textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
                }
            }
        }
    }, modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp)) { measurables, constraints ->
        // Two-column grid of equal cells, as many rows as the tiles need.
        val gap = 10.dp.roundToPx()
        // Two cells and one gap fill the width, so maxWidth 1000 with a 28px gap gives cells 486px
        // wide.
        val cellW = (constraints.maxWidth - gap) / 2
        // Cells are square, so height follows the available width.
        val cellH = cellW
        // This rounds up, so 6 tiles need 3 rows and 5 tiles also need 3.
        val rows = (measurables.size + 1) / 2
        val placeables = measurables.map { it.measure(Constraints.fixed(cellW, cellH)) }
        // Gaps go only between rows, and the maxOf keeps the height at 0 rather than negative when
        // there are no tiles.
        layout(constraints.maxWidth, cellH * rows + gap * maxOf(rows - 1, 0)) {
            placeables.forEachIndexed { i, p ->
                val row = i / 2; val col = i % 2
                // Tile 3 falls in row 1, column 1, so it is placed at (cellW + gap, cellH + gap).
                p.place(col * (cellW + gap), row * (cellH + gap))
            }
        }
    }
}
