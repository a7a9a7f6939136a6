/*
 * Builds a chapter map screen: a header with a back button and the chapter title, four chapter
 * tabs, the chapter's star tally, and a scrolling winding path of loom nodes. ChapterScreen keeps
 * the picked level in `brief` state. LoomPath reports taps on unlocked nodes through onPick, which
 * sets that state. BriefCard's close and begin callbacks clear it again, and begin then navigates
 * to story play. All progress shown (unlocked looms, stars, mastery marks, next loom) is read from
 * SaveData, and CreatureIcon draws each creature kind for the card's lineup.
 */
package com.soltazo.loomwing.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.soltazo.loomwing.R
import com.soltazo.loomwing.core.CAMPAIGN
import com.soltazo.loomwing.core.CHAPTER_COUNT
import com.soltazo.loomwing.core.Kind
import com.soltazo.loomwing.core.LOOMS_PER_CHAPTER
import com.soltazo.loomwing.core.Level
import com.soltazo.loomwing.core.MasteryMark
import com.soltazo.loomwing.core.Mode
import com.soltazo.loomwing.core.introducedAt
import com.soltazo.loomwing.data.SaveData
import com.soltazo.loomwing.game.drawMoth
import com.soltazo.loomwing.game.drawShears
import com.soltazo.loomwing.game.drawSnag
import com.soltazo.loomwing.game.drawSpindle
import com.soltazo.loomwing.ui.Glyph
import com.soltazo.loomwing.ui.CandyButton
import com.soltazo.loomwing.ui.Display
import com.soltazo.loomwing.ui.FabricPanel
import com.soltazo.loomwing.ui.Gap
import com.soltazo.loomwing.ui.GlyphIcon
import com.soltazo.loomwing.ui.PopupViewport
import com.soltazo.loomwing.ui.RoundButton
import com.soltazo.loomwing.ui.Routes
import com.soltazo.loomwing.ui.SkyScene
import com.soltazo.loomwing.ui.StarGlyph
import com.soltazo.loomwing.ui.Stars
import com.soltazo.loomwing.ui.chapterName
import com.soltazo.loomwing.ui.chapterTag
import com.soltazo.loomwing.ui.creatureName
import com.soltazo.loomwing.ui.creatureTip
import com.soltazo.loomwing.ui.loomName
import com.soltazo.loomwing.ui.reveal
import com.soltazo.loomwing.ui.roman
import com.soltazo.loomwing.ui.rememberClock
import com.soltazo.loomwing.ui.theme.Loom
import com.soltazo.loomwing.ui.theme.look

@Composable
fun ChapterScreen(save: SaveData, nav: NavHostController, chapter: Int) {
    // Level chosen on the path; while it is non-null a BriefCard is drawn over the map, and
    // closing or beginning sets it back to null.
    var brief: Level? by remember { mutableStateOf(null) }
    val lk = look(chapter)
    // Looms of this chapter in CAMPAIGN order; the index in this list, not lv.global, decides
    // where each node sits on the path.
    val looms = CAMPAIGN.filter { it.chapter == chapter }
    SkyScene(lk, quiet = true) {
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
            // header
            Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                RoundButton(Glyph.BACK, stringResource(R.string.back), { nav.popBackStack() })
                Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
                    Display(stringResource(chapterName(chapter)),
                        style = MaterialTheme.typography.displaySmall, align = TextAlign.Start)
                    Text(stringResource(chapterTag(chapter)),
                        Modifier.padding(top = 4.dp)
                            .background(Loom.ink.copy(alpha = 0.55f), RoundedCornerShape(8.dp))
                            .padding(horizontal = 8.dp, vertical = 3.dp),
                        color = Loom.cream, maxLines = 2, style = MaterialTheme.typography.bodyMedium)
                }
            }
            // chapter tabs
            Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top) {
                // Exactly four tabs. Tab i asks save.unlocked about global index i * 10, so tab 2
                // checks index 20. Tapping works only on other unlocked chapters, and the
                // navigation pops the current chapter route inclusively, so switching tabs
                // replaces the screen instead of stacking it.
                repeat(CHAPTER_COUNT) { i ->
                    val unlocked = save.unlocked(i * LOOMS_PER_CHAPTER)
                    // The current chapter's tab takes its accent colour; the other tabs use the
                    // calico colour of their own chapter's look.
                    val a = look(i).let { if (i == chapter) it.accent else it.calico }
                    // graphicsLayer fades locked tabs to 0.55 alpha and scales the current tab up
                    // by 6% without changing the size the Row lays out.
                    FabricPanel(Modifier.weight(1f).height(58.dp).graphicsLayer {
                        alpha = if (unlocked) 1f else 0.55f
                        scaleX = if (i == chapter) 1.06f else 1f
                        scaleY = if (i == chapter) 1.06f else 1f
                    }, color = a, radius = 14.dp,
                        onClick = if (i != chapter && unlocked)
                            ({ nav.navigate(Routes.chapter(i)) { popUpTo(Routes.CHAPTER) { inclusive = true } } })
                        else null) {
                        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically) {
                            if (unlocked) Text(roman(i), color = Loom.ink, style = MaterialTheme.typography.titleLarge)
                            else GlyphIcon(Glyph.LOCK, Loom.ink, Modifier.size(20.dp))
                        }
                    }
                }
            }
            // stars in this chapter
            Row(Modifier.fillMaxWidth().padding(top = 10.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically) {
                StarGlyph(true, Modifier.size(20.dp))
                // Shows this chapter's earned stars against a fixed 30; the leading spaces
                // separate the text from the star glyph.
                Display("  ${stringResource(R.string.stars_of, save.chapterStars(chapter), 30)}",
                    style = MaterialTheme.typography.titleLarge)
            }
            // the dotted path
            LoomPath(save, looms, Modifier.weight(1f)) { brief = it }
        }
    }
    // Drawn after SkyScene so the card sits on top of the map. Begin clears brief before
    // navigating, so the card is not still open when this screen is shown again.
    brief?.let { lv -> BriefCard(save, lv, { brief = null }) {
        brief = null
        nav.navigate(Routes.play(Mode.STORY, lv.global))
    } }
}

