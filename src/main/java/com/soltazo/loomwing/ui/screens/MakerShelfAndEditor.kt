/*
 * Handles a shelf of made looms: two-tap removal, copy-then-edit, and the card that shows each
 * loom. Removal shares one MutableState holding the id of the loom armed for deletion, so only one
 * loom is armed at a time and arming another disarms the first. Copying stores a duplicate under a
 * fresh id through actions.update, then navigates to that id's edit route. ShelfRow decodes the
 * design once per code and enables play only when it passes Maker.problems.
 */
package com.soltazo.loomwing.ui.screens

import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.soltazo.loomwing.R
import com.soltazo.loomwing.audio.Sound
import com.soltazo.loomwing.core.CHAPTER_COUNT
import com.soltazo.loomwing.core.Design
import com.soltazo.loomwing.core.Kind
import com.soltazo.loomwing.core.Maker
import com.soltazo.loomwing.core.Mirror
import com.soltazo.loomwing.core.Problem
import com.soltazo.loomwing.core.Shape
import com.soltazo.loomwing.core.Tool
import com.soltazo.loomwing.data.MadeLoom
import com.soltazo.loomwing.data.MadeShelf
import com.soltazo.loomwing.ui.Actions
import com.soltazo.loomwing.ui.CandyButton
import com.soltazo.loomwing.ui.Display
import com.soltazo.loomwing.ui.FabricPanel
import com.soltazo.loomwing.ui.Gap
import com.soltazo.loomwing.ui.Glyph
import com.soltazo.loomwing.ui.RoundButton
import com.soltazo.loomwing.ui.Routes
import com.soltazo.loomwing.ui.SectionLabel
import com.soltazo.loomwing.ui.Tag
import com.soltazo.loomwing.ui.chapterName
import com.soltazo.loomwing.ui.creatureName
import com.soltazo.loomwing.ui.rememberTap
import com.soltazo.loomwing.ui.theme.Loom

// === Made-looms shelf ===================================================================

/** Two-tap remove for one made loom: the first tap arms the confirm state, the second removes it. */
internal fun confirmRemoveLoom(m: MadeLoom, actions: Actions, confirm: MutableState<String?>) {
    val idNow = confirm.value
    // Example: with confirm null, a tap on loom "a" sets confirm to "a". A second tap on "a"
    // removes it and clears confirm. A tap on "b" while "a" is armed just moves the arming to "b".
    if (idNow == m.id) {
        actions.update { it.copy(made = MadeShelf.remove(it.made, m.id)) }
        confirm.value = null
    } else {
        confirm.value = m.id
    }
}

/** Copy or show-full dispatch for the shelf rows. */
internal fun copyOrShowFull(full: Boolean, fullText: String, actions: Actions, nav: NavHostController,
                           noteText: MutableState<String?>, m: MadeLoom) {
    if (full) {
        noteText.value = fullText
    } else {
        val newId = MadeShelf.newId()
        // When MadeShelf.copy returns null, the shelf list is kept as it was.
        actions.update { s -> s.copy(made = MadeShelf.copy(s.made, m.id, newId)?.first ?: s.made) }
        nav.navigate(Routes.makerEdit(newId))
    }
}

/** Two-tap remove for one made loom. */
internal fun confirmRemoveLoomFromCard(m: MadeLoom, actions: Actions, confirm: MutableState<String?>) {
    val idNow = confirm.value
    if (idNow == m.id) {
        actions.update { it.copy(made = MadeShelf.remove(it.made, m.id)) }
        confirm.value = null
    } else {
        confirm.value = m.id
    }
}

@Composable
internal fun ShelfRow(m: MadeLoom, confirming: Boolean, onPlay: () -> Unit, onEdit: () -> Unit, onShare: (() -> Unit)? = null, onRemove: () -> Unit) {
    // Keyed on m.code, so the design is decoded again only when the code changes, not on every
    // recomposition.
    val d = remember(m.code) { MadeShelf.design(m) }
    // Play is enabled only when the code decodes to a design and Maker.problems reports nothing
    // for it.
    val playable = remember(m.code) { d != null && Maker.problems(d).isEmpty() }
    val shareable = remember(m) { MadeShelf.shareable(m) }
    // The panel's content (preview, title, subtitle, stars, action buttons and the delete
    // confirmation) is drawn by shelfRowFabricContent.
    FabricPanel(Modifier.fillMaxWidth(), Loom.paper) {
        shelfRowFabricContent(confirming, d, playable, m, onPlay, onEdit, shareable, onShare, onRemove)
    }
}

