/*
 * Shared Compose UI helpers, with two composition locals supplying an optional sound player and a
 * reduced-motion flag that the helpers below read. A frame clock supplies elapsed milliseconds for
 * continuous motion. A tap wrapper plays feedback before running an action. A modifier fades and
 * lifts content in when it enters composition, and a draw helper strokes a dashed rounded border
 * inside the canvas.
 */
package com.soltazo.loomwing.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.withInfiniteAnimationFrameMillis
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.soltazo.loomwing.audio.Haptic
import com.soltazo.loomwing.audio.Haptics
import com.soltazo.loomwing.audio.Sfx
import com.soltazo.loomwing.audio.Sound
import com.soltazo.loomwing.ui.theme.Loom
import com.soltazo.loomwing.ui.theme.LoomType
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/** The sound player for the UI. `null` disables sound. */
val LocalSound = compositionLocalOf<Sound?> { null }

/** Whether motion should be reduced. */
val LocalReduceMotion = compositionLocalOf { false }

/** An always-ticking millisecond clock for continuous motion, counted from
 *  its first frame. */
@Composable
fun rememberClock(): State<Long> {
    val t = remember { mutableLongStateOf(0L) }
    LaunchedEffect(Unit) {
        // The first frame's timestamp becomes the origin, so the clock reads 0 on that frame.
        val start = withInfiniteAnimationFrameMillis { it }
        // Each frame overwrites the state, so readers update every frame; the loop stops only when
        // the effect is cancelled as the clock leaves composition.
        while (true) withInfiniteAnimationFrameMillis { t.longValue = it - start }
    }
    return t
}

/** The tap wrapper: tap sound + `TAP` haptic, then the action. */
@Composable
fun rememberTap(onClick: () -> Unit): () -> Unit {
    val view = LocalView.current
    val sound = LocalSound.current
    // Keyed on onClick, view and sound, so a newly provided sound player or view is used at once.
    return remember(onClick, view, sound) {
        {
            sound?.play(Sfx.TAP)
            Haptics.perform(view, Haptic.TAP)
            onClick()
        }
    }
}

/** The reveal-on-mount motion: the element fades in and slides up by 28dp.
 *  Reduced motion starts it settled in place. */
fun Modifier.reveal(index: Int): Modifier = composed {
    val reduce = LocalReduceMotion.current
    // The start value is fixed once; under reduced motion it starts at 1, already visible with no
    // offset.
    val a = remember { Animatable(if (reduce) 1f else 0f) }
    LaunchedEffect(Unit) { revealAnimate(reduce, a, index) }
    val layer: GraphicsLayerScope.() -> Unit = remember(a) {
        {
            alpha = a.value
            // At a = 0.5 the element is half transparent and sits 14dp low; at 1 the offset is 0.
            translationY = (1f - a.value) * 28.dp.toPx()
        }
    }
    graphicsLayer(layer)
}

/** The ribbon's edge: a dashed stitched border inset from the shape edge. */
fun DrawScope.stitch(
    inset: Float,
    radius: Float,
    color: Color,
    width: Float = 1.6.dp.toPx(),
) {
    val topLeft = Offset(inset, inset)
    val innerSize = Size(size.width - 2 * inset, size.height - 2 * inset)
    // The inner corner shrinks by the inset so the stitch follows the outer curve: radius 20 and
    // inset 6 give 14, never below 2.
    val corner = CornerRadius((radius - inset).coerceAtLeast(2f))
    drawRoundRect(
        color = color,
        topLeft = topLeft,
        size = innerSize,
        cornerRadius = corner,
        style = Stroke(
            width = width,
            cap = StrokeCap.Round,
            pathEffect = PathEffect.dashPathEffect(
                floatArrayOf(6.dp.toPx(), 4.dp.toPx()),
            ),
        ),
    )
}

/*
 * Draws a push-button with a rounded colored face over a darker base, animating a press offset
 * from 0 to 1 while the pointer is down. The interaction source feeds both the clickable and the
 * press animation, and that single animated value drives the drawn shapes and the label offset.
 * When disabled, the button is drawn at half alpha and ignores taps.
 */