@Composable
private fun LoomPath(save: SaveData, looms: List<Level>, modifier: Modifier, onPick: (Level) -> Unit) {
    val clock = rememberClock()
    // BoxWithConstraints supplies maxWidth for node x positions, and the whole path scrolls
    // vertically when it is taller than the screen.
    BoxWithConstraints(modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
        val w = maxWidth
        val step = 116.dp
        val xs = listOf(0.22f, 0.5f, 0.78f, 0.5f) // S-curve
        // Node i is centred at x = width × xs[i % 4] and y = 116 × i + 56 dp, giving a left,
        // middle, right, middle zig-zag. For example, i = 5 gives 0.5 of the width and y = 636 dp.
        val pos = looms.indices.map { i -> Pair(w *xs[i%4], step * i + 56.dp) }
        // Tall enough for every node: the last centre, at 116 × (n − 1) + 56 dp, sits 100 dp above
        // the bottom, which leaves room for its tile and stars.
        Box(Modifier.fillMaxWidth().height(step * looms.size + 40.dp), contentAlignment = Alignment.TopStart) {
            Canvas(Modifier.fillMaxSize()) {
                val p = Path()
                pos.forEachIndexed { i, (x, y) ->
                    if (i == 0) p.moveTo(x.toPx(), y.toPx())
                    else {
                        val (px, py) = pos[i - 1]
                        // Each segment is a cubic curve whose control points lie half a step below
                        // the previous node and half a step above this one, so the line leaves and
                        // enters every node vertically.
                        p.cubicTo(px.toPx(), (py + step / 2).toPx(), x.toPx(), (y - step / 2).toPx(), x.toPx(), y.toPx())
                    }
                }
                // The same path is stroked three times, widest first: an ink outline, a
                // kite-coloured core, then a thin dashed highlight with 8 dp dashes and gaps.
                // Changing the order would hide the narrower strokes.
                drawPath(p, Loom.ink, style = Stroke(10.dp.toPx(), cap = StrokeCap.Round))
                drawPath(p, Loom.kite, style = Stroke(5.dp.toPx(), cap = StrokeCap.Round))
                drawPath(p, Color.White.copy(alpha = 0.7f),
                    style = Stroke(2.dp.toPx(), cap = StrokeCap.Round,
                        pathEffect = PathEffect.dashPathEffect(
                            floatArrayOf(8.dp.toPx(), 8.dp.toPx()))))
            }
            looms.forEachIndexed { i, lv ->
                val (x, y) = pos[i]
                val unlocked = save.unlocked(lv.global)
                // A level with no stars entry counts as 0 stars.
                val st = save.stars[lv.id] ?: 0
                // Only the next loom to play pulses, and no loom pulses once the campaign is
                // complete.
                val isNext = !save.campaignComplete && lv.global == save.nextLoom
                // Shifting by half the 92 dp width and height centres the node on its path point;
                // reveal also receives the node's index.
                Column(Modifier.offset(x - 46.dp, y - 46.dp).width(92.dp).reveal(i),
                    horizontalAlignment = Alignment.CenterHorizontally) {
                    Box(contentAlignment = Alignment.Center) {
                        if (isNext) Canvas(Modifier.size(92.dp)) {
                            // k rises from 0 to 1 over each 1400-unit cycle of the clock. The ring
                            // grows from 0.7 to 1.0 of half the canvas while fading from 0.8 alpha
                            // to 0. At 700 into a cycle, k = 0.5, so the radius is 0.85 of half
                            // the canvas and alpha is 0.4.
                            val k = (clock.value % 1400L).toFloat() / 1400f
                            drawCircle(Color.White.copy(alpha = 0.8f * (1f - k)),
                                size.minDimension / 2 * (0.7f + 0.3f * k),
                                style = Stroke(5.dp.toPx()))
                        }
                        // Locked nodes use the deeper paper colour and get no click handler, so
                        // only unlocked looms can open the briefing.
                        FabricPanel(Modifier.size(72.dp), if (unlocked) Loom.cream else Loom.paperDeep,
                            onClick = if (unlocked) { { onPick(lv) } } else null, radius = 18.dp) {
                            Box(Modifier.fillMaxSize(), Alignment.Center) {
                                // Unlocked nodes show just a large number. Locked nodes show a
                                // smaller number above a lock icon.
                                if (unlocked) Text("${lv.number}", color = Loom.ink,
                                    fontSize = 30.sp, fontWeight = FontWeight.Bold,
                                    fontFamily = FontFamily.SansSerif, textAlign = TextAlign.Center,
                                    maxLines = 1)
                                else Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                    Text("${lv.number}", color = Loom.ink, fontSize = 24.sp,
                                        fontWeight = FontWeight.Bold, fontFamily = FontFamily.SansSerif,
                                        maxLines = 1)
                                    GlyphIcon(Glyph.LOCK, Loom.ink, Modifier.size(16.dp))
                                }
                            }
                        }
                    }
                    // Stars appear only under unlocked nodes.
                    if (unlocked) Stars(st, size = 16.dp)
                }
            }
        }
    }
}