/*
 * Lays out the maker's edit screen as one composable that reads a shared Design state and sends
 * each design edit to commitDesign, together with the actions, the state holder and the id it was
 * given. The caller owns every state holder (design, history, tool, step, mirror, note,
 * clearArmed) and passes them in. This function reads them through helpers such as currentDesign
 * and isClearArmed, and writes them by assigning values or calling those helpers. The history list
 * is an undo stack of earlier shape lists: the clear action pushes onto it, undo pops from it, and
 * board taps receive it through tapBoard. The problems list is both printed under the settings and
 * used to gate the test button, which navigates to the play route in test mode.
 */
// Content of the maker edit screen: header, board, tallies, tool settings,
// design settings, problems and the test button.
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun BoxScope.MakerEditContent(
    problems: List<Problem>,
    id: String,
    design: MutableState<Design>,
    nav: NavHostController,
    entry: MadeLoom,
    actions: Actions,
    history: SnapshotStateList<List<Shape>>,
    clearArmed: MutableState<Boolean>,
    sound: Sound?,
    view: View,
    tooMany: String,
    tool: MutableState<Tool?>,
    step: MutableState<Int>,
    mirror: MutableState<Mirror>,
    note: MutableState<String?>,
    woven: Int,
) {
    // The outer column fills the screen inside the status and navigation bar insets. The header
    // row sits above and the test button below the weighted middle column, so only the middle part
    // scrolls.
    Column(
        Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Header.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The current design is handed to commitDesign before popBackStack. Leaving this way
            // passes on the latest state even when no other control committed it since the last
            // edit.
            RoundButton(
                icon = Glyph.BACK,
                label = stringResource(R.string.back),
                onClick = {
                    commitDesign(actions, design, id, currentDesign(design))
                    nav.popBackStack()
                },
            )
            // The title takes weight 1f, so it fills the space between the back and undo buttons
            // and pushes undo to the right edge.
            Display(
                stringResource(R.string.maker),
                Modifier.weight(1f),
                MaterialTheme.typography.headlineMedium,
            )
            // Undo is always composed and keeps its size. An empty history only lowers its alpha
            // to 0.4 through graphicsLayer, and the click guard makes the tap do nothing in that
            // case.
            RoundButton(
                icon = Glyph.UNDO,
                label = stringResource(R.string.maker_undo),
                onClick = {
                    if (history.isNotEmpty()) {
                        // Pops the last history entry and makes it the shapes of a copy of the
                        // current design, keeping the name, pace, time, target and other fields.
                        // For example, with history [A, B], undo restores B and leaves [A].
                        commitDesign(
                            actions,
                            design,
                            id,
                            currentDesign(design).copy(shapes = history.removeAt(history.lastIndex)),
                        )
                        // Disarms clear so that a pending confirmation does not survive an undo
                        // and wipe the board on the next tap.
                        setClearArmed(clearArmed, false)
                    }
                },
                modifier = Modifier.graphicsLayer { alpha = if (history.isNotEmpty()) 1f else 0.4f },
            )
        }
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        ) {
            // The board.
            Box(Modifier.fillMaxWidth().padding(vertical = 6.dp), contentAlignment = Alignment.Center) {
                // The board panel is capped at 460dp wide and centred by the surrounding Box on
                // wider screens.
                FabricPanel(Modifier.widthIn(max = 460.dp).fillMaxWidth(), Loom.wood, radius = 16.dp) {
                    // The board draws the current design and reports taps as column and row. Each
                    // tap is forwarded to tapBoard with every state holder plus sound, view and
                    // the tooMany text. Any change a tap makes to shapes, history, note or the
                    // clear flag therefore happens inside tapBoard, not here.
                    LoomBoard(
                        currentDesign(design),
                        Modifier.fillMaxWidth().padding(8.dp),
                        onTap = { col, row ->
                            tapBoard(
                                col,
                                row,
                                sound,
                                view,
                                tooMany,
                                tool,
                                design,
                                history,
                                actions,
                                id,
                                clearArmed,
                                step,
                                mirror,
                                note,
                            )
                        },
                    )
                }
            }
            // Tallies.
            FlowRow(
                Modifier.fillMaxWidth().padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The woven value arrives from the caller already as a percentage. At 42 or more
                // the tag switches to danger colours, so 41 shows cream on ink and 42 shows cream
                // on danger.
                Tag(
                    stringResource(R.string.maker_woven_pct, "$woven%"),
                    color = if (woven >= Maker.MAX_CLOTH_PCT) Loom.danger else Loom.cream,
                    textColor = if (woven >= Maker.MAX_CLOTH_PCT) Loom.cream else Loom.ink,
                )
                // Shows the shape count with Maker.MAX_SHAPES as the second format argument. That
                // number is only displayed; nothing in this composable limits the count.
                Tag(
                    stringResource(R.string.maker_shapes_n, currentDesign(design).shapes.size, Maker.MAX_SHAPES),
                    color = Loom.cream,
                )
                // Two taps clear the board: the first arms, the second clears.
                val clearTap =
                    rememberTap {
                        // On the confirming tap, the current shapes are pushed onto history before
                        // the empty list is committed. This lets undo bring back a cleared board;
                        // without the push, a clear could not be undone.
                        if (isClearArmed(clearArmed)) {
                            history.add(currentDesign(design).shapes)
                            commitDesign(actions, design, id, currentDesign(design).copy(shapes = emptyList()))
                            setClearArmed(clearArmed, false)
                        } else {
                            // The first tap only arms the clear. The tag below then switches to
                            // the confirm text and danger colours until a second tap or an undo
                            // disarms it.
                            setClearArmed(clearArmed, true)
                        }
                    }
                // The tag reads the clear flag for its text and colours. It is clickable with no
                // indication, so no ripple shows, and has the Button role for accessibility. Its
                // interaction source is remembered so that it survives recomposition.
                Tag(
                    if (isClearArmed(clearArmed)) {
                        stringResource(R.string.maker_clear_confirm)
                    } else {
                        stringResource(R.string.maker_clear)
                    },
                    color = if (isClearArmed(clearArmed)) Loom.danger else Loom.paper,
                    textColor = if (isClearArmed(clearArmed)) Loom.cream else Loom.ink,
                    modifier =
                        Modifier.clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            role = Role.Button,
                            onClick = clearTap,
                        ),
                )
            }
            // Note.
            currentNote(note).let { text ->
                if (text != null) {
                    // The note appears only while currentNote returns a non-null text, shown as a
                    // full-width danger tag under the tallies.
                    Gap(8.dp)
                    Tag(text, color = Loom.danger, textColor = Loom.cream, modifier = Modifier.fillMaxWidth())
                }
            }
            Display(
                stringResource(R.string.maker_tap_hint),
                Modifier.fillMaxWidth().padding(top = 10.dp),
                MaterialTheme.typography.titleMedium,
                align = TextAlign.Start,
            )
            // Tool.
            SectionLabel(stringResource(R.string.maker_tool))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Appending null to Tool.entries adds a last chip that picks no tool. Selection is
                // compared by equality, so the null chip is highlighted whenever no tool is set.
                for (candidate in Tool.entries + listOf<Tool?>(null)) {
                    ToolChip(candidate, selected = currentTool(tool) == candidate) {
                        tool.value = candidate
                    }
                }
            }
            // Size and mirror, only while a tool is picked.
            if (currentTool(tool) != null) {
                // The size and mirror settings are composed only while a tool is set. Picking the
                // null chip hides them but leaves the step and mirror values as they were.
                SectionLabel(stringResource(R.string.maker_size))
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Step holds the index of the chosen dot, 0 through 4. This loop is the only
                    // place on this screen that writes it.
                    for (index in 0 until 5) {
                        SizeDot(index, selected = currentStep(step) == index) {
                            step.value = index
                        }
                    }
                }
                SectionLabel(stringResource(R.string.maker_mirror))
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Mirror offers no null choice, so exactly one entry is highlighted whenever
                    // mirror holds a value from Mirror.entries.
                    for (candidate in Mirror.entries) {
                        Choice(mirrorName(candidate), selected = currentMirror(mirror) == candidate) {
                            mirror.value = candidate
                        }
                    }
                }
            }
            // Name.
            SectionLabel(stringResource(R.string.maker_name))
            // Each edit passes through Maker.cleanName before it is committed. The field then
            // shows the cleaned name on the next recomposition, not the raw typed text.
            FieldPanel(currentDesign(design).name, stringResource(R.string.maker_name_hint), { text ->
                commitDesign(actions, design, id, currentDesign(design).copy(name = Maker.cleanName(text)))
            }, caps = KeyboardCapitalization.Words)
            // Creatures.
            SectionLabel(stringResource(R.string.maker_creatures))
            FabricPanel(Modifier.fillMaxWidth(), Loom.paper) {
                Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
                    // The total is read once before the loop, and every plus button is enabled
                    // only while it is below 10. The cap therefore applies to the sum of all
                    // creatures: with 4 snags, 3 moths and 3 shears, every plus button is off.
                    val total = currentDesign(design).creatureCount
                    for (kind in Kind.entries) {
                        // The when is exhaustive over Kind and maps each kind to its own count
                        // field on the design. A new Kind entry needs a branch here before this
                        // compiles.
                        val count =
                            when (kind) {
                                Kind.SNAG -> currentDesign(design).snags
                                Kind.MOTH -> currentDesign(design).moths
                                Kind.SHEARS -> currentDesign(design).shears
                                Kind.SPINDLE -> currentDesign(design).spindles
                            }
                        // Minus is disabled at zero, so count - 1 from this button never goes
                        // below 0. Either new count is handed to setCreature together with the
                        // kind.
                        Stepper(
                            label = stringResource(creatureName(kind)),
                            value = "$count",
                            onDec = { setCreature(kind, design, actions, id, count - 1) },
                            onInc = { setCreature(kind, design, actions, id, count + 1) },
                            decEnabled = count > 0,
                            incEnabled = total < Maker.MAX_CREATURES,
                            icon = { CreatureIcon(kind, Modifier.size(40.dp)) },
                        )
                    }
                }
            }
            // Pace.
            SectionLabel(stringResource(R.string.maker_pace))
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The pace stored in the design is the label's position in this list: 0, 1 or 2.
                // Reordering the list changes which label maps to which stored value.
                for ((index, res) in
                    listOf(
                        R.string.pace_0,
                        R.string.pace_1,
                        R.string.pace_2,
                    ).withIndex()) {
                    val label = stringResource(res)
                    val selected = currentDesign(design).pace == index
                    Choice(label, selected) {
                        commitDesign(actions, design, id, currentDesign(design).copy(pace = index))
                    }
                }
            }
            // Time and target.
            Gap(12.dp)
            FabricPanel(Modifier.fillMaxWidth(), Loom.paper) {
                Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
                    // Time moves in steps of 5 seconds. Each button is disabled when its step
                    // would leave Maker.TIMES.first or Maker.TIMES.last. For example, time 60 can
                    // rise only if 65 is at most TIMES.last.
                    Stepper(
                        stringResource(R.string.maker_time),
                        stringResource(R.string.maker_seconds, currentDesign(design).time),
                        onDec = {
                            commitDesign(actions, design, id, currentDesign(design).copy(time = currentDesign(design).time - Maker.TIME_STEP))
                        },
                        onInc = {
                            commitDesign(actions, design, id, currentDesign(design).copy(time = currentDesign(design).time + Maker.TIME_STEP))
                        },
                        decEnabled = currentDesign(design).time - Maker.TIME_STEP >= Maker.TIMES.first,
                        incEnabled = currentDesign(design).time + Maker.TIME_STEP <= Maker.TIMES.last,
                        icon = { Text("⏱") },
                    )
                    // Target moves in steps of 1 percent. The strict comparisons with
                    // Maker.TARGETS.first and last stop it exactly at those bounds, so a single
                    // step never crosses them.
                    Stepper(
                        stringResource(R.string.maker_target),
                        "${currentDesign(design).target}%",
                        onDec = {
                            commitDesign(actions, design, id, currentDesign(design).copy(target = currentDesign(design).target - 1))
                        },
                        onInc = {
                            commitDesign(actions, design, id, currentDesign(design).copy(target = currentDesign(design).target + 1))
                        },
                        decEnabled = currentDesign(design).target > Maker.TARGETS.first,
                        incEnabled = currentDesign(design).target < Maker.TARGETS.last,
                        icon = { Text("🎯") },
                    )
                }
            }
            // Hour.
            SectionLabel(stringResource(R.string.maker_hour))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Four looks, indices 0 to 3, are labelled with chapterName(index). The chosen
                // index is committed as the design's look.
                for (index in 0 until CHAPTER_COUNT) {
                    val label = stringResource(chapterName(index))
                    val selected = currentDesign(design).look == index
                    Choice(label, selected) {
                        commitDesign(actions, design, id, currentDesign(design).copy(look = index))
                    }
                }
            }
            // Problems; the test stays disabled while any remain.
            if (problems.isNotEmpty()) {
                Gap(16.dp)
                // Each problem becomes a bullet line of problemText in a paper panel. Nothing is
                // shown here when the list is empty.
                FabricPanel(Modifier.fillMaxWidth(), Loom.paper) {
                    Column(
                        Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        for (problem in problems) {
                            Text(
                                "• " + problemText(problem),
                                color = Loom.kiteDeep,
                                style = MaterialTheme.typography.bodyLarge,
                            )
                        }
                    }
                }
            }
            Gap(18.dp)
        }
        // Test.
        CandyButton(
            stringResource(R.string.maker_test),
            onClick = {
                // playIfValid repeats the enabled check, so the click alone cannot navigate while
                // any problem remains; it hands the design to MadePlay and opens the play route.
                playIfValid(problems, id, nav, design)
            },
            enabled = problems.isEmpty(),
            icon = Glyph.KITE,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        )
    }
}