/** Tappable push-button, 44dp+ target. depth = 3D shadow. */
@Composable
fun CandyButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    color: Color = Loom.kite,
    textColor: Color = Loom.cream,
    sub: String? = null,
    enabled: Boolean = true,
    big: Boolean = false,
    icon: Glyph? = null,
    /** 长标签允许折行。 */
    wrapLabel: Boolean = false,
) {
    // Remembered so the same source survives recomposition; the clickable reports presses into it
    // and the next line reads them back.
    val src = remember { MutableInteractionSource() }
    val pressed by src.collectIsPressedAsState()
    // The medium-bouncy spring at stiffness 900 settles quickly but can briefly overshoot past 1
    // or below 0.
    val push by animateFloatAsState(
        if (pressed) 1f else 0f,
        spring(Spring.DampingRatioMediumBouncy, 900f),
        label = "push"
    )
    // The clickable receives the handler returned by rememberTap, not onClick directly.
    val tap = rememberTap(onClick)
    val depth = if (big) 7.dp else 5.dp
    // Corner radius is shared by both drawn rectangles so the base and face outlines match.
    val r = if (big) 26.dp else 20.dp
    // Indication is null, so the push animation is the only press feedback.
    Box(
        modifier
            .heightIn(min = if (big) 76.dp else 56.dp)
            .graphicsLayer { alpha = if (enabled) 1f else 0.5f }
            .clickable(interactionSource = src, indication = null,
                enabled = enabled, role = Role.Button, onClick = tap)
            .drawBehind {
                // 3D 底边
                drawRoundRect(
                    Loom.inkSoft.copy(alpha = 0.7f),
                    topLeft = Offset(0f, (depth.toPx() * (1f - push))),
                    size = Size(size.width, size.height + depth.toPx() * (1f - push)),
                    cornerRadius = CornerRadius(r.toPx()))
                // The face's top offset is depth*(1-push), while the base above is drawn
                // depth*(1-push) taller from the same top. At rest with depth 5dp, the base shows
                // a 5dp lip below the face; fully pressed, both start at 0 with equal size and the
                // lip vanishes.
                drawRoundRect(
                    color, topLeft = Offset(0f, depth.toPx() * (1f - push)),
                    size = Size(size.width, size.height),
                    cornerRadius = CornerRadius(r.toPx()))
            },
        contentAlignment = Alignment.Center
    ) {
        // Bottom padding reserves the depth strip, then translationY shifts the label down by
        // push*depth, e.g. up to 7dp when big.
        Row(
            Modifier
                .padding(bottom = depth)
                .graphicsLayer { translationY = push * depth.toPx() }
                .padding(horizontal = 20.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically
        ) {
            if (icon != null) {
                GlyphIcon(icon, textColor, Modifier.size(if (big) 28.dp else 22.dp)); Spacer(Modifier.width(10.dp))
            }
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                // Without wrapLabel the label stops at two lines; with it, lines are unlimited and
                // full width lets centered wrapping use the button's width.
                Text(
                    text,
                    color = textColor,
                    style = if (big) MaterialTheme.typography.headlineMedium else MaterialTheme.typography.labelLarge,
                    textAlign = TextAlign.Center,
                    maxLines = if (wrapLabel) Int.MAX_VALUE else 2,
                    modifier = if (wrapLabel) Modifier.fillMaxWidth() else Modifier,
                )
                // The optional subtitle uses the text color at 85% alpha and is kept to one line.
                if (sub != null) Text(sub, color = textColor.copy(alpha = 0.85f),
                    style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center, maxLines = 1)
            }
        }
    }
}

/*
 * Draws a tappable button that looks like a raised, stitched candy with a dark underside, and
 * sinks the face onto that underside with a springy animation while pressed. One remembered
 * interaction source feeds both the clickable and the pressed state behind the animated push
 * value. The canvas drawing and the content row both shift down by push times depth, so the label
 * moves with the face. The outer box is taller than the face by depth so the underside lip shows
 * at rest.
 */
/**
 * The emoji, when given, sits before the label; contentDescription defaults to the text, and null
 * leaves it unset; a disabled button still draws but fades to 45% alpha and stops taking clicks.
 */
