/*
 * Turns core enums into localized text for the maker screen and starts play of a saved made loom.
 * playMade loads the loom's design, gives up quietly if it is missing or has problems, and
 * otherwise hands the id and design to MadePlay before navigating to the play route in MADE mode.
 * The name helpers are composable because stringResource reads resources from the current
 * composition.
 */
package com.soltazo.loomwing.ui.screens

import android.view.View
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.soltazo.loomwing.R
import com.soltazo.loomwing.audio.Haptic
import com.soltazo.loomwing.audio.Haptics
import com.soltazo.loomwing.audio.Sfx
import com.soltazo.loomwing.audio.Sound
import com.soltazo.loomwing.core.COLS
import com.soltazo.loomwing.core.Design
import com.soltazo.loomwing.core.Kind
import com.soltazo.loomwing.core.Maker
import com.soltazo.loomwing.core.Mirror
import com.soltazo.loomwing.core.Mode
import com.soltazo.loomwing.core.Problem
import com.soltazo.loomwing.core.ROWS
import com.soltazo.loomwing.core.Shape
import com.soltazo.loomwing.core.Tool
import com.soltazo.loomwing.core.buildBoard
import com.soltazo.loomwing.data.MadeLoom
import com.soltazo.loomwing.data.MadeShelf
import com.soltazo.loomwing.data.SaveData
import com.soltazo.loomwing.game.Quilt
import com.soltazo.loomwing.game.drawKite
import com.soltazo.loomwing.game.drawMoth
import com.soltazo.loomwing.game.drawShears
import com.soltazo.loomwing.game.drawSnag
import com.soltazo.loomwing.game.drawSpindle
import com.soltazo.loomwing.ui.Actions
import com.soltazo.loomwing.ui.CandyButton
import com.soltazo.loomwing.ui.Display
import com.soltazo.loomwing.ui.FabricPanel
import com.soltazo.loomwing.ui.Gap
import com.soltazo.loomwing.ui.Glyph
import com.soltazo.loomwing.ui.LocalSound
import com.soltazo.loomwing.ui.RoundButton
import com.soltazo.loomwing.ui.Routes
import com.soltazo.loomwing.ui.SectionLabel
import com.soltazo.loomwing.ui.SkyScene
import com.soltazo.loomwing.ui.Stars
import com.soltazo.loomwing.ui.Tag
import com.soltazo.loomwing.ui.rememberTap
import com.soltazo.loomwing.ui.reveal
import com.soltazo.loomwing.ui.theme.Loom
import com.soltazo.loomwing.ui.theme.look
import kotlin.math.roundToInt

// Starts a made loom only when its design loads and has no problems.
private fun playMade(nav: NavHostController, m: MadeLoom) {
    val d: Design = MadeShelf.design(m) ?: return
    if (Maker.problems(d).isNotEmpty()) return
    // The route carries only the mode and 0, so the loom id and design reach play through
    // MadePlay.
    MadePlay.start(m.id, d)
    nav.navigate(Routes.play(Mode.MADE, 0))
}

@Composable
internal fun problemText(p: Problem): String = when (p) {
    Problem.NO_CREATURES -> stringResource(R.string.problem_NO_CREATURES)
    // The problem's n value fills the string's placeholder.
    Problem.TOO_MANY_CREATURES -> stringResource(R.string.problem_TOO_MANY_CREATURES, p.n)
    Problem.TOO_MANY_SHAPES -> stringResource(R.string.problem_TOO_MANY_SHAPES, p.n)
    // n is passed as text with a percent sign, so 40 arrives as "40%".
    Problem.TOO_WOVEN -> stringResource(R.string.problem_TOO_WOVEN, "${p.n}%")
    Problem.SKY_SPLIT -> stringResource(R.string.problem_SKY_SPLIT)
    Problem.NO_ROOM -> stringResource(R.string.problem_NO_ROOM)
}