/*
 * Draws a square tool icon on a Compose canvas, scaling every coordinate by the smaller side of
 * the draw area. drawToolIcon chooses a shape for each tool, and most shapes are painted in two
 * passes: a wood-colored fill, then an ink outline on top. drawToolIconBox does both passes for
 * rectangles given as fractions of that size.
 */
// Paints the icon for the given tool; no tool draws the wand.
internal fun DrawScope.drawToolIcon(t: Tool?) {
    val s = size.minDimension; val c = center
    val fill = Loom.wood; val ink = Loom.ink
    // The outline is 8% of the icon size, so a 100 px icon gets an 8 px stroke.
    val st = Stroke(width = s * 0.08f)
    when (t) {
        Tool.BLOCK    -> drawToolIconBox(fill, s, ink, st, 0.18f, 0.18f, 0.64f, 0.64f)
        Tool.BAR      -> drawToolIconBox(fill, s, ink, st, 0.08f, 0.40f, 0.84f, 0.20f)
        // Same bar as BAR with x and y swapped, giving a vertical bar.
        Tool.POST     -> drawToolIconBox(fill, s, ink, st, 0.40f, 0.08f, 0.20f, 0.84f)
        Tool.DISC     -> { drawCircle(fill, s * 0.36f, c); drawCircle(ink, s * 0.36f, c, style = st) }
        Tool.DIAMOND  -> { val p = Path(); p.moveTo(c.x, s * 0.10f); p.lineTo(s * 0.90f, c.y); p.lineTo(c.x, s * 0.90f); p.lineTo(s * 0.10f, c.y); p.close(); drawPath(p, fill); drawPath(p, ink, style = st) }
        // A thick ink arc is covered by a thinner wood arc, leaving a 0.04·s ink edge on each
        // side; the 310° sweep leaves a 50° gap.
        Tool.RING     -> { drawArc(ink, 115f, 310f, false, Offset(s * 0.12f, s * 0.12f), Size(s * 0.76f, s * 0.76f), style = Stroke(width = s * 0.20f)); drawArc(fill, 115f, 310f, false, Offset(s * 0.12f, s * 0.12f), Size(s * 0.76f, s * 0.76f), style = Stroke(width = s * 0.12f)) }
        // The two bars form a cross, and the small fill square hides most of the outline lines
        // where they overlap.
        Tool.CROSS    -> { drawToolIconBox(fill, s, ink, st, 0.08f, 0.40f, 0.84f, 0.20f); drawToolIconBox(fill, s, ink, st, 0.40f, 0.08f, 0.20f, 0.84f); drawRect(fill, Offset(s * 0.42f, 0.42f * s), Size(s * 0.16f, 0.16f * s)) }
        // A diagonal stroke runs from lower left to upper right, with an outlined circle at its
        // upper end.
        null          -> { drawLine(ink, Offset(s * 0.20f, 0.80f * s), Offset(0.78f * s, 0.22f * s), strokeWidth = s * 0.10f, cap = StrokeCap.Round); drawCircle(Loom.kite, s * 0.14f, Offset(s * 0.72f, s * 0.28f)); drawCircle(ink, s * 0.14f, Offset(s * 0.72f, s * 0.28f), style = st) }
    }
}

// Filled rectangle with an outline; x, y, w, h are fractions of the icon size.
private fun DrawScope.drawToolIconBox(fill: Color, s: Float, ink: Color, st: Stroke, x: Float, y: Float, w: Float, h: Float) {
    // The fill is drawn first so the outline stays visible on top of it.
    drawRect(fill, Offset(x * s, y * s), Size(w * s, h * s))
    drawRect(ink,  Offset(x * s, y * s), Size(w * s, h * s), style = st)
}