@Composable
fun CandyButton(
    text: String,
    color: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    textColor: Color = Loom.ink,
    emoji: String? = null,
    contentDescription: String? = text,
    enabled: Boolean = true,
    textStyle: TextStyle = LoomType.bodyLarge,
    height: Dp = 72.dp,
    depth: Dp = 6.dp,
    r: Dp = 22.dp,
    role: Role = Role.Button,
) {
    // Remembered so the same source survives recomposition; because clickable reports into it, the
    // pressed flag follows real touches.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // Push runs from 0 at rest to 1 while held; a damping of 0.55 lets it overshoot slightly
    // before settling.
    val push by animateFloatAsState(
        targetValue = if (pressed) 1f else 0f,
        animationSpec = spring(dampingRatio = 0.55f, stiffness = 800f),
        label = "push",
    )
    // Used only to clip the content row; the drawn shapes build their own corner radius from r.
    val shape = RoundedCornerShape(r)
    Box(
        modifier = modifier
            .height(height + depth + 3.dp)
            .drawBehind {
                // Stroke is the outline thickness, and the gradient fill is inset by it on every
                // side.
                val rr = CornerRadius(r.toPx())
                val d = depth.toPx()
                val stroke = 3.dp.toPx()
                // Underside (drawn as a small lip below the face so there's depth even at rest)
                drawRoundRect(
                    color = Loom.ink,
                    topLeft = Offset(0f, d),
                    size = Size(size.width, size.height - d),
                    cornerRadius = rr,
                )
                // The face sinks towards the underside while pressed
                val top = push * d
                // With height 72dp and depth 6dp the box is 81dp, so the face is 75dp and the
                // underside spans 6dp to 81dp; at rest the bottom 6dp of ink shows, and at push 1
                // the face covers it exactly.
                val faceSize = Size(size.width, size.height - d)
                // Outline
                drawRoundRect(
                    color = Loom.ink,
                    topLeft = Offset(0f, top),
                    size = faceSize,
                    cornerRadius = rr,
                )
                // Fill with gradient
                val brush = Brush.verticalGradient(
                    colors = listOf(
                        lerp(color, Color.White, 0.28f),
                        color,
                        lerp(color, Loom.ink, 0.12f),
                    ),
                    startY = top,
                    endY = top + faceSize.height,
                )
                // Shrinking the radius by the stroke keeps the fill's corners concentric with the
                // outline, leaving an even 3dp ink ring.
                drawRoundRect(
                    brush = brush,
                    topLeft = Offset(stroke, top + stroke),
                    size = Size(faceSize.width - stroke * 2, faceSize.height - 2 * stroke),
                    cornerRadius = CornerRadius(rr.x - stroke),
                )
                // Top gloss
                drawRoundRect(
                    color = Color.White.copy(alpha = 0.4f),
                    topLeft = Offset(r.toPx() * 0.7f, top + stroke + 4.dp.toPx()),
                    size = Size(size.width - r.toPx() * 1.4f, 4.dp.toPx()),
                    cornerRadius = CornerRadius(2.dp.toPx()),
                )
                // Dashed stitching inset on the face
                translate(0f, top) {
                    // Inside translate, coordinates are relative to the face, so the stitching
                    // sinks together with it.
                    val area = Size(faceSize.width, faceSize.height)
                    // The stitching is inset 7dp from each edge, with dashes 6dp long and 4dp
                    // gaps, and its radius is reduced by the same 7dp.
                    drawRoundRect(
                        color = lerp(color, Loom.ink, 0.45f).copy(alpha = 0.55f),
                        topLeft = Offset(7.dp.toPx(), 7.dp.toPx()),
                        size = Size(area.width - 14.dp.toPx(), area.height - 14.dp.toPx()),
                        cornerRadius = CornerRadius(rr.x - 7.dp.toPx()),
                        style = Stroke(
                            width = 1.6.dp.toPx(),
                            cap = StrokeCap.Round,
                            pathEffect = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 4.dp.toPx())),
                        ),
                    )
                }
            }
            .then(if (enabled) Modifier else Modifier.alpha(0.45f))
            .semantics {
                // The role is set here for accessibility services, separately from the one passed
                // to clickable.
                this.role = role
                if (contentDescription != null) this.contentDescription = contentDescription
            }
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = enabled,
                role = role,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The row is only `height` tall and is centred in the taller box, then shifted by the same
        // push offset as the face.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .height(height)
                .fillMaxWidth()
                .graphicsLayer {
                    // The translation is applied in the graphics layer, so the pressing animation
                    // repaints without measuring the row again.
                    translationY = push * depth.toPx()
                }
                .clip(shape)
                .padding(horizontal = 20.dp),
        ) {
            // The emoji uses a fixed 22sp size and is followed by an 8dp gap.
            if (emoji != null) {
                Text(text = emoji, fontSize = 22.sp)
                Spacer(Modifier.width(8.dp))
            }
            // maxLines 1 keeps the label to a single line inside the fixed button height.
            Text(text = text, color = textColor, style = textStyle, maxLines = 1)
        }
    }
}

/*
 * Provides one composable overlay built from two layers: a full-size Box that draws the dim
 * backdrop and turns unconsumed taps into onDismiss, and a full-size scrolling Column inside it
 * that lays out the caller's content.
 */
/**
 * Full-viewport overlay for popups. Dims the screen,
 * dismisses on outside tap, and vertically centers the popup's [content] —
 * scrolling it when the content is taller than the viewport instead of
 * clipping it off-screen.
 */
