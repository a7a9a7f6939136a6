/*
 * Draws the social action controls and picks their layout from the user's font scale. ActionRail
 * lays out a list of SocialAction either as equal-width tappable cells inside a cream panel, or as
 * a vertical list of secondary actions when the text is large. ShareSection shows the share URL in
 * a panel, an optional Share button, and Email and Copy buttons, and reports each tap to its
 * caller as a SocialKind through onSocial. The enabled flag is passed to every control so taps can
 * be switched off.
 */
package com.soltazo.loomwing.ui.screens

import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.soltazo.loomwing.R
import com.soltazo.loomwing.core.Design
import com.soltazo.loomwing.data.SharedLevel
import com.soltazo.loomwing.game.drawKite
import com.soltazo.loomwing.ui.CandyButton
import com.soltazo.loomwing.ui.FabricPanel
import com.soltazo.loomwing.ui.Gap
import com.soltazo.loomwing.ui.Glyph
import com.soltazo.loomwing.ui.GlyphIcon
import com.soltazo.loomwing.ui.LocalReduceMotion
import com.soltazo.loomwing.ui.RoundButton
import com.soltazo.loomwing.ui.SectionLabel
import com.soltazo.loomwing.ui.Tag
import com.soltazo.loomwing.ui.drawStar
import com.soltazo.loomwing.ui.rememberClock
import com.soltazo.loomwing.ui.rememberTap
import com.soltazo.loomwing.ui.theme.Loom
import kotlin.math.min
import kotlin.math.sin

@Composable
fun ActionRail(actions: Array<SocialAction>, enabled: Boolean = true) {
    // Worked cases for the rule below: three actions at scale 1.2 stack, but two actions at 1.2
    // stay in a row. Two actions at 1.5 stack. A single action never stacks.
    val scale = LocalDensity.current.fontScale
    // Large font scales stack the actions vertically instead of one row.
    val stacked = (actions.size >= 3 && scale > 1.15f) || (actions.size > 1 && scale > 1.4f)
    if (stacked) {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            actions.forEach { a -> SecondaryAction(a.label, enabled, a.glyph, onClick = a.run) }
        }
        // The early return makes sure the stacked layout never also draws the panel row.
        return
    }
    FabricPanel(color = Loom.cream, modifier = Modifier.fillMaxWidth()) {
        // IntrinsicSize.Min sets the row's height from its tallest cell, so the fillMaxHeight
        // columns all match it even when one label wraps.
        Row(
            Modifier.padding(19.dp).fillMaxWidth().height(IntrinsicSize.Min).padding(horizontal = 5.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            actions.forEachIndexed { i, a ->
                if (i > 0) Box(Modifier.width(1.dp).height(30.dp).background(Loom.wood.copy(alpha = 0.45f)))
                // Each cell gets its own interaction source, so only the pressed cell reacts.
                val src = remember { MutableInteractionSource() }
                val pressed by src.collectIsPressedAsState()
                // weight(1f) splits the width evenly between the actions, and heightIn keeps each
                // cell at least 56dp tall for touch.
                Column(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .heightIn(min = 56.dp)
                        .clickable(interactionSource = src, indication = null, enabled = enabled, role = Role.Button, onClick = rememberTap(a.run))
                        .graphicsLayer { if (enabled) { val p = if (pressed) 0.76f else 1f; alpha = p; translationY = if (pressed) 1.dp.toPx() else 0f } }
                        .padding(horizontal = 4.dp, vertical = 9.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    GlyphIcon(a.glyph, Loom.ink, Modifier.size(22.dp))
                    Text(a.label, color = Loom.ink, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
                }
            }
        }
    }
}

/** What a share section's tap asks for. */
enum class SocialKind { Copy, Email, Share }

/** Stacks secondary actions once the font scale would crowd two of them in one row. */
fun actionsNeedVerticalSecondaries(scale: Float): Boolean = scale > 1.4f

/** A titled block: the section label, then its content. */
@Composable
fun Section(title: String, content: @Composable () -> Unit) {
    SectionLabel(title)
    content()
}

/** The share URL on one line, cut with an ellipsis, beside a copy button. */
@Composable
fun ShareUrlRow(url: String, onCopy: () -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(url, Modifier.weight(1f), color = Loom.ink, style = MaterialTheme.typography.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
        RoundButton(Glyph.COPY, "Copy", onCopy)
    }
}

/** The main full-width action of a section. */
@Composable
fun PrimaryAction(label: String, glyph: Glyph, enabled: Boolean, onClick: () -> Unit) {
    CandyButton(label, onClick, Modifier.fillMaxWidth(), enabled = enabled, icon = glyph)
}

/** A full-width paper panel that lays its content out as a padded, spaced column. */
@Composable
fun SocialPanel(content: @Composable ColumnScope.() -> Unit) {
    FabricPanel(Modifier.fillMaxWidth()) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp), content = content)
    }
}