// A null tool stands for the eraser.
@Composable
private fun toolName(t: Tool?): String = stringResource(
    when (t) {
        Tool.BLOCK -> R.string.tool_BLOCK
        Tool.BAR -> R.string.tool_BAR
        Tool.POST -> R.string.tool_POST
        Tool.DISC -> R.string.tool_DISC
        Tool.DIAMOND -> R.string.tool_DIAMOND
        Tool.RING -> R.string.tool_RING
        Tool.CROSS -> R.string.tool_CROSS
        null -> R.string.tool_ERASE
    },
)

@Composable
internal fun mirrorName(m: Mirror): String = stringResource(
    when (m) {
        Mirror.NONE -> R.string.mirror_NONE
        Mirror.SIDES -> R.string.mirror_SIDES
        Mirror.ENDS -> R.string.mirror_ENDS
        Mirror.FOUR -> R.string.mirror_FOUR
    },
)

/*
 * Draws a square preview of a design on a 56-cell grid and turns taps into grid cells. The level,
 * the rendered quilt and the optional creature list are remembered per design, so they are rebuilt
 * only when the design (or, for creatures, the actors flag) changes. The canvas then draws the
 * sky, the warp lines, the stretched quilt image, the creatures and the kite, in that order.
 */
/** Square preview of the design's 56x56 board with its creatures; taps are reported as grid cells. */
@Composable
fun LoomBoard(
    design: Design,
    modifier: Modifier = Modifier,
    actors: Boolean = true,
    onTap: ((Int, Int) -> Unit)? = null,
) {
    val lk = look(design.look)
    val level = remember(design) { Maker.level(design, "preview") }
    val quilt = remember(design) { Quilt(lk).also { it.reset(buildBoard(level)) } }
    val crowd = remember(design, actors) {
        // Creatures are only built for 1 to 10 of them. A fixed seed keeps their placement the
        // same for a given design, and any exception from Loom gives an empty list.
        if (actors && design.creatureCount in 1..Maker.MAX_CREATURES)
            runCatching { com.soltazo.loomwing.core.Loom(level, seed = 7L).creatures.toList() }.getOrDefault(emptyList())
        else emptyList()
    }
    val tapMod = if (onTap == null) Modifier else Modifier.pointerInput(onTap) {
        // A tap maps to a cell by scaling to 56 and clamping to 0..55. For example, x=100 on a
        // 200px-wide board gives cell 28, and a tap on the far edge gives 55.
        detectTapGestures { o -> onTap((o.x / size.width * COLS).toInt().coerceIn(0, 55), (o.y / size.height * ROWS).toInt().coerceIn(0, 55)) }
    }
    Canvas(modifier.aspectRatio(1f).then(tapMod)) {
        // This is pixels per cell; a 560px board gives 10.
        val cs = size.width / COLS
        drawRect(Brush.verticalGradient(listOf(lk.skyTop, lk.skyBottom)))
        var wx = 2
        // Warp lines fall on even columns 2 through 54.
        while (wx < 55) {
            drawLine(lk.warp.copy(alpha = .35f), Offset(wx * cs, 0f), Offset(wx * cs, size.height), strokeWidth = (cs * .18f).coerceAtLeast(1f)); wx += 2
        }
        // The second argument is the rounded cell size with a floor of 2. The drawImage call
        // stretches the result to the full canvas.
        val img = quilt.image(1, cs.roundToInt().coerceAtLeast(2))
        drawImage(img, IntOffset.Zero, IntSize(img.width, img.height), IntOffset.Zero, IntSize(size.width.roundToInt(), size.height.roundToInt()),
            filterQuality = FilterQuality.Medium)
        for (c in crowd) {
            val p = Offset(c.x * cs, c.y * cs)
            when (c.kind) {
                Kind.SNAG -> drawSnag(p, cs * 1.5f, c.spin)
                Kind.MOTH -> drawMoth(p, cs * 1.5f, -1.57f, 200f, .3f)
                Kind.SHEARS -> drawShears(p, cs * 1.5f, 300f, -.6f)
                Kind.SPINDLE -> drawSpindle(p, cs * 1.4f, .5f, false, 0f)
            }
        }
        if (actors) drawKite(Offset(27.5f * cs, 55.2f * cs), cs * 1.7f, 0f)
    }
}