@Composable
fun PopupViewport(onDismiss: () -> Unit = {}, content: @Composable () -> Unit) {
    // Remembered so the same source survives recomposition; together with indication = null, the
    // backdrop shows no ripple when tapped.
    val dismissSource = remember { MutableInteractionSource() }
    // The scrim is the theme's ink colour at 60% opacity.
    Box(
        Modifier.fillMaxSize().background(Loom.ink.copy(alpha = 0.6f))
            .clickable(interactionSource = dismissSource, indication = null, onClick = onDismiss),
        contentAlignment = Alignment.TopStart,
    ) {
        // Inset padding comes before verticalScroll, so the scroll viewport stays clear of the
        // system bars. The 12dp padding comes after it, so it pads the scrolled content top and
        // bottom.
        Column(
            Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()
                .verticalScroll(rememberScrollState()).padding(vertical = 12.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) { content() }
    }
}

/*
 * Sizes a popup's action buttons to one shared height, so every stacked button is as tall as the
 * button needed for its longest label.
 */
// Draws a popup's action list: measures the labels so every button gets the same
// height, then stacks one candy button per action.
@Composable
fun PopupActions(actions: List<PopupAction>) {
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val labelStyle = MaterialTheme.typography.labelLarge.copy(textAlign = TextAlign.Center)
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // At density 1 with a 300 px maximum width, the label width below is 300 - 40 - 22 - 10 =
        // 228 px; it is never below 1 px.
        val maxWidthPx = constraints.maxWidth
        // Width left for the label after horizontal padding, icon and gap.
        val labelWidthPx = with(density) {
            (maxWidthPx - 20.dp.roundToPx() * 2 - 22.dp.roundToPx() - 10.dp.roundToPx()).coerceAtLeast(1)
        }
        // Measuring at a fixed width counts every wrapped line, so a multi-line label sets the
        // height; an empty list gives 0.
        val textHeightPx = actions.maxOfOrNull { action ->
            measurer.measure(
                text = action.label,
                style = labelStyle,
                constraints = Constraints.fixedWidth(labelWidthPx),
            ).size.height
        } ?: 0
        // The content height is at least 22 dp, plus 10 dp above and below and 5 dp extra; a 30 px
        // text height at density 1 gives 55 dp.
        val buttonHeight = with(density) {
            (max(textHeightPx, 22.dp.roundToPx()) + 10.dp.roundToPx() * 2 + 5.dp.roundToPx()).toDp()
        }
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
            // heightIn only sets a minimum, so a button whose content needs more room can still
            // grow past the shared height.
            actions.forEach { action ->
                CandyButton(
                    text = action.label,
                    onClick = action.onClick,
                    color = action.color,
                    textColor = action.textColor,
                    icon = action.icon,
                    modifier = Modifier.fillMaxWidth().heightIn(min = buttonHeight),
                    wrapLabel = true,
                )
            }
        }
    }
}

/*
 * Draws a 54dp round button whose face and icon sink 4dp while pressed, and which fades to 55%
 * alpha when disabled. RoundButton reads the pressed state from its own interaction source and
 * passes it to both the drawn background and the icon offset. No indication is given to clickable,
 * so the sinking face is the only press feedback.
 */
// ─── Round button (sinks on press) ───────────────────────────────────────────
@Composable
fun RoundButton(
    icon: Glyph,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    color: Color = Loom.cream,
    tint: Color = Loom.ink,
    enabled: Boolean = true,
) {
    // The same source goes to clickable and collectIsPressedAsState, so pressed tracks only this
    // button's gestures.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // clickable calls the callback returned by rememberTap, not onClick directly.
    val tapped = rememberTap(onClick)
    Box(
        modifier
            .size(54.dp)
            .graphicsLayer { alpha = if (enabled) 1f else 0.55f }
            .clickable(interaction, null, enabled, role = Role.Button, onClick = tapped)
            .semantics { this.contentDescription = label }
            .drawBehind { drawRoundPad(color, pressed) },
        contentAlignment = Alignment.Center,
    ) {
        // The 4dp bottom padding centres the icon on the raised face, and pressOffset drops it with
        // the face.
        GlyphIcon(icon, tint, Modifier.padding(bottom = 4.dp).pressOffset(pressed).size(24.dp))
    }
}

/**
 * Moving it in the graphics layer shifts the icon without a new layout.
 */
private fun Modifier.pressOffset(pressed: Boolean): Modifier = graphicsLayer { translationY = if (pressed) 4.dp.toPx() else 0f }

// Ink shadow disc, ink face disc shifted down when pressed, then the gradient fill inset by 3dp.
private fun DrawScope.drawRoundPad(color: Color, pressed: Boolean) {
    // At density 1 on 54px, r is 27 and d is 4. The shadow (radius 25) is centred at 29, reaching
    // the bottom edge. The face is centred at 25 at rest and at 29 when pressed, where it hides
    // the shadow.
    val d = 4.dp.toPx()
    val r = size.width / 2f
    val py = if (pressed) d else 0f
    drawCircle(Loom.ink, r - d / 2f, Offset(r, r + d / 2f))
    drawCircle(Loom.ink, r - d / 2f, Offset(r, r - d / 2f + py))
    // startY follows py so the white end of the gradient stays at the top of the face.
    drawCircle(
        Brush.verticalGradient(listOf(Color.White, color), startY = py, endY = size.height),
        r - d / 2f - 3.dp.toPx(), Offset(r, r - d / 2f + py),
    )
}