/** Unavailable actions are omitted. */
@Composable
fun ShareSection(shareUrl: String, canShare: Boolean, canEmail: Boolean, webShare: Boolean, onSocial: (SocialKind) -> Unit, enabled: Boolean = true) {
    val scale = LocalDensity.current.fontScale
    Section("Share your edition") {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The URL row's copy callback checks enabled itself, because ShareUrlRow is not given
            // the flag.
            FabricPanel(Modifier.fillMaxWidth()) { Box(Modifier.padding(12.dp)) { ShareUrlRow(shareUrl, onCopy = { if (enabled) onSocial(SocialKind.Copy) }) } }
            if (canShare) PrimaryAction("Share", Glyph.SHARE, enabled) { onSocial(SocialKind.Share) }
            // The stacked or row choice comes from the font scale alone, not from how many buttons
            // are shown.
            val stacked = actionsNeedVerticalSecondaries(scale)
            if (stacked) Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                if (canEmail) SecondaryAction("Email", enabled, Glyph.LETTER) { onSocial(SocialKind.Email) }
                SecondaryAction("Copy", enabled, Glyph.COPY) { onSocial(SocialKind.Copy) }
            } else Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                if (canEmail) SecondaryAction("Email", enabled, Glyph.LETTER, Modifier.weight(1f)) { onSocial(SocialKind.Email) }
                // Copy shares the row evenly with Email when email is offered, and takes the full
                // width otherwise.
                SecondaryAction("Copy", enabled, Glyph.COPY, if (canEmail) Modifier.weight(1f) else Modifier.fillMaxWidth()) { onSocial(SocialKind.Copy) }
            }
        }
    }
}

/*
 * Draws a row of selectable labels where a gradient plate slides under the chosen one, and sets
 * press and disabled layer properties for an action rail. RibbonPicker turns the selected index
 * into an animated float, and the plate's layer offsets by that many cell widths. Each cell
 * reports taps through onPick, and the caller passes the new index back as selected.
 */
// ── action rail ────────────────────────────────────────────────────
private fun actionRailPressed(pressed: State<Boolean>) = pressed.value
/**
 * Reading the pressed state inside the layer block means a press only redraws the layer, without
 * recomposing.
 */
private fun GraphicsLayerScope.actionRailLayer(enabled: Boolean, pressed: State<Boolean>) {
    // A pressed control drops 3dp, and a disabled one is drawn at half opacity.
    translationY = if (actionRailPressed(pressed)) 3.dp.toPx() else 0f
    alpha = if (enabled) 1f else 0.5f
}

