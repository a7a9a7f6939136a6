/*
 * Renders a compact horizontal summary of a design, pairing a 94 dp LoomBoard thumbnail with a
 * text column of its title, optional creator and its target and time figures.
 */
package com.soltazo.loomwing.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.soltazo.loomwing.R
import com.soltazo.loomwing.core.Design
import com.soltazo.loomwing.ui.theme.Loom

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
