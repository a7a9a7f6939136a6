/*
 * Shows shared levels as a gallery of tappable cards, laid out one or two to a row depending on
 * the available width and the font scale. Each card shows a board preview tagged with its target
 * percentage, then the level name and a subtitle. The subtitle shows the level's public or
 * unlisted state when mine is true, and otherwise the owner's name from names. Tapping a card
 * passes that card's level to onOpen.
 */
package com.soltazo.loomwing.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.soltazo.loomwing.R
import com.soltazo.loomwing.data.SharedLevel
import com.soltazo.loomwing.ui.FabricPanel
import com.soltazo.loomwing.ui.Gap
import com.soltazo.loomwing.ui.Tag
import com.soltazo.loomwing.ui.theme.Loom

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