// ── ribbon picker ──────────────────────────────────────────────────
// one equal-width cell per label, with a plate sliding under the selected one.
@Composable
fun RibbonPicker(labels: List<String>, selected: Int, enabled: Boolean, onPick: (Int) -> Unit) {
    // When reduce motion is on, the spec below is snap, so the plate jumps to the new cell with no
    // animation.
    val reduce = LocalReduceMotion.current
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    // This animates the selected index as a float, so the plate passes through fractional cell
    // positions between indices.
    val target by androidx.compose.animation.core.animateFloatAsState(
        targetValue = selected.toFloat(),
        animationSpec = if (reduce) androidx.compose.animation.core.snap()
            else tween(180),
        label = "ribbon")
    // The same rounded shape is used for the track, the plate and the selection bar.
    val shape = RoundedCornerShape(25.dp)
    // The 3dp padding insets everything, so the inner box sized by matchParentSize sits inside the
    // ink border.
    Box(Modifier.fillMaxWidth().background(Loom.ink, shape).padding(3.dp)) {
        // the plate: slides to the selected cell, snaps under reduce motion;
        // mirrored in right-to-left layouts.
        Box(Modifier.matchParentSize()
            .background(Loom.inkSoft, shape)) {
            // The plate is one cell wide and moves by target times its own width. For example,
            // with 4 labels and target 2 it starts at the third cell. The sign flips in RTL
            // because translationX is not mirrored by layout direction.
            Box(Modifier.fillMaxHeight().fillMaxWidth(1f / labels.size)
                .graphicsLayer { translationX = size.width * target * (if (rtl) -1f else 1f) }
                .background(Brush.verticalGradient(
                    listOf(Loom.spindleYarn, Loom.ribbon)), shape))
        }
        // the cells; the bar under the selected label takes no extra height.
        Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min).selectableGroup()) {
            labels.forEachIndexed { i, label ->
                val source = androidx.compose.runtime.remember {
                    androidx.compose.foundation.interaction.MutableInteractionSource() }
                val pressed by source.collectIsPressedAsState()
                val isSelected = selected == i
                // Keying on onPick and i keeps the same lambda across recompositions until either
                // one changes.
                val onTap = androidx.compose.runtime.remember(onPick, i) { { onPick(i) } }
                // The indication is null, so there is no ripple, and the 2dp drop is the only
                // press feedback.
                Box(
                    Modifier.weight(1f).heightIn(min = 48.dp).fillMaxHeight()
                        .selectable(selected = isSelected, interactionSource = source,
                            indication = null, enabled = enabled,
                            role = Role.RadioButton, onClick = rememberTap(onTap))
                        .graphicsLayer { translationY = if (pressed) 2.dp.toPx() else 0f }
                        .padding(horizontal = 6.dp, vertical = 6.dp),
                    contentAlignment = Alignment.Center) {
                    // The 4dp bottom padding leaves room for the 2dp bar that is aligned to the
                    // bottom centre.
                    Text(label, style = MaterialTheme.typography.titleMedium,
                        color = if (isSelected) Loom.ink else Loom.cream,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(bottom = 4.dp))
                    // Only the selected cell gets the 16dp bar.
                    if (isSelected) Box(Modifier.align(Alignment.BottomCenter)
                        .width(16.dp).height(2.dp)
                        .background(Loom.ink, shape))
                }
            }
        }
    }
}

/*
 * Draws a decorative duel scene: two kites swaying in the wind with ribbon tails and a round seal
 * between them. A clock drives the motion, and when reduced motion is on the clock is absent, so
 * the scene freezes at phase zero. The winner's sign picks which kite gets a star, and while there
 * is no winner a "vs" label sits over the seal.
 */
