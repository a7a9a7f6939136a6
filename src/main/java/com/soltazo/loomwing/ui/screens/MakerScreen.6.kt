/*
 * Shows one saved MadeLoom on the shelf. The top part holds an optional preview and a text column,
 * with a row of evenly spaced round action buttons below it. While a delete is pending, a
 * right-aligned confirmation line is added. Every value shown comes from the parameters. The
 * caller owns the confirming flag and the callbacks, and this code only changes labels and colors
 * to match them.
 */
package com.soltazo.loomwing.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.soltazo.loomwing.R
import com.soltazo.loomwing.core.Design
import com.soltazo.loomwing.data.MadeLoom
import com.soltazo.loomwing.ui.Glyph
import com.soltazo.loomwing.ui.Gap
import com.soltazo.loomwing.ui.RoundButton
import com.soltazo.loomwing.ui.Stars
import com.soltazo.loomwing.ui.theme.Loom

// Part of the maker screen's shelf row: the fabric panel inside a shelf entry.
// It draws the small loom preview, the design's title and subtitle, the star
// rating and the row of action buttons, plus the delete confirmation text.
@Composable
private fun BoxScope.shelfRowFabricContent(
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
                container = Loom.kite,
                content = Loom.cream,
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
                container = if (confirming) Loom.danger else Loom.cream,
                content = if (confirming) Loom.cream else Loom.ink,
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