/*
 * Provides two small controls for a settings-style screen. Choice draws a Tag as a radio-role chip
 * that is filled with Loom.ribbon when selected and Loom.cream otherwise. Stepper lays out one
 * row: an optional lead slot, a label that takes the spare width, a minus button, the current
 * value, and a plus button. Both controls only report taps through caller lambdas, so the caller
 * owns the state and must pass back the new `on`, value or limit flags.
 */
/**
 * The ripple is turned off, so the selected state shows only through the container colour, and the
 * tap goes through rememberTap rather than straight to onClick.
 */
@Composable
fun Choice(
    text: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val tap = rememberTap(onClick)
    // Remembered so the same interaction source survives recomposition.
    val interaction = remember { MutableInteractionSource() }
    Tag(
        text,
        modifier.clickable(
            interactionSource = interaction,
            indication = null,
            role = Role.RadioButton,
            onClick = tap
        ),
        color = if (selected) Loom.ribbon else Loom.cream,
        textColor = Loom.ink
    )
}

/**
 * The minus and plus flags only decide whether a tap is forwarded and how opaque each button
 * looks, so keeping the value inside its limits is left to the caller.
 */
@Composable
internal fun Stepper(
    label: String,
    value: String,
    onDec: () -> Unit,
    onInc: () -> Unit,
    decEnabled: Boolean,
    incEnabled: Boolean,
    icon: @Composable (() -> Unit)? = null,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        icon?.invoke()
        // The 10dp start gap applies only when a lead is present, which keeps labels without a
        // lead flush with the row edge.
        Text(
            label,
            Modifier
                .weight(1f)
                .padding(start = if (icon != null) 10.dp else 0.dp),
            color = Loom.ink,
            style = MaterialTheme.typography.titleMedium
        )
        // Disabled buttons stay tappable but are dimmed and ignore the tap.
        RoundButton(
            Glyph.MINUS,
            "$label \u2212",
            { if (decEnabled) onDec() },
            Modifier.graphicsLayer { alpha = if (decEnabled) 1f else 0.4f })
        // The value gets a minimum width of 70dp, so a short value such as "1" keeps the plus
        // button from sliding left.
        Display(
            value,
            Modifier.widthIn(min = 70.dp),
            style = MaterialTheme.typography.headlineMedium
        )
        // The plus button mirrors the minus one, and its accessibility label becomes, for example,
        // "Rows +".
        RoundButton(
            Glyph.PLUS,
            "$label +",
            { if (incEnabled) onInc() },
            Modifier.graphicsLayer { alpha = if (incEnabled) 1f else 0.4f })
    }
}

/*
 * Shows the player's saved custom designs from save.made as a scrolling list of cards, and lets
 * them start a new design, open one in the editor, or delete one after confirming. Every change to
 * saved data goes through actions.update as a copy of the whole save, and opening a design means
 * navigating to Routes.makerEdit with that entry's id. Two remembered values on the screen tie the
 * parts together: note holds the message shown when the shelf is full, and confirm holds the id of
 * the design waiting to be deleted. FieldPanel is a separate text box helper styled to match the
 * panels.
 */