/*
 * Composable that draws a rounded, stitched card behind its content and, when given a click
 * handler, scales it down slightly while pressed. The press state from the interaction source
 * drives an animated scale. The click modifier is attached only when onClick is non-null.
 * drawBehind paints the ink slabs, the gradient body and a dashed ring before the content.
 */
// ── Fabric panel: layered paper cards with stitched inner edges ────────────
@Composable
fun FabricPanel(
    modifier: Modifier = Modifier,
    color: Color = Loom.paper,
    onClick: (() -> Unit)? = null,
    radius: Dp = 22.dp,
    content: @Composable BoxScope.() -> Unit,
) {
    // the whole thread-edged panel is pressable: dips under the finger like a button
    val interaction = remember { MutableInteractionSource() }
    // Presses come only from the clickable below, which shares this source; with no onClick
    // nothing emits, so pressed stays false and the scale stays 1.
    val pressed by interaction.collectIsPressedAsState()
    // Shrinks the panel by 3% while pressed; a damping ratio under 1 lets it bounce past 1 on
    // release.
    val dip by animateFloatAsState(
        if (pressed) 0.97f else 1f,
        spring(dampingRatio = 0.5f, stiffness = 700f),
        label = "dip",
    )
    // stable listener only when tappable, null otherwise
    val onTap = onClick?.let { rememberTap(it) }
    // graphicsLayer comes first so the scale applies to both the drawing and the content;
    // drawBehind sits before padding so it paints across the full size.
    Box(
        modifier
            .graphicsLayer { scaleX = dip; scaleY = dip }
            .then(if (onTap != null)
                Modifier.clickable(
                    interactionSource = interaction, indication = null,
                    role = Role.Button, onClick = onTap)
            else Modifier)
            .drawBehind {
                // Body and stitch radii subtract their insets so the curves stay concentric; a
                // 22dp radius gives 19dp for the body and 13dp for the stitch ring.
                val cr = CornerRadius(radius.toPx())
                // Matches the 5dp bottom padding, so content stays clear of the lower ink lip.
                val drop = 5.dp.toPx()
                val inset = 3.dp.toPx()
                // ink shadow slabs: one dropped by `drop`, one at the top
                drawRoundRect(Loom.ink, Offset(0f, drop), Size(size.width, size.height - drop), cr)
                // For a 100dp-tall panel the slabs cover 0–95 and 5–100, the body 3–92 and the
                // stitch ring 9–86.
                drawRoundRect(Loom.ink, Offset.Zero, Size(size.width, size.height - drop), cr)
                // body: a touch lighter at the top
                drawRoundRect(
                    Brush.verticalGradient(listOf(lerp(color, Color.White, 0.35f), color)),
                    Offset(inset, inset),
                    Size(size.width - inset * 2, size.height - drop - 2 * inset),
                    CornerRadius(cr.x - inset),
                )
                // inner stitch ring
                drawRoundRect(
                    lerp(color, Loom.ink, 0.35f),
                    Offset(9.dp.toPx(), 9.dp.toPx()),
                    Size(size.width - 18.dp.toPx(), size.height - drop - 18.dp.toPx()),
                    CornerRadius(cr.x - 9.dp.toPx()),
                    style = Stroke(1.6.dp.toPx(), cap = StrokeCap.Round,
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 4.dp.toPx()))),
                )
            }
            .padding(bottom = 5.dp)
    ) { content() }
}

/*
 * Draws a pill-shaped label behind a padded Row, with an optional glyph in front of up to two
 * lines of text; big enlarges the padding, the icon and the text style.
 */
