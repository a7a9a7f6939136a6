/*
 * Compose pieces for the design system: an icon, a brand mark and an illustration tile.
 * SoltazoIcon either paints a drawable resource or, when animated and listed in iconMotion, parses
 * the matching iconGeometry path parts and strokes them on a Canvas. A LaunchedEffect drives an
 * Animatable from 0 to 1, and each frame the Canvas reads that progress to blend between four
 * keyframe values of the motion spec. SoltazoBrand draws text beside three scaled strokes, and
 * SoltazoIllustration crops one quarter of a sprite sheet; neither shares state with the icon.
 */
package com.soltazo.design

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.min

/**
 * Renders a line icon. When animated and a motion spec exists for the icon,
 * its parsed path geometry is stroked on a canvas and animated on key changes.
 */
@Composable
fun SoltazoIcon(
    name: SoltazoIconName,
    modifier: Modifier = Modifier,
    description: String? = null,
    tint: Color = LocalContentColor.current,
    animated: Boolean = false,
    animationKey: Int = 0,
) {
    val motion = iconMotion[name]
    // Progress starts at 1, so the first frame shows the finished pose; it is remembered per name,
    // so a new icon starts fresh.
    val progress = remember(name) { Animatable(1f) }
    // The stored key starts equal to the current key, so the first launch sees no change and the
    // icon does not animate on entry.
    val lastKey = remember(name) { mutableIntStateOf(animationKey) }

    LaunchedEffect(name, animationKey, animated) {
        // The effect also restarts when name or animated changes, but only a changed key starts an
        // animation.
        val keyChanged = animationKey != lastKey.intValue
        lastKey.intValue = animationKey
        // Snapping to 1 first means a restart in the middle of an animation, or one with animation
        // off, leaves the icon fully drawn.
        progress.snapTo(1f)
        if (keyChanged && animated) {
            motion?.let { spec ->
                progress.snapTo(0f)
                progress.animateTo(
                    targetValue = 1f,
                    animationSpec = tween(spec.duration, easing = LinearEasing),
                )
            }
        }
    }

    // The static resource is drawn at 24dp, and the return skips the path parsing below.
    if (!animated || motion == null) {
        Icon(
            painter = painterResource(id = name.resource),
            contentDescription = description,
            modifier = modifier.size(24.dp),
            tint = tint,
        )
        return
    }

    // Each part's path string is parsed once per name and kept paired with its part so the draw
    // loop can match it against motion.part; getValue throws if the name has no geometry entry.
    val pathData = remember(name) {
        iconGeometry.getValue(name).map { part -> part to PathParser().parsePathString(part.d).toPath() }
    }

    val semanticsModifier = if (description != null) {
        Modifier.semantics(mergeDescendants = false) {
            contentDescription = description
            role = Role.Image
        }
    } else {
        Modifier
    }

    Canvas(modifier = modifier.size(24.dp).then(semanticsModifier)) {
        val progressValue = progress.value
        // Four keyframes give three equal segments. For example, progress 0.5 gives 1.5, so
        // segment is 1, local is 0.5, and value lies midway between values[1] and values[2]. At
        // progress 1 the segment is clamped to 2 with local 1, which yields values[3].
        val segment = (progressValue * 3f).toInt().coerceAtMost(2)
        val local = (progressValue * 3f - segment).coerceIn(0f, 1f)
        val start = motion.values[segment]
        val end = motion.values[segment + 1]
        val value = start + (end - start) * local
        // The factor maps the 24-unit viewport onto the canvas; a 48px square gives 2.
        val factor = min(size.width, size.height) / 24f

        withTransform(
            {
                // This centres the scaled 24-unit box on a non-square canvas. For 48x36px, the
                // factor is 1.5, the box is 36px, and the offsets are 6 and 0.
                translate(
                    (size.width - 24f * factor) / 2f,
                    (size.height - 24f * factor) / 2f,
                )
                scale(factor, factor, Offset.Zero)
                // These transforms act in viewport units on every part, not only the matching one;
                // alpha and trim change no transform and are applied per part below.
                when (motion.property) {
                    "translateX" -> translate(value, 0f)
                    "rotate" -> rotate(value, Offset(motion.pivotX, motion.pivotY))
                    "scale" -> scale(value, value, pivot = Offset(12f, 12f))
                }
            },
        ) {
            pathData.forEach { (part, path) ->
                val affectedPart = part.part == motion.part
                val partAlpha = if (motion.property == "alpha" && affectedPart) value else 1f
                // Trim draws the first value fraction of the matching part's length; once progress
                // reaches 1 the full path is drawn without measuring.
                val drawnPath = if (motion.property == "trim" && affectedPart && progressValue < 1f) {
                    Path().also { trimmed ->
                        val measure = PathMeasure().apply { setPath(path, false) }
                        measure.getSegment(0f, measure.length * value, trimmed, true)
                    }
                } else {
                    path
                }
                // A width of 2 is in viewport units, so the stroke grows with the factor.
                drawPath(
                    path = drawnPath,
                    color = tint,
                    alpha = partAlpha,
                    style = Stroke(
                        width = 2f,
                        cap = StrokeCap.Round,
                        join = StrokeJoin.Round,
                    ),
                )
            }
        }
    }
}