// Draws the duel flight: two kites with ribbon tails and a seal between them,
// shown in a box whose height depends on whether the layout is compact.
@Composable
fun DuelFlight(wind: Int, compact: Boolean = false, winner: Int = 0) {
    val reduce = LocalReduceMotion.current
    val t = if (reduce) null else rememberClock()
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    // One Path is remembered and reused for both ribbons on every frame, so it must be reset
    // before each side redraws it.
    val ribbon = remember { Path() }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(if (compact) 86.dp else 116.dp),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(
            modifier = Modifier.fillMaxSize(),
            onDraw = {
            val phase = (t?.value ?: 0L) * 0.001f
            val w = size.width
            val h = size.height
            val kiteSize = min(w * 0.119f, h * 0.31f)
            for (side in listOf(-1, 1)) {
                // In left-to-right layouts the right kite (side 1) is the ghost; in right-to-left
                // it is the left one, so the ghost always sits on the trailing side and is drawn
                // flipped.
                val ghost = if (rtl) side < 0 else side > 0
                // A negative winner marks the ghost kite and a positive one marks the other kite;
                // zero stars neither.
                val isWinner = if (ghost) winner < 0 else winner > 0
                // Stronger wind speeds the sway, for example wind 2 gives 1.8 + 1.0 = 2.8.
                val speed = 1.8f + wind * 0.5f
                // The per-side offset of 1.35 keeps the two kites out of step.
                val local = phase * speed + side * 1.35f
                // The kites rest at 25.5% and 74.5% of the width, drifting by up to 12% of the
                // kite size.
                val kx = w * (0.5f + side * 0.245f) + sin(local * 0.75f) * kiteSize * 0.12f
                val ky = h * 0.44f + sin(local) * kiteSize * 0.13f
                val kc = Offset(kx, ky)
                // The rest tilt is ±0.42, leaning each kite outward, with a small wobble added.
                val angle = -side * 0.42f + sin(local) * 0.08f
                val tail = kc + Offset(
                    x = -sin(angle) * kiteSize * 0.9f,
                    y = kiteSize * 0.82f,
                )
                val sway = sin(local * 1.6f) * kiteSize * 0.22f
                ribbon.reset()
                ribbon.moveTo(tail.x, tail.y)
                // Each ribbon ends near its own outer edge (2.5% or 97.5% of the width) at 78% of
                // the height, and the sway also moves this end point.
                ribbon.cubicTo(
                    tail.x + side * kiteSize * 0.7f,
                    tail.y + kiteSize * 0.92f + sway,
                    tail.x + side * kiteSize * 1.05f,
                    tail.y - kiteSize * 0.6f,
                    w * (0.5f + side * 0.475f),
                    h * 0.78f + sway,
                )
                // The wider ink stroke under the thinner ribbon stroke gives the ribbon a dark
                // outline.
                drawPath(ribbon, Loom.ink, style = Stroke(kiteSize * 0.18f, cap = StrokeCap.Round))
                drawPath(ribbon, Loom.ribbon, style = Stroke(kiteSize * 0.075f, cap = StrokeCap.Round))
                // a small knot where the ribbon meets the kite
                val spin = 12f * sway / kiteSize.coerceAtLeast(1f) + side * 26f
                withTransform({ rotate(spin, tail) }) {
                    drawLine(Loom.ink, tail - Offset(kiteSize * 0.2f, 0f), tail + Offset(kiteSize * 0.2f, 0f),
                        strokeWidth = kiteSize * 0.22f, cap = StrokeCap.Round)
                    drawLine(Loom.ribbon, tail - Offset(kiteSize * 0.2f, 0f), tail + Offset(kiteSize * 0.2f, 0f),
                        strokeWidth = kiteSize * 0.11f, cap = StrokeCap.Round)
                }
                drawKite(kc, kiteSize, angleRad = angle, glow = if (isWinner) Loom.star else null, ghost = ghost)
            }
            // the seal between the kites
            val seal = min(h * 0.27f, w * 0.095f)
            drawCircle(Loom.ink, seal, center + Offset(0f, 3.dp.toPx()))
            drawCircle(Loom.ink, seal, center)
            drawCircle(Loom.ribbon, seal - 2.5.dp.toPx(), center)
            drawCircle(
                Loom.woodDark, seal * 0.78f, center,
                style = Stroke(
                    1.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(3.dp.toPx(), 3.dp.toPx())),
                ),
            )
            if (winner != 0) drawStar(center, seal * 0.72f, on = true)
        },
        )
        // The label and the seal's star are exclusive: the label shows only while winner is 0.
        if (winner == 0) {
            Text(
                text = stringResource(R.string.social_vs),
                style = MaterialTheme.typography.labelLarge,
                color = Loom.ink,
                fontSize = with(LocalDensity.current) { (if (compact) 16.dp else 18.dp).toSp() },
                maxLines = 1,
            )
        }
    }
}

/*
 * Renders a compact horizontal summary of a design, pairing a 94 dp LoomBoard thumbnail with a
 * text column of its title, optional creator and its target and time figures.
 */
// Shows a design's board next to its name, optional creator and a target/time line.
@Composable
fun LoomPreview(design: Design, creator: String? = null) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
        LoomBoard(design, Modifier.size(94.dp), false)
        // Weight 1f gives the column only the width left after the board and the 14 dp gap, so
        // long text is cut off with an ellipsis rather than squeezing the board.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            // Any blank name, including whitespace-only such as "  ", falls back to the localized
            // untitled string.
            Text(design.name.ifBlank { stringResource(R.string.maker_untitled) }, style = MaterialTheme.typography.titleLarge, color = Loom.ink, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // A null creator adds no row, while an empty string still adds an empty Text.
            creator?.let { Text(it, color = Loom.inkSoft, maxLines = 1, overflow = TextOverflow.Ellipsis) }
            // With target 80 and time 45, this reads "80% · " followed by the maker_seconds string
            // formatted with 45.
            Text("${design.target}% · ${stringResource(R.string.maker_seconds, design.time)}", color = Loom.ink, style = MaterialTheme.typography.titleMedium)
        }
    }
}

