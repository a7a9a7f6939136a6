/*
 * Handles a shelf of made looms: two-tap removal, copy-then-edit, and the card that shows each
 * loom. Removal shares one MutableState holding the id of the loom armed for deletion, so only one
 * loom is armed at a time and arming another disarms the first. Copying stores a duplicate under a
 * fresh id through actions.update, then navigates to that id's edit route. ShelfRow decodes the
 * design once per code and enables play only when it passes Maker.problems.
 */
package com.soltazo.loomwing.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.soltazo.loomwing.core.Maker
import com.soltazo.loomwing.data.MadeShelf
import com.soltazo.loomwing.ui.Actions
import com.soltazo.loomwing.ui.FabricPanel
import com.soltazo.loomwing.ui.Routes
import com.soltazo.loomwing.ui.theme.Loom

// === Made-looms shelf ===================================================================

/** Two-tap remove for one made loom: the first tap arms the confirm state, the second removes it. */
private fun confirmRemoveLoom(m: com.soltazo.loomwing.data.MadeLoom, actions: Actions, confirm: MutableState<String?>) {
    val idNow = confirm.value
    // Example: with confirm null, a tap on loom "a" sets confirm to "a". A second tap on "a"
    // removes it and clears confirm. A tap on "b" while "a" is armed just moves the arming to "b".
    if (idNow == m.id) {
        actions.update { it.copy(made = MadeShelf.remove(it.made, m.id)) }
        confirm.value = null
    } else {
        confirm.value = m.id
    }
}

/** Copy or show-full dispatch for the shelf rows. */
private fun copyOrShowFull(full: Boolean, fullText: String, actions: Actions, nav: NavHostController,
                           noteText: MutableState<String?>, m: com.soltazo.loomwing.data.MadeLoom) {
    if (full) {
        noteText.value = fullText
    } else {
        val newId = MadeShelf.newId()
        // When MadeShelf.copy returns null, the shelf list is kept as it was.
        actions.update { s -> s.copy(made = MadeShelf.copy(s.made, m.id, newId)?.first ?: s.made) }
        nav.navigate(Routes.makerEdit(newId))
    }
}

/** Two-tap remove for one made loom. */
private fun confirmRemoveLoomFromCard(m: com.soltazo.loomwing.data.MadeLoom, actions: Actions, confirm: MutableState<String?>) {
    val idNow = confirm.value
    if (idNow == m.id) {
        actions.update { it.copy(made = MadeShelf.remove(it.made, m.id)) }
        confirm.value = null
    } else {
        confirm.value = m.id
    }
}

@Composable
private fun ShelfRow(m: com.soltazo.loomwing.data.MadeLoom, confirming: Boolean, onPlay: () -> Unit, onEdit: () -> Unit, onShare: (() -> Unit)? = null, onRemove: () -> Unit) {
    // Keyed on m.code, so the design is decoded again only when the code changes, not on every
    // recomposition.
    val d = remember(m.code) { MadeShelf.design(m) }
    // Play is enabled only when the code decodes to a design and Maker.problems reports nothing
    // for it.
    val playable = remember(m.code) { d != null && Maker.problems(d).isEmpty() }
    val shareable = remember(m) { MadeShelf.shareable(m) }
    FabricPanel(Modifier.fillMaxWidth(), Loom.paper) {
        Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(m.title, color = Loom.ink, fontWeight = FontWeight.Bold)
            d?.let { de ->
                LoomImage(design = de,
                    modifier = Modifier.fillMaxWidth().height(70.dp).clip(RoundedCornerShape(10.dp)).background(Loom.paper),
                    contentDescription = null)
            }
            if (d == null) ReviewText(Clock19.t("shelf.loomsFailedCheck", emptyMap()), tone = ReviewTone.Danger)
            // When the loom has no readme, this shows the raw code instead, in the softer ink.
            Text(MadeShelf.readme(m) ?: "wingdings code  ${m.code}",
                color = if (MadeShelf.readme(m) != null) Loom.ink else Loom.inkSoft, style = Loom.mono,
                maxLines = 2, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                PillButton(Clock19.t("shelf.play", emptyMap()), enabled = playable, onClick = onPlay)
                PillButton(Clock19.t("shelf.edit", emptyMap()), onClick = onEdit)
                // Re-publish appears only when the loom is shareable and the caller supplied a
                // share callback.
                if (shareable && onShare != null) PillButton(Clock19.t("shelf.rePublish", emptyMap()), onClick = onShare)
                // While this row is the armed one, the label switches to the tap-again prompt,
                // matching the two-tap remove helpers.
                PillButton(if (confirming) Clock19.t("shelf.tapAgainRemove", emptyMap()) else Clock19.t("shelf.remove", emptyMap()), onClick = onRemove)
            }
            // Shown both for a design that fails to decode and for one with problems, since either
            // leaves playable false.
            if (!playable) ReviewText(Clock19.t("shelf.needsReview", emptyMap()), tone = ReviewTone.Danger)
        }
    }
}