/** 胶囊形标签：墨色描边下沉 3dp 作阴影，内填主色，可带前置图标。 */
@Composable
fun Tag(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Loom.ribbon,
    textColor: Color = Loom.ink,
    icon: Glyph? = null,
    iconColor: Color = textColor,
    big: Boolean = false,
) {
    // The lambda is cached per fill color, but it reads its sizes from the DrawScope on each draw,
    // so it follows the current layout size.
    val drawPill = remember(color) {
        { d: DrawScope ->
            with(d) {
                val rr = CornerRadius(d.size.height / 2f, d.size.height / 2f)
                // The first ink shape is shifted down 3dp, and the second covers all of it except
                // the bottom 3dp strip, which shows as the shadow.
                d.drawRoundRect(Loom.ink, Offset(0f, 3.dp.toPx()), Size(d.size.width, d.size.height - 3.dp.toPx()), rr)
                d.drawRoundRect(Loom.ink, Offset.Zero, Size(d.size.width, d.size.height - 3.dp.toPx()), rr)
                // The fill is inset 2.5dp on every side, leaving an ink outline; a 36dp height
                // gives an 18dp radius, a 33dp body and a 28dp fill with a 15.5dp radius.
                val b = 2.5.dp.toPx()
                d.drawRoundRect(
                    color, Offset(b, b),
                    Size(d.size.width - b * 2, d.size.height - 3.dp.toPx() - b * 2),
                    CornerRadius(rr.x - b),
                )
            }
        }
    }
    // Bottom padding is 3dp more than top (9 versus 6), so the content centers on the body above
    // the shadow strip.
    Row(
        modifier = modifier
            .drawBehind(drawPill)
            .padding(
                start = if (icon != null) 10.dp else 16.dp,
                top = if (big) 8.dp else 6.dp,
                end = 16.dp,
                bottom = if (big) 11.dp else 9.dp,
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            // The glyph plus its 8dp spacer replaces 6dp of start padding.
            GlyphIcon(icon, iconColor, Modifier.size(if (big) 24.dp else 18.dp))
            Spacer(Modifier.width(8.dp))
        }
        Text(
            text = text,
            color = textColor,
            maxLines = 2,
            style = if (big) MaterialTheme.typography.titleLarge else MaterialTheme.typography.titleMedium,
        )
    }
}

/*
 * Composable text pieces that share one ink-outlined look: SectionLabel uppercases its text and
 * hands it to Display, which draws each string three times in a single Box. IconBadge instead
 * stacks plain Text layers of border characters around a glyph. Colors come from the Loom palette.
 */
/** Small uppercase, letter-spaced section heading. */
@Composable
fun SectionLabel(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Loom.cream,
) {
    // Routing through Display gives labels the same outline and drop; Start alignment replaces
    // Display's centered default, and the padding is added to the caller's modifier.
    Display(
        text.uppercase(),
        modifier = modifier.padding(top = 18.dp, bottom = 8.dp),
        style = MaterialTheme.typography.titleMedium.copy(letterSpacing = 1.6.sp),
        color = color,
        align = TextAlign.Start,
    )
}

/** Text styles for [IconBadge]: the block-character frame and the glyph inside it. */
object BadgeStyles {
    val badge = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 22.sp, lineHeight = 22.sp)
    val badgeGlyph = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 16.sp, lineHeight = 16.sp)
}

/**
 * A badge: the glyph framed by block-character borders drawn in ink,
 * built from stacked Text layers.
 */
@Composable
fun IconBadge(glyph: String, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier.padding(4.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The four border pieces are separate children centered in one Box, so they are laid over
        // each other rather than in a column.
        Text("▛▀▜", color = Loom.ink, style = BadgeStyles.badge)
        Text("▌", color = Loom.ink, style = BadgeStyles.badge)
        Text("▐", color = Loom.ink, style = BadgeStyles.badge)
        Text("▙▄▟", color = Loom.ink, style = BadgeStyles.badge)
        // The glyph is drawn last, so it sits above the border layers.
        Box(modifier = Modifier.padding(vertical = 2.dp), contentAlignment = Alignment.Center) {
            Text(glyph, color = Loom.ink, style = BadgeStyles.badgeGlyph)
        }
    }
}

/**
 * Display text drawn in three stacked [Text] passes:
 *  - outline: the text re-drawn with a stroked drawStyle in ink, shifted down
 *    by 0.09em as a hard drop;
 *  - the same ink outline in place;
 *  - the face in [color], drawn last with the plain style.
 */
@Composable
fun Display(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.displayMedium,
    color: Color = Loom.cream,
    align: TextAlign = TextAlign.Center,
) {
    // One em in pixels; for example, 40sp at density 2 and font scale 1 gives 80px, so the stroke
    // is 16px and the drop 7.2px. The conversion needs a font size in sp.
    val em = with(LocalDensity.current) { style.fontSize.toPx() }
    val borderWidth = em * 0.2f      // outline stroke width: 0.2em
    // Clearing the shadow keeps any style shadow from being painted by all three passes.
    val textStyle = style.copy(shadow = null)
    // The stroke straddles the glyph edge, so about 0.1em shows outside the face once the face
    // covers the inner half; round joins and caps avoid spikes at sharp corners.
    val outlineStyle = textStyle.copy(
        drawStyle = Stroke(
            width = borderWidth,
            join = StrokeJoin.Round,
            cap = StrokeCap.Round,
        ),
    )
    // The three layers share the same text and style, so their layouts coincide at TopStart, and
    // graphicsLayer moves the drop copy without changing layout size.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // Hard drop: the outline re-drawn in ink, pushed down only.
        Text(
            text = text,
            color = Loom.ink,
            textAlign = align,
            style = outlineStyle,
            modifier = Modifier.graphicsLayer { translationY = em * 0.09f },
        )
        Text(text = text, color = Loom.ink, textAlign = align, style = outlineStyle)   // ink outline in place
        // Face drawn last, on top of the outlines.
        Text(text = text, color = color, textAlign = align, style = textStyle)
    }
}

