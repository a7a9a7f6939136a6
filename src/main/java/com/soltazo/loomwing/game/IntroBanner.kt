/*
 * Measures, times and draws the intro banner card. drawIntroBanner asks introBannerAlpha for the
 * current opacity and returns early when it is zero. Otherwise it measures the text with
 * measureIntroBanner on every call, then fits and places the card with CalloutLayout. Finally it
 * draws the shadow, body, dashed border and both text blocks at that opacity.
 */
package com.soltazo.loomwing.game

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.soltazo.loomwing.core.CalloutLayout
import com.soltazo.loomwing.ui.theme.Loom
import com.soltazo.loomwing.ui.theme.Fredoka
import kotlin.math.min

/** Intro banner: a title and a subtitle in a card, shown during the intro window and then faded out. */

fun DrawScope.measureIntroBanner(tm: TextMeasurer, title: String, subtitle: String): IntroBannerLayout {
    // Card width is 88% of the canvas, capped at 440dp and floored at 1px; a 400px canvas at
    // density 1 gives min(352, 440) = 352.
    val width = min(size.width * 0.88f, 440.dp.toPx()).coerceAtLeast(1f)
    // Padding shrinks on narrow cards: a 352px card keeps min(20, 42.24) = 20, but a 100px card
    // gets 12px.
    val padding = min(20.dp.toPx(), width * 0.12f)
    val gap = 5.dp.toPx()
    // Both text blocks wrap at this fixed width, so longer strings add lines and raise the card
    // height; the example gives 352 - 40 = 312px.
    val textWidth = (width - padding * 2f).toInt().coerceAtLeast(1)
    val cx = Constraints.fixedWidth(textWidth)
    val base = TextStyle(fontFamily = Fredoka, textAlign = TextAlign.Center)
    val title = tm.measure(title, base.copy(color = Loom.cream, fontSize = 26.sp, fontWeight = FontWeight.Bold), constraints = cx)
    val subtitle = tm.measure(subtitle, base.copy(color = Loom.ribbon, fontSize = 20.sp, fontWeight = FontWeight.SemiBold), constraints = cx)
    return IntroBannerLayout(
        title = title,
        subtitle = subtitle,
        width = width,
        height = title.size.height + subtitle.size.height + padding * 2f + gap,
        padding = padding,
        gap = gap,
    )
}

/**
 * Opacity is zero outside [600, 1900) of elapsed. Inside that window it is 1 with reduced motion;
 * otherwise it holds at 1 until 1720 and falls linearly over the last 180, so 1810 gives (1900 -
 * 1810) / 180 = 0.5.
 */
fun introBannerAlpha(elapsed: Float, reduceMotion: Boolean): Float {
    val inStart = 600f
    val fadeEnd = 1900f
    val fade = 180f
    return when {
        elapsed < inStart || elapsed >= fadeEnd -> 0f
        reduceMotion -> 1f
        else -> ((fadeEnd - elapsed) / fade).coerceIn(0f, 1f)
    }
}

fun DrawScope.drawIntroBanner(
    tm: TextMeasurer,
    title: String,
    subtitle: String,
    mid: Offset,
    viewportHeight: Float,
    elapsed: Float,
    reduceMotion: Boolean,
) {
    val alpha = introBannerAlpha(elapsed, reduceMotion)
    // Skips all measuring and drawing while invisible or when the canvas width or viewport height
    // is a pixel or less.
    if (alpha <= 0f || size.width <= 1f || viewportHeight <= 1f) return

    val banner = measureIntroBanner(tm, title, subtitle)
    val shadow = 5.dp.toPx()
    // The shadow drop is counted in the height so it is fitted too, and the result is used as a
    // uniform scale factor; the margin is 8dp or an eighth of the smaller dimension, whichever is
    // less.
    val fit = CalloutLayout.fit(
        banner.width,
        banner.height + shadow,
        size.width,
        viewportHeight,
        min(8.dp.toPx(), min(size.width / 8f, viewportHeight / 8f)),
    )
    // Placement receives the already scaled size, so the returned rect matches what the scaled
    // drawing below covers.
    val rect = CalloutLayout.place(
        mid.x,
        mid.y,
        banner.width * fit,
        (banner.height + shadow) * fit,
        size.width,
        viewportHeight,
        min(8.dp.toPx(), min(size.width / 8f, viewportHeight / 8f)),
    )
    val origin = Offset(rect.left, rect.top)

    // Everything, text included, is scaled by the fit factor around the card's top-left corner.
    withTransform({
        scale(fit, fit, origin)
    }) {
        val bodySize = Size(banner.width, banner.height)
        val radius = CornerRadius(18.dp.toPx())
        // The shadow is drawn first and shifted down by the shadow drop, so the body hides all of
        // it but a bottom strip.
        drawRoundRect(Loom.kiteDeep.copy(alpha = alpha), origin + Offset(0f, shadow), bodySize, radius)
        drawRoundRect(Loom.ink.copy(alpha = alpha), origin, bodySize, radius)
        // The inset is capped at half the padding, which keeps the dashed border inside the
        // padding and clear of the text.
        val inset = min(7.dp.toPx(), banner.padding / 2f)
        // The border's corner radius shrinks by the inset so its corners follow the outer card.
        drawRoundRect(
            color = Loom.kiteLit.copy(alpha = alpha),
            topLeft = origin + Offset(inset, inset),
            size = Size(bodySize.width - inset * 2f, bodySize.height - inset * 2f),
            cornerRadius = CornerRadius(radius.x - inset),
            style = Stroke(
                width = 1.5.dp.toPx(),
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 4.dp.toPx()), 0f),
            ),
        )
        drawText(banner.title, topLeft = Offset(origin.x + banner.padding, origin.y + banner.padding), alpha = alpha)
        // The subtitle sits below the title by the title's measured height plus the gap, matching
        // the height sum in measureIntroBanner.
        drawText(
            banner.subtitle,
            topLeft = Offset(
                origin.x + banner.padding,
                origin.y + banner.padding + banner.title.size.height + banner.gap,
            ),
            alpha = alpha,
        )
    }
}
