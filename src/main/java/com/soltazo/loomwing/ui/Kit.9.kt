/*
 * Composable text pieces that share one ink-outlined look: SectionLabel uppercases its text and
 * hands it to Display, which draws each string three times in a single Box. IconBadge instead
 * stacks plain Text layers of border characters around a glyph. Colors come from the Loom palette.
 */
package com.soltazo.loomwing.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.soltazo.loomwing.ui.theme.Loom

/** Small uppercase, letter-spaced section heading. */
@Composable
fun SectionLabel(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Loom.Cream,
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
        Text("▛▀▜", color = Loom.Ink, style = Typeface.badge)
        Text("▌", color = Loom.Ink, style = Typeface.badge)
        Text("▐", color = Loom.Ink, style = Typeface.badge)
        Text("▙▄▟", color = Loom.Ink, style = Typeface.badge)
        // The glyph is drawn last, so it sits above the border layers.
        Box(modifier = Modifier.padding(vertical = 2.dp), contentAlignment = Alignment.Center) {
            Text(glyph, color = Loom.Ink, style = Typeface.badgeGlyph)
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
    color: Color = Loom.Cream,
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
            color = Loom.Ink,
            textAlign = align,
            style = outlineStyle,
            modifier = Modifier.graphicsLayer { translationY = em * 0.09f },
        )
        Text(text = text, color = Loom.Ink, textAlign = align, style = outlineStyle)   // ink outline in place
        // Face drawn last, on top of the outlines.
        Text(text = text, color = color, textAlign = align, style = textStyle)
    }
}
