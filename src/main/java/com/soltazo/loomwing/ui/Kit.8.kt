/*
 * Draws a pill-shaped label behind a padded Row, with an optional glyph in front of up to two
 * lines of text; big enlarges the padding, the icon and the text style.
 */
package com.soltazo.loomwing.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import com.soltazo.loomwing.ui.theme.Loom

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
    val drawN = remember(color) {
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
            .drawBehind(drawN)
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
