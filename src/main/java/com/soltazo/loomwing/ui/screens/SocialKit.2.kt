/*
 * Draws a row of selectable labels where a gradient plate slides under the chosen one, and sets
 * press and disabled layer properties for an action rail. RibbonPicker turns the selected index
 * into an animated float, and the plate's layer offsets by that many cell widths. Each cell
 * reports taps through onPick, and the caller passes the new index back as selected.
 */
package com.soltazo.loomwing.ui.screens

import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.soltazo.loomwing.ui.localReduceMotion
import com.soltazo.loomwing.ui.rememberTap
import com.soltazo.loomwing.ui.theme.Loom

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
    val reduce = localReduceMotion.current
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