/** A text box drawn to match the panels — no default field chrome. */
@Composable
fun FieldPanel(
    value: String,
    hint: String,
    onChange: (String) -> Unit,
    singleLine: Boolean = true,
    caps: KeyboardCapitalization = KeyboardCapitalization.Sentences,
) {
    FabricPanel(
        modifier = Modifier.fillMaxWidth(),
        color = Loom.cream,
        radius = 18.dp,
    ) {
        Box(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 14.dp)) {
            // The hint sits in the same Box as the field, under it, and shows only while value is
            // empty, so it goes away as soon as the first character is typed; BasicTextField draws
            // no placeholder of its own.
            if (value.isEmpty()) {
                Text(hint, color = Loom.inkSoft, style = MaterialTheme.typography.bodyLarge)
            }
            // A single-line field is held to 1 line and a multi-line one to 4; both get a Done
            // action on the keyboard.
            BasicTextField(
                value = value,
                onValueChange = onChange,
                singleLine = singleLine,
                maxLines = if (singleLine) 1 else 4,
                cursorBrush = SolidColor(Loom.kite),
                textStyle = MaterialTheme.typography.bodyLarge.copy(color = Loom.ink),
                keyboardOptions = KeyboardOptions(capitalization = caps, imeAction = ImeAction.Done),
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

@Composable
internal fun MakerScreen(save: SaveData, actions: Actions, nav: NavHostController) {
    // Set only by startNew() when the shelf is full; while it holds text, that text is shown above
    // the list.
    val note = remember { mutableStateOf<String?>(null) }
    // Holds the id of the entry armed for deletion; a second tap on the same entry removes it.
    val confirm = remember { mutableStateOf<String?>(null) }
    // Worked out again from save.made on each recomposition, so deleting an entry can clear the
    // limit right away.
    val atLimit = MadeShelf.full(save.made)
    // Read here because stringResource can only be called during composition, and startNew() runs
    // later from click handlers.
    val limitNote = stringResource(R.string.maker_full)

    SkyScene(look = look(1), quiet = true) {
        MakerContent(save, nav, atLimit, limitNote, actions, note, confirm)
    }
}

// Shared by the new button, so every way of starting a design follows the same limit check.
internal fun startNew(full: Boolean, fullText: String, actions: Actions, nav: NavHostController, note: MutableState<String?>) {
    // At the limit this shows the note instead of adding an entry.
    if (full) {
        note.value = fullText
        return
    }
    // The id is made first so the stored entry and the editor route use the same value.
    val id = MadeShelf.newId()
    // The lambda builds the new save from the state it receives, s, rather than from the save
    // passed in, and adds a blank Design under the new id.
    actions.update { s ->
        s.copy(made = MadeShelf.save(s.made, id, Design()))
    }
    nav.navigate(Routes.makerEdit(id))
}

/*
 * Lays out the maker screen's scrolling content: a header row, a row for starting a new level or
 * opening the publish view, an optional note, and the saved made levels split into the player's
 * own and shared ones. The caller owns the two MutableState values. note is read here to show the
 * tag, and it is passed to startNew and copyOrShowFull along with full and fullText. confirm is
 * compared against each row's id and passed to the two remove helpers. Every button either
 * navigates through nav or calls one of these helpers.
 */
// Scrolling body of the maker screen: header row, note tag and the player's own and shared made levels.
@Composable
private fun BoxScope.MakerContent(
    save: SaveData,
    nav: NavHostController,
    full: Boolean,
    fullText: String,
    actions: Actions,
    note: MutableState<String?>,
    confirm: MutableState<String?>,
) {
    // The status- and navigation-bar paddings come before verticalScroll, so the insets stay fixed
    // outside the scrolling area. The inner padding comes after it, so it scrolls along with the
    // content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp, vertical = 10.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().reveal(0),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RoundButton(Glyph.BACK, stringResource(R.string.back), { nav.popBackStack() })
            Display(
                stringResource(R.string.maker),
                Modifier.weight(1f).padding(end = 54.dp),
                MaterialTheme.typography.displaySmall,
            )
        }
        Gap(14.dp)
        Row(
            modifier = Modifier.fillMaxWidth().reveal(1),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The button does not check full itself; full and fullText are handed to startNew,
            // which receives the note state as well.
            CandyButton(
                stringResource(R.string.maker_new),
                { startNew(full, fullText, actions, nav, note) },
                Modifier.weight(1f),
                icon = Glyph.NEEDLE,
            )
            RoundButton(
                Glyph.SHARE,
                stringResource(R.string.social_publish_levels),
                { nav.navigate(Routes.social("mine")) },
                color = Loom.ribbon,
            )
        }
        // The tag appears only while note holds a non-null string, so setting note to null removes
        // it together with its gap.
        note.value?.let {
            Gap(10.dp)
            Tag(it, Modifier.fillMaxWidth(), Loom.paper)
        }
        // The two filters keep the save order, and every made level lands in exactly one list
        // depending on its mine flag.
        val mine = save.made.filter { it.mine }
        val shared = save.made.filter { !it.mine }
        // The empty message shows only when there are no made levels at all. Each section label
        // below appears only when its own list has items, so an empty save shows just this
        // message.
        if (save.made.isEmpty()) {
            Gap(28.dp)
            Text(
                stringResource(R.string.maker_empty),
                Modifier.fillMaxWidth(),
                color = Loom.cream,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        if (mine.isNotEmpty()) SectionLabel(stringResource(R.string.maker_yours))
        for (m in mine) {
            // A row is drawn as confirming when its id equals the single confirm value, which both
            // lists share.
            ShelfRow(
                m,
                confirming = confirm.value == m.id,
                onPlay = { playMade(nav, m) },
                onEdit = { nav.navigate(Routes.makerEdit(m.id)) },
                onShare = { nav.navigate(Routes.socialDraft(m.id)) },
                onRemove = { confirmRemoveLoom(m, actions, confirm) },
            )
            Gap(10.dp)
        }
        if (shared.isNotEmpty()) SectionLabel(stringResource(R.string.maker_shared))
        for (m in shared) {
            // Shared rows get no onShare callback. Their edit goes through copyOrShowFull with the
            // full flags and note, while the player's own rows navigate straight to the edit
            // route.
            ShelfRow(
                m,
                confirming = confirm.value == m.id,
                onPlay = { playMade(nav, m) },
                onEdit = { copyOrShowFull(full, fullText, actions, nav, note, m) },
                onRemove = { confirmRemoveLoomFromCard(m, actions, confirm) },
            )
            Gap(10.dp)
        }
        Gap(24.dp)
    }
}

/*
 * Shows one saved MadeLoom on the shelf. The top part holds an optional preview and a text column,
 * with a row of evenly spaced round action buttons below it. While a delete is pending, a
 * right-aligned confirmation line is added. Every value shown comes from the parameters. The
 * caller owns the confirming flag and the callbacks, and this code only changes labels and colors
 * to match them.
 */
// Part of the maker screen's shelf row: the fabric panel inside a shelf entry.
// It draws the small loom preview, the design's title and subtitle, the star
// rating and the row of action buttons, plus the delete confirmation text.
@Composable
internal fun BoxScope.shelfRowFabricContent(
    confirming: Boolean,
    design: Design?,
    playable: Boolean,
    made: MadeLoom,
    onPlay: () -> Unit,
    onEdit: () -> Unit,
    shareable: Boolean,
    onShare: (() -> Unit)?,
    onRemove: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            if (design != null) {
                LoomBoard(design, Modifier.size(78.dp), false)
            }
            // The weight gives this column all the width the preview leaves over. With a null
            // design, it fills the whole row.
            Column(
                modifier = Modifier.weight(1f).padding(start = 12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // A blank or whitespace-only name trims to empty and becomes null, so "   " falls
                // back to the untitled string.
                val name = design?.name?.trim()?.takeIf(String::isNotEmpty)
                Text(
                    name ?: stringResource(R.string.maker_untitled),
                    color = Loom.ink,
                    maxLines = 1,
                    style = MaterialTheme.typography.titleLarge,
                )
                // Branches are checked in order, so an unplayable design always shows the
                // unfinished text. An empty wovenKey with mine or a best of zero or less shows
                // "not woven" for own designs. For other designs it shows target and time, for
                // example 80 and 45 giving "80% · 45 s", or an empty string when design is null.
                // Everything else, including a non-empty wovenKey with best 0, shows best with
                // grouping, so 12345 becomes "12,345" in the default locale.
                val sub = when {
                    !playable -> stringResource(R.string.maker_unfinished)
                    made.wovenKey.isEmpty() && (made.mine || made.best <= 0) ->
                        if (made.mine) stringResource(R.string.maker_not_woven)
                        else design?.let { d -> "${d.target}% \u00b7 ${d.time} s" } ?: ""
                    else -> stringResource(
                        R.string.maker_woven_best,
                        "%,d".format(made.best),
                    )
                }
                // Unplayable designs get the kite color instead of the soft ink.
                Text(
                    sub,
                    color = if (playable) Loom.inkSoft else Loom.kite,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Stars are drawn only for a positive count.
                if (made.stars > 0)

                    Stars(made.stars, Modifier.padding(top = 4.dp))
            }
        }
        Gap(10.dp)
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Play stays in the row when unplayable but is disabled rather than hidden.
            RoundButton(
                Glyph.PLAY,
                stringResource(R.string.play),
                onPlay,
                color = Loom.kite,
                tint = Loom.cream,
                enabled = playable,
            )
            // Both cases call the same onEdit; only the label says whether the design is edited or
            // copied.
            RoundButton(
                Glyph.PENCIL,
                stringResource(
                    if (made.mine) R.string.maker_edit
                    else R.string.maker_edit_copy
                ),
                onEdit,
            )
            // Share appears only when the flag is set and a callback was supplied.
            if (shareable && onShare != null) {
                RoundButton(Glyph.SHARE, stringResource(R.string.maker_share), onShare)
            }
            // onRemove fires in both states. Only the label and colors change, turning to danger
            // while confirming.
            RoundButton(
                Glyph.CLOSE,
                stringResource(
                    if (confirming) R.string.maker_delete_confirm
                    else R.string.maker_delete
                ),
                onRemove,
                color = if (confirming) Loom.danger else Loom.cream,
                tint = if (confirming) Loom.cream else Loom.ink,
            )
        }
        // This repeats the confirm label as text, aligned to the end under the buttons.
        if (confirming) {
            Text(
                stringResource(R.string.maker_delete_confirm),
                Modifier.fillMaxWidth().padding(top = 6.dp),
                color = Loom.kite,
                style = MaterialTheme.typography.titleMedium,
                textAlign = TextAlign.End,
            )
        }
    }
}

/*
 * Edits one made loom entry, found by id, keeping the working design, undo history, tool, step,
 * mirror mode and a status note in remembered state. Every edit runs through applyShapes, which
 * pushes the old shape list onto history and then commits, writing the design both to local state
 * and into saved data through actions.update. A tap erases the shape under that cell when no tool
 * is chosen, and otherwise stamps new shapes within a limit of 32.
 */
@Composable
internal fun MakerEditScreen(
    state: SaveData,
    actions: Actions,
    nav: NavHostController,
    id: String,
) {
    val view: View = LocalView.current
    val sound: Sound? = LocalSound.current
    // A new or copied entry is saved through actions.update, which lands after the editor opens,
    // so until it arrives the editor works on a blank entry under this id, and the design is
    // loaded again once the entry shows up.
    val found = state.made.firstOrNull { it.id == id }
    val entry = found ?: MadeLoom(id, Maker.encode(Design()))
    val tooMany = stringResource(R.string.problem_TOO_MANY_SHAPES, Maker.MAX_SHAPES)
    val design = remember(found != null) { mutableStateOf(MadeShelf.design(entry) ?: Design()) }
    val history = remember { mutableStateListOf<List<Shape>>() }
    val tool = remember { mutableStateOf<Tool?>(null) }
    val step = remember { mutableStateOf(1) }
    val mirror = remember { mutableStateOf(Mirror.NONE) }
    val clearArmed = remember { mutableStateOf(false) }
    val note = remember { mutableStateOf<String?>(null) }
    // Both are worked out again only when the design changes.
    val problems = remember(design.value) { Maker.problems(design.value) }
    val woven = remember(design.value) { Maker.clothPct(design.value) }
    BackHandler(onBack = MakerEditScreenLeave(entry, actions, nav, design, id))
    SkyScene(look(design.value.look), quiet = true) {
        MakerEditContent(problems, id, design, nav, entry, actions, history, clearArmed, sound, view, tooMany, tool, step, mirror, note, woven)
    }
}

// Keeps the local design and the saved shelf in step, because both are written on every
// change.
internal fun commitDesign(actions: Actions, designDelegate: MutableState<Design>, id: String, d: Design) {
    var design by designDelegate
    design = d
    actions.update { s -> s.copy(made = MadeShelf.save(s.made, id, d)) }
}

internal fun makerEditScreenLeave(entry: MadeLoom, actions: Actions, nav: NavHostController, designDelegate: MutableState<Design>, id: String) {
    val design by designDelegate
    // Never save empty: a blank, never-woven loom vanishes on the way out.
    if (design == Design() && entry.wovenKey.isEmpty()) {
        actions.update { s -> s.copy(made = MadeShelf.remove(s.made, id)) }
    }
    nav.popBackStack()
}

private fun applyShapes(
    history: SnapshotStateList<List<Shape>>,
    designDelegate: MutableState<Design>,
    actions: Actions,
    id: String,
    clearArmedDelegate: MutableState<Boolean>,
    next: List<Shape>,
) {
    val design by designDelegate
    var clearArmed by clearArmedDelegate
    history.add(design.shapes)
    // Holds at most 60 undo snapshots by dropping the oldest one.
    if (history.size > 60) history.removeAt(0)
    commitDesign(actions, designDelegate, id, design.copy(shapes = next))
    // Any edit disarms a pending clear.
    clearArmed = false
}

internal fun tapBoard(
    x: Int,
    y: Int,
    sound: Sound?,
    view: View,
    tooMany: String,
    toolDelegate: MutableState<Tool?>,
    designDelegate: MutableState<Design>,
    history: SnapshotStateList<List<Shape>>,
    actions: Actions,
    id: String,
    clearArmedDelegate: MutableState<Boolean>,
    stepDelegate: MutableState<Int>,
    mirrorDelegate: MutableState<Mirror>,
    noteDelegate: MutableState<String?>,
) {
    val design by designDelegate
    val tool by toolDelegate
    val step by stepDelegate
    val mirror by mirrorDelegate
    var note by noteDelegate
    fun applyShapes(next: List<Shape>) { applyShapes(history, designDelegate, actions, id, clearArmedDelegate, next) }
    val t = tool
    // With no tool, a tap erases the shape at the cell, and a negative index means nothing is
    // there.
    if (t == null) {
        val i = Maker.shapeAt(design.shapes, x, y)
        if (i < 0) return
        applyShapes(design.shapes.filterIndexed { idx, _ -> idx != i })
        sound?.play(Sfx.NIBBLE)
        Haptics.perform(view, Haptic.TICK)
        return
    }
    val add = Maker.stamp(t, step, x, y, mirror)
    // With 30 shapes and a stamp of 4, the total is 34, which is over 32, so nothing is added
    // and the note is shown.
    if (design.shapes.size + add.size > Maker.MAX_SHAPES) {
        note = tooMany
        Haptics.perform(view, Haptic.SNAP)
        return
    }
    // Clears an earlier limit note once a stamp fits.
    note = null
    applyShapes(design.shapes + add)
    sound?.play(Sfx.STAMP)
    Haptics.perform(view, Haptic.CAPTURE)
}

// Reads and writes of the edit screen's state holders.
internal fun currentDesign(designDelegate: MutableState<Design>): Design = designDelegate.value
internal fun currentTool(toolDelegate: MutableState<Tool?>): Tool? = toolDelegate.value
internal fun currentStep(stepDelegate: MutableState<Int>): Int = stepDelegate.value
internal fun currentMirror(mirrorDelegate: MutableState<Mirror>): Mirror = mirrorDelegate.value
internal fun currentNote(noteDelegate: MutableState<String?>): String? = noteDelegate.value
internal fun isClearArmed(clearArmedDelegate: MutableState<Boolean>): Boolean = clearArmedDelegate.value
internal fun setClearArmed(clearArmedDelegate: MutableState<Boolean>, on: Boolean) { clearArmedDelegate.value = on }
private fun setTool(toolDelegate: MutableState<Tool?>, t: Tool?) { toolDelegate.value = t }
private fun setStep(stepDelegate: MutableState<Int>, i: Int) { stepDelegate.value = i }
private fun setMirror(mirrorDelegate: MutableState<Mirror>, m: Mirror) { mirrorDelegate.value = m }

/*
 * Holds the handlers and the tool chip for the maker screen. Each design edit reads the current
 * Design from its state, builds a changed copy, and hands it to commit together with the Actions
 * and id. Shape changes instead go through applyShapes with the undo history. Tool, step and
 * mirror selections only write their own state through the setters. playIfValid hands the design
 * to MadePlay and then opens the play route, which it does only when the problem list is empty.
 */
// The first press arms the clear; the second press empties the design.
private fun onClearShapes(
    designDelegate: MutableState<Design>,
    clearArmedDelegate: MutableState<Boolean>,
    history: SnapshotStateList<List<Shape>>,
    actions: Actions,
    id: String
) {
    // With no shapes there is nothing to clear, so the armed flag is left as it is.
    if (designDelegate.value.shapes.isEmpty()) return
    if (!clearArmedDelegate.value) {
        setClearArmed(clearArmedDelegate, true)
        return
    }
    // Trace: with three shapes and the flag false, the first call only arms and returns. The
    // second call replaces the shapes with an empty list and then disarms.
    applyShapes(history, designDelegate, actions, id, clearArmedDelegate, emptyList())
    setClearArmed(clearArmedDelegate, false)
}

private fun selectTool(t: Tool?, toolDelegate: MutableState<Tool?>) {
    setTool(toolDelegate, t)
}

private fun selectStep(i: Int, stepDelegate: MutableState<Int>) {
    setStep(stepDelegate, i)
}

private fun selectMirror(m: Mirror, mirrorDelegate: MutableState<Mirror>) {
    setMirror(mirrorDelegate, m)
}

internal fun setCreature(
    k: Kind,
    designDelegate: MutableState<Design>,
    actions: Actions,
    id: String,
    v: Int
) {
    val d = designDelegate.value
    // The when covers every Kind. Each branch writes v into its own field, and the copy keeps
    // every other field unchanged.
    val next = when (k) {
        Kind.SNAG -> d.copy(snags = v)
        Kind.MOTH -> d.copy(moths = v)
        Kind.SHEARS -> d.copy(shears = v)
        Kind.SPINDLE -> d.copy(spindles = v)
    }
    commitDesign(actions, designDelegate, id, next)
}

internal fun playIfValid(
    problems: List<Problem>,
    id: String,
    nav: NavHostController,
    designDelegate: MutableState<Design>
) {
    // If any problem is listed, the call does nothing at all.
    if (problems.isEmpty()) {
        // The design is handed to MadePlay before navigating, so the play route opened with
        // Mode.MADE and index 0 starts with this design.
        MadePlay.start(id, designDelegate.value)
        nav.navigate(Routes.play(Mode.MADE, 0))
    }
}

@Composable
internal fun ToolChip(t: Tool?, selected: Boolean, onClick: () -> Unit) {
    // The chip is a fixed 84dp wide and at least 92dp tall. It is filled with the ribbon colour
    // when selected and cream otherwise.
    FabricPanel(
        modifier = Modifier
            .width(84.dp)
            .heightIn(min = 92.dp),
        color = if (selected) Loom.ribbon else Loom.cream,
        onClick = onClick,
        radius = 16.dp
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Canvas(Modifier.size(34.dp)) { drawToolIcon(t) }
            // With maxLines set to 1, a long tool name stays on one line instead of making the
            // chip taller.
            Text(
                toolName(t),
                modifier = Modifier.padding(top = 4.dp),
                color = Loom.ink,
                textAlign = TextAlign.Center,
                maxLines = 1,
                style = MaterialTheme.typography.titleMedium
            )
        }
    }
}

/*
 * Draws one round size-picker button whose inner disc scales with its size index, and hands the
 * click straight to FabricPanel.
 */
// Round size button: the panel turns ribbon-coloured when on, and the outlined
// disc drawn on it grows with the size index i.

@Composable internal fun SizeDot(i: Int, selected: Boolean, onClick: () -> Unit) {
    FabricPanel(Modifier.size(56.dp), if (selected) Loom.ribbon else Loom.cream, onClick, 28.dp) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Canvas(Modifier.size(34.dp)) {
                // The radius fraction of the 34.dp canvas is 0.14 + 0.085·i, so i = 0 gives about
                // 4.8dp and i = 3 about 13.4dp; just past i = 4 it reaches 0.5, the canvas edge.
                val r = size.minDimension * (0.14f + i * 0.085f)
                // Fill goes first so the ink stroke is painted on top of it.
                drawCircle(Loom.wood, radius = r); drawCircle(Loom.ink, radius = r, style = Stroke(2.dp.toPx()))
            }
        }
    }
}