/*
 * Draws a rating row of star icons on Compose canvases. Stars lays out max glyphs and lights the
 * first count of them, StarGlyph fits one star to its canvas, and drawStar builds the star path,
 * outlines it in ink, then fills it with the star colour and a highlight or with faded ink.
 */
@Composable
fun Stars(count: Int, modifier: Modifier = Modifier, size: Dp = 18.dp, max: Int = 3) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
        // A count at or above max lights every glyph, and a count of zero or less lights none.
        repeat(max) { i -> StarGlyph(on = i < count, Modifier.size(size)) }
    }
}

@Composable
fun StarGlyph(on: Boolean, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        // Half the shorter side, so the star fits a non-square canvas.
        val r = size.minDimension / 2f
        val c = center
        drawStar(c, r, on)
    }
}

// Five-pointed star: ten vertices alternating between outer and inner radius, starting at the top.
fun DrawScope.drawStar(c: Offset, r: Float, on: Boolean, fill: Color = Loom.star) {
    val path = Path()
    for (i in 0 until 10) {
        // Steps are 36 degrees from -90, which is the top because screen y grows downward.
        val ang = -PI / 2 + i * PI / 5
        // Even indices are outer tips and odd ones are notches, e.g. r = 10 gives 9.5 and 4.5.
        val rr = if (i % 2 == 0) r * 0.95f else r * 0.45f
        val x = c.x + cos(ang).toFloat() * rr
        val y = c.y + sin(ang).toFloat() * rr
        if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    path.close()
    // The stroke goes first, so the fill drawn next covers its inner half.
    drawPath(path, Loom.ink, style = Stroke(width = r * 0.3f, join = StrokeJoin.Round))
    drawPath(path, if (on) fill else Loom.ink.copy(alpha = 0.35f))
    if (on) {
        val hl = Color.White.copy(alpha = 0.6f)
        // The highlight sits up and to the left of centre.
        drawCircle(hl, radius = r * 0.16f, center = Offset(c.x - r * 0.22f, c.y - r * 0.2f))
    }
}

/*
 * Two composables draw custom graphics on a Canvas, each caching its draw lambda with remember so
 * a new closure is built only when its keyed inputs change. StitchMeter paints layers in a fixed
 * back-to-front order: ink outline, paper track, gradient fill with a stitch line, then the notch
 * tick and the star, so later layers sit on top. GlyphIcon hands the drawing to drawGlyph and
 * mirrors it for right-to-left layouts through a graphics layer.
 */
/**
 * A rounded progress bar with an ink outline, a gradient fill topped by a
 * dashed stitch line, and two optional overlays: an explicit [notch] tick and
 * a filled [starAt] star.
 */
@Composable
fun StitchMeter(
    /** 0f — leading edge of the bar …1f — the trailing edge. */
    fraction: Float,
    color: Color,
    modifier: Modifier = Modifier,
    /** Bar height, 16.dp by default. */
    height: Dp = 16.dp,
    /** Optional tick (same 0…1 scale). */
    notch: Float? = null,
    /** Optional filled star (same 0…1 scale). */
    starAt: Float? = null,
) {
    // One draw closure, rebuilt only when one of its inputs changes.
    val onDraw: DrawScope.() -> Unit = remember(fraction, color, notch, starAt) {
        {
            // The ink width in pixels serves as both the outline thickness and the inset of every
            // inner shape; toPx converts it with the canvas's density.
            val ink = 2.5.dp.toPx()
            // A corner radius of half the height gives pill-shaped ends; the inner shapes subtract
            // ink from it so their curves follow the outline.
            val radius = CornerRadius(size.height / 2f)
            // Ink outline.
            drawRoundRect(color = Loom.ink, cornerRadius = radius)
            // Paper track, inset inside the ink stroke.
            drawRoundRect(
                color = Loom.paperDeep,
                topLeft = Offset(ink, ink),
                size = Size(size.width - ink * 2, size.height - ink * 2),
                cornerRadius = CornerRadius(radius.x - ink),
            )
            // The fraction is clamped so that values outside 0…1 never overrun the track. For
            // example, width 200px, ink 5px and fraction 0.5 give (200 − 10) × 0.5 = 95px.
            val innerWidth = (size.width - ink * 2) * fraction.coerceIn(0f, 1f)
            // Fill is skipped below one pixel, as with fraction 0. Otherwise its drawn width is
            // raised to at least the inner height so the rounded end stays whole: with inner
            // height 30px, a 19px fill is drawn 30px wide.
            if (innerWidth > 1f) {
                // Vertical gradient fill, lighter at the top.
                drawRoundRect(
                    brush = Brush.verticalGradient(
                        listOf(lerp(color, Color.White, 0.3f), color),
                    ),
                    topLeft = Offset(ink, ink),
                    size = Size(maxOf(innerWidth, size.height - ink * 2), size.height - ink * 2),
                    cornerRadius = CornerRadius(radius.x - ink),
                )
                // Dashed white stitch line, inset 6.dp from each end of the fill.
                val y = size.height / 2f
                // The dash pattern is 5.dp on, 4.dp off, starting at phase 0.
                drawLine(
                    color = Color.White.copy(alpha = 0.7f),
                    start = Offset(ink + 6.dp.toPx(), y),
                    end = Offset(ink + innerWidth - 6.dp.toPx(), y),
                    strokeWidth = 1.4.dp.toPx(),
                    cap = StrokeCap.Round,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(5.dp.toPx(), 4.dp.toPx()), 0f),
                )
            }
            // Notch: a vertical ink tick overshooting the bar by 2.dp on each side.
            notch?.let { pos ->
                val x = ink + (size.width - ink * 2) * pos.coerceIn(0f, 1f)
                // The tick is drawn after the fill, so it stays visible over it.
                drawLine(
                    color = Loom.ink,
                    start = Offset(x, -2.dp.toPx()),
                    end = Offset(x, size.height + 2.dp.toPx()),
                    strokeWidth = 3.dp.toPx(),
                    cap = StrokeCap.Round,
                )
            }
            // Filled star at its fraction, centred vertically on the bar.
            starAt?.let { pos ->
                val x = ink + (size.width - ink * 2) * pos.coerceIn(0f, 1f)
                // The radius is the smaller of 49% of the height and 5.5% of the width. For
                // example, height 40px and width 200px give min(19.6, 11) = 11px.
                drawStar(Offset(x, size.height / 2f), minOf(size.height * 0.49f, size.width * 0.055f), on = true)
            }
        }
    }
    // The height is not a remember key because size is read at draw time. fillMaxWidth and height
    // are appended after the caller's modifier.
    Canvas(modifier = modifier.fillMaxWidth().height(height), onDraw = onDraw)
}