/**
 * The row exposes one merged description, and the text's own semantics are cleared so it is not
 * read twice.
 */
@Composable
fun SoltazoBrand(
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    Row(
        modifier = modifier.semantics(mergeDescendants = true) { contentDescription = "Soltazo" },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(
            text = "Soltazo",
            modifier = Modifier.clearAndSetSemantics { },
            style = (if (compact) MaterialTheme.typography.headlineSmall else MaterialTheme.typography.headlineLarge).copy(
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = (-2).sp,
            ),
        )
        val stroke = SoltazoTokens.colorPalettePrimary
        val width = if (compact) 18.dp else 28.dp
        val height = if (compact) 25.dp else 42.dp
        // The mark is designed in a 28x42 box, and each axis is scaled separately to the chosen
        // size.
        Canvas(modifier = Modifier.size(width, height)) {
            val sx = size.width / 28f
            val sy = size.height / 42f
            // Each array holds x1, y1, x2, y2 in design units; the stroke width also scales with
            // sx.
            listOf(
                floatArrayOf(7f, 12f, 11f, 3f),
                floatArrayOf(13f, 23f, 24f, 18f),
                floatArrayOf(13f, 33f, 24f, 38f),
            ).forEach { p ->
                drawLine(
                    stroke,
                    Offset(p[0] * sx, p[1] * sy),
                    Offset(p[2] * sx, p[3] * sy),
                    strokeWidth = 7f * sx,
                    cap = StrokeCap.Round,
                )
            }
        }
    }
}

/** Draws one quadrant tile of the playful sheet, selected by the kind's x and y. */
@Composable
fun SoltazoIllustration(
    kind: SoltazoIllustrationKind,
    modifier: Modifier = Modifier,
    description: String? = null,
) {
    // The sheet is treated as a 2x2 grid, and integer halving drops any odd pixel.
    val image = ImageBitmap.imageResource(id = R.drawable.playful_sheet)
    val tileSize = IntSize(image.width / 2, image.height / 2)
    val imageShape = RoundedCornerShape(SoltazoTokens.radiusCard)
    val semanticsModifier = if (description != null) {
        Modifier.semantics(mergeDescendants = false) {
            contentDescription = description
            role = Role.Image
        }
    } else {
        Modifier
    }
    // The aspect ratio makes the canvas square and the clip rounds it to the card radius.
    Canvas(
        modifier = modifier
            .aspectRatio(1f)
            .clip(imageShape)
            .then(semanticsModifier),
    ) {
        // For example, kind x=1, y=0 on a 1000x800 sheet gives a source of (500, 0) with a 500x400
        // tile.
        val source = IntOffset(
            kind.x * tileSize.width,
            kind.y * tileSize.height,
        )
        // The tile is stretched to fill the canvas, truncated to whole pixels.
        drawImage(
            image = image,
            srcOffset = source,
            srcSize = tileSize,
            dstSize = IntSize(size.width.toInt(), size.height.toInt()),
        )
    }
}