/** Briefing card shown before a loom: target, mastery marks and the creatures you meet. */
@Composable
fun BriefCard(save: SaveData, lv: Level, onClose: () -> Unit, onBegin: () -> Unit) {
    PopupViewport(onClose) {
        val over = remember { MutableInteractionSource() }
        // The empty clickable, with no ripple, consumes taps on the card itself, so they are
        // handled here rather than by whatever handles taps behind it.
        FabricPanel(Modifier.padding(22.dp).fillMaxWidth().clickable(interactionSource = over, indication = null) {},
            color = Loom.paper) {
        Column(Modifier.padding(22.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // Shows the one-based loom number, so global index 0 is displayed as loom 1.
            Text(stringResource(R.string.loom_n, lv.global + 1).uppercase(),
                color = Loom.kite, style = MaterialTheme.typography.labelMedium)
            Display(loomName(lv), style = MaterialTheme.typography.displaySmall, color = Loom.cream)
            Gap(12.dp)
            StarGuide(lv.target, false)
            Gap(8.dp)
            Text(stringResource(R.string.mastery_optional),
                color = Loom.ink, style = MaterialTheme.typography.titleMedium)
            // Lists every mastery mark, with a check for each one this level's saved marks contain
            // and an open circle otherwise.
            MasteryMark.entries.forEach { m ->
                val done = save.marks(lv.id).contains(m)
                Text("${if (done) "✓" else "○"}  ${stringResource(masteryLabel(m))}",
                    color = Loom.ink, style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.fillMaxWidth())
            }
            Gap(12.dp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top) {
                // Each creature kind is paired with this level's count. Kinds with a count of zero
                // are dropped, so the row is empty when the level has no creatures.
                listOf(Kind.SNAG to lv.snags, Kind.MOTH to lv.moths,
                    Kind.SHEARS to lv.shears, Kind.SPINDLE to lv.spindles)
                    .filter { it.second > 0 }.forEach { (k, n) ->
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            CreatureIcon(k, Modifier.size(46.dp))
                            Text("${stringResource(creatureName(k))} ×$n", color = Loom.ink,
                                style = MaterialTheme.typography.bodyMedium)
                        }
                    }
            }
            // Only the first kind, in this fixed order, whose introducedAt equals this level's
            // global index gets the "new creature" heading and tip; if no kind matches, the
            // section is skipped.
            listOf(Kind.SNAG, Kind.MOTH, Kind.SHEARS, Kind.SPINDLE)
                .firstOrNull { introducedAt(it) == lv.global }?.let { k ->
                Gap(10.dp)
                Text(stringResource(R.string.new_creature).uppercase() + ": " +
                    stringResource(creatureName(k)), color = Loom.kite,
                    style = MaterialTheme.typography.labelMedium)
                Text(stringResource(creatureTip(k)), color = Loom.ink,
                    style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
            }
            Gap(16.dp)
            // Begin hands control back to the caller's onBegin, which in ChapterScreen closes the
            // card and starts story play.
            CandyButton(stringResource(R.string.begin), onBegin, Modifier.fillMaxWidth(),
                icon = Glyph.PLAY)
        }
        }
    }
}

@Composable
fun CreatureIcon(k: Kind, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val c = center
        // The base radius is 30% of the smaller side; each kind below scales it and passes fixed
        // pose values, so the icon is a still picture rather than an animation.
        val r = size.minDimension * 0.3f
        when (k) {
            Kind.SNAG -> drawSnag(c, r, 0.6f)
            Kind.MOTH -> drawMoth(c, r * 0.9f, -1.57f, 200f, 0.3f)
            Kind.SHEARS -> drawShears(c, r * 0.95f, 300f, -0.6f)
            // The spindle is drawn in its wild form at time zero.
            Kind.SPINDLE -> drawSpindle(c, r * 0.8f, 0.5f, active = true, t = 0f)
        }
    }
}