/**
 * Draws a [Glyph] in [color] at the modifier's size. Under a right-to-left
 * layout, BACK and PLAY are mirrored horizontally.
 */
@Composable
fun GlyphIcon(icon: Glyph, color: Color, modifier: Modifier = Modifier) {
    // Only BACK and PLAY flip; every other glyph draws the same in either direction.
    val flip = LocalLayoutDirection.current == LayoutDirection.Rtl &&
        (icon == Glyph.BACK || icon == Glyph.PLAY)
    // The mirroring is applied through a graphics layer on this node.
    val layoutModifier = modifier.graphicsLayer {
        // scaleX = -1 mirrors around the layer's centre, which is the default transform origin.
        if (flip) scaleX = -1f
    }
    // Draw closure, rebuilt only when the icon or color changes.
    val onDraw: DrawScope.() -> Unit = remember(icon, color) { { drawGlyph(icon, color) } }
    // The Canvas has no size of its own, so the caller's modifier must give it one.
    Canvas(modifier = layoutModifier, onDraw = onDraw)
}

/*
 * Holds small Compose helpers: glyph drawing in a DrawScope, plus a fixed-height gap and a
 * horizontally centered column for layout. The glyph helpers scale unit coordinates to pixels and
 * join points into one Path, drawn stroked or filled.
 */
// Scales a point given in glyph units by the glyph size.
private fun glyphPoint(s: Float, x: Float, y: Float): Offset = Offset(x * s, y * s)

// Draws a line strip through two to four points, optionally closed, either stroked or filled.
private fun DrawScope.drawGlyphPoly(
    c: Color, stroke: Stroke,
    a: Offset, b: Offset,
    third: Offset? = null, fourth: Offset? = null,
    close: Boolean = false, fill: Boolean = false,
) {
    val p = Path().apply {
        moveTo(a.x, a.y); lineTo(b.x, b.y)
        // The optional points are appended in order, so a non-null fourth with a null third runs
        // straight from b to fourth.
        if (third != null) lineTo(third.x, third.y)
        if (fourth != null) lineTo(fourth.x, fourth.y)
        // Closing adds a segment from the last point back to a.
        if (close) close()
    }
    // When fill is true, the stroke argument is ignored.
    drawPath(p, c, style = if (fill) Fill else stroke)
}

@Composable
fun Gap(h: Dp) = Spacer(Modifier.height(h))

@Composable
fun Centered(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // fillMaxWidth gives the centering the full available width to work in.
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        content()
    }
}