/*
 * Shows shared levels as a gallery of tappable cards, laid out one or two to a row depending on
 * the available width and the font scale. Each card shows a board preview tagged with its target
 * percentage, then the level name and a subtitle. The subtitle shows the level's public or
 * unlisted state when mine is true, and otherwise the owner's name from names. Tapping a card
 * passes that card's level to onOpen.
 */
/**
 * Keys of names are matched against level.owner, and an owner with no entry gets the generic
 * player label; an empty items list draws nothing but an empty column.
 */
@Composable
fun LoomGallery(
    items: List<SharedLevel>,
    mine: Boolean,
    names: Map<String, String>,
    onOpen: (SharedLevel) -> Unit,
) {
    // BoxWithConstraints supplies maxWidth for the column choice: 300dp at font scale 1.0 gives 2
    // columns, 300dp at 1.5 gives 1, and 260dp gives 1 at any scale.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Две колонки только при достаточной ширине и не слишком крупном шрифте.
        val columns = if (maxWidth >= 272.dp
            && LocalDensity.current.fontScale <= 1.3f
        ) 2 else 1
        // chunked splits five items with two columns into rows of 2, 2 and 1, and the last row is
        // then padded by the trailing Spacer.
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Раскладываем ряды, а не фиксированную сетку.
            items.chunked(columns).forEach { rowItems ->
                Row(
                    Modifier.fillMaxWidth()
                        .height(IntrinsicSize.Min),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    rowItems.forEach { level ->
                        val design = level.design
                        // weight(1f) shares the row width evenly, and fillMaxHeight inside a row
                        // sized to IntrinsicSize.Min makes both cards as tall as the taller one,
                        // such as when one title wraps to two lines; the click lambda is
                        // remembered per onOpen and level, so it is only rebuilt when either
                        // changes.
                        FabricPanel(
                            Modifier.weight(1f).fillMaxHeight(),
                            onClick = remember(onOpen, level) { { onOpen(level) } },
                        ) {
                            Column(
                                Modifier.fillMaxWidth().padding(14.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                // BottomEnd alignment draws the percentage tag over the preview's
                                // bottom-right corner.
                                Box(contentAlignment = Alignment.BottomEnd) {
                                    // The preview fills the card width but stops at 160dp on wide
                                    // cards.
                                    LoomBoard(design,
                                        Modifier.widthIn(max = 160.dp).fillMaxWidth(), false)
                                    // A target of 75 is shown as "75%".
                                    Tag(
                                        text = "${design.target}%",
                                        color = Loom.ribbon,
                                    )
                                }
                                Gap(6.dp)
                                Text(
                                    text = design.name.ifBlank {
                                        // A name that is empty or only whitespace falls back to
                                        // the untitled label.
                                        stringResource(R.string.maker_untitled)
                                    },
                                    style = MaterialTheme.typography.titleMedium,
                                    color = Loom.ink, textAlign = TextAlign.Center,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                // Your own levels show their visibility here, while other levels
                                // show the owner's display name, cut to one line.
                                Text(
                                    text = if (mine) stringResource(
                                        if (level.public) R.string.social_public_label
                                        else R.string.social_unlisted_label) else
                                        names[level.owner]
                                            ?: stringResource(R.string.social_player),
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = Loom.inkSoft,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    }
                    // Нечётное число карточек остаётся слева, а не растягивается на всю ширину.
                    if (rowItems.size < columns) Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}

/*
 * Builds two social screens' content for a loom design. BoardShare is for sharing or publishing a
 * board, and SharedBoard is for playing a board someone else made. Each fills a SocialPanel,
 * leaves a 10dp Gap, then passes an array of SocialAction entries to an ActionRail. One enabled
 * flag goes to both the panel's main button and the rail, so a caller can gate a whole screen at
 * once.
 */
/**
 * Shows the design preview, a status line and an invite button inside the panel, then a share rail
 * below it.
 */
@Composable
fun BoardShare(
    design: Design,
    published: Boolean,
    enabled: Boolean,
    onInvite: () -> Unit,
    onShare: () -> Unit,
    onPublish: (() -> Unit)?,
) {
    SocialPanel {
        LoomPreview(design)
        Text(
            stringResource(if (published) R.string.social_public_label else R.string.social_publish_explain),
            color = Loom.inkSoft,
            style = MaterialTheme.typography.bodyMedium,
        )
        CandyButton(
            stringResource(R.string.social_invite_friend),
            onInvite,
            Modifier.fillMaxWidth(),
            enabled = enabled,
            icon = Glyph.LETTER,
        )
    }
    Gap(10.dp)
    val share = SocialAction(stringResource(R.string.maker_share), Glyph.SHARE, onShare)
    // A null onPublish leaves out the publish entry, so the rail gets one action instead of two.
    if (onPublish == null) {
        ActionRail(arrayOf(share), enabled)
    } else {
        ActionRail(
            arrayOf(share, SocialAction(stringResource(R.string.social_publish_public), Glyph.LOOM, onPublish)),
            enabled,
        )
    }
}

/**
 * Presents another maker's board, credited to the by string, with play controls and a rail of
 * practice, share and records actions.
 */
@Composable
fun SharedBoard(
    design: Design,
    by: String,
    enabled: Boolean,
    onPlay: () -> Unit,
    onPractice: () -> Unit,
    onShare: () -> Unit,
    onRecords: () -> Unit,
) {
    SocialPanel {
        val configuration = LocalConfiguration.current
        // Short screens or large font scales get the compact preview
        val compact = configuration.screenHeightDp < 580 || LocalDensity.current.fontScale > 1.3f
        if (compact) {
            // The compact layout passes the author credit to LoomPreview in place of the separate
            // title, credit, board and tag rows.
            LoomPreview(design, stringResource(R.string.social_by, by))
        } else {
            Text(
                design.name.ifBlank { stringResource(R.string.maker_untitled) },
                Modifier.fillMaxWidth(),
                color = Loom.ink,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.headlineMedium,
            )
            Text(
                stringResource(R.string.social_by, by),
                Modifier.fillMaxWidth(),
                color = Loom.inkSoft,
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium,
            )
            // The board is centred and capped at 196dp wide, so it stays that size on wide
            // screens.
            LoomBoard(design, Modifier.align(Alignment.CenterHorizontally).widthIn(max = 196.dp).fillMaxWidth(), false)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
                Tag("${design.target}%", icon = Glyph.LOOM)
                Tag(stringResource(R.string.maker_seconds, design.time), color = Loom.cream, icon = Glyph.CLOCK)
            }
        }
        // The Play button and the disclosure text appear in both layouts, after the
        // layout-specific content.
        CandyButton(stringResource(R.string.play), onPlay, Modifier.fillMaxWidth(), enabled = enabled, icon = Glyph.PLAY)
        Text(stringResource(R.string.social_play_disclosure), Modifier.fillMaxWidth(),
            color = Loom.inkSoft, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
    }
    Gap(10.dp)
    ActionRail(
        arrayOf(
            SocialAction(stringResource(R.string.social_practice), Glyph.KITE, onPractice),
            SocialAction(stringResource(R.string.maker_share), Glyph.SHARE, onShare),
            SocialAction(stringResource(R.string.social_records), Glyph.STATS, onRecords),
        ),
        enabled,
    )
}

/*
 * Renders one incoming invitation as a card row: a text column that fills the spare width, then
 * two round buttons. The caller holds all state, and taps go back only through the two callbacks.
 */
// Invite row: shows the sender's name and a duel or community label beside
// open and dismiss buttons inside a paper panel.
@Composable
fun InviteRow(name: String, duel: Boolean, enabled: Boolean, onOpen: () -> Unit, onDismiss: () -> Unit) {
    FabricPanel(Modifier.fillMaxWidth(), color = Loom.paper) {
        Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f gives the text column whatever width the buttons leave, so a long name
            // wraps to two lines and then ellipsizes instead of pushing the buttons off the row.
            Column(Modifier.weight(1f).padding(start = 4.dp)) {
                Text(name, style = MaterialTheme.typography.titleLarge, color = Loom.ink, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // The label depends only on duel: true shows the duel string, false the community
                // title.
                Text(stringResource(if (duel) R.string.duel else R.string.social_community_title),
                    style = MaterialTheme.typography.bodyMedium, color = Loom.inkSoft)
            }
            // Both buttons take the same enabled flag, so turning it off blocks opening and
            // dismissing together.
            RoundButton(Glyph.LETTER, stringResource(R.string.social_open), onOpen, color = Loom.ribbon, enabled = enabled)
            RoundButton(Glyph.CLOSE, stringResource(R.string.social_dismiss), onDismiss, enabled = enabled)
        }
    }
}
