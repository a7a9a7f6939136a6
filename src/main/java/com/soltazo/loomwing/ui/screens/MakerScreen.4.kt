/*
 * Shows the player's saved custom designs from save.made as a scrolling list of cards, and lets
 * them start a new design, open one in the editor, or delete one after confirming. Every change to
 * saved data goes through actions.update as a copy of the whole save, and opening a design means
 * navigating to Routes.makerEdit with that entry's id. Two remembered values on the screen tie the
 * parts together: note holds the message shown when the shelf is full, and confirm holds the id of
 * the design waiting to be deleted. FieldPanel is a separate text box helper styled to match the
 * panels.
 */
package com.soltazo.loomwing.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.soltazo.loomwing.R
import com.soltazo.loomwing.core.Design
import com.soltazo.loomwing.data.MadeShelf
import com.soltazo.loomwing.data.SaveData
import com.soltazo.loomwing.ui.Actions
import com.soltazo.loomwing.ui.FabricPanel
import com.soltazo.loomwing.ui.Routes
import com.soltazo.loomwing.ui.SkyScene
import com.soltazo.loomwing.ui.theme.Loom
import com.soltazo.loomwing.ui.theme.look

/** A text box drawn to match the panels — no default field chrome. */
@Composable
fun FieldPanel(
    value: String,
    hint: String,
    onChange: (String) -> Unit,
    singleLine: Boolean = true,
    caps: KeyboardCapitalization = KeyboardCapitalization.Sentences,
) {
    FabricPanel(
        ui = Modifier.fillMaxWidth(),
        fill = Loom.cream,
        radius = 18.dp,
    ) {
        Box(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 14.dp)) {
            // The hint sits in the same Box as the field, under it, and shows only while value is
            // empty, so it goes away as soon as the first character is typed; BasicTextField draws
            // no placeholder of its own.
            if (value.isEmpty()) {
                Text(hint, color = Loom.inkSoft, style = MaterialTheme.typography.bodyLarge)
            }
            // A single-line field is held to 1 line and a multi-line one to 4; both get a Done
            // action on the keyboard.
            BasicTextField(
                value = value,
                onValueChange = onChange,
                singleLine = singleLine,
                maxLines = if (singleLine) 1 else 4,
                cursorBrush = SolidColor(Loom.kite),
                textStyle = MaterialTheme.typography.bodyLarge.copy(color = Loom.ink),
                keyboardOptions = KeyboardOptions(capitalization = caps, imeAction = ImeAction.Done),
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

@Composable
fun MakerScreen(save: SaveData, actions: Actions, nav: NavHostController) {
    // Set only by create() when the shelf is full; while it holds text, that text is shown above
    // the list.
    var note by remember { mutableStateOf<String?>(null) }
    // Holds the id of the entry waiting to be deleted; null keeps the dialog hidden.
    var confirm by remember { mutableStateOf<String?>(null) }
    // Worked out again from save.made on each recomposition, so deleting an entry can clear the
    // limit right away.
    val atLimit = MadeShelf.full(save.made)
    // Read here because stringResource can only be called during composition, and create() runs
    // later from click handlers.
    val limitNote = stringResource(R.string.maker_full)

    // Shared by the top-bar add icon and both create buttons, so all of them follow the same limit
    // check.
    fun create() {
        // The buttons are disabled at the limit, but the add icon is not, so this branch shows the
        // note instead of adding an entry.
        if (atLimit) {
            note = limitNote
            return
        }
        // The id is made first so the stored entry and the editor route use the same value.
        val id = MadeShelf.newId()
        // The lambda builds the new save from the state it receives, s, rather than from the save
        // passed in, and adds a blank Design under the new id.
        actions.update { s ->
            s.copy(made = MadeShelf.save(s.made, id, Design()))
        }
        nav.navigate(Routes.makerEdit(id))
    }

    SkyScene(look = look(1), dim = true) {
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp),
        ) {
            TopBar(stringResource(R.string.maker_title), trailing = {
                IconButton(onClick = { create() }) {
                    Icon(Icons.Rounded.Add, contentDescription = null, tint = Loom.ring)
                }
            }, onBack = { nav.popBackStack() })
            if (note != null) {
                Text(
                    note!!,
                    style = MaterialTheme.typography.bodyMedium,
                    color = Loom.inkSoft,
                    modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
                )
            }
            // With no saved designs, an empty-state message and one create button are shown
            // instead of the list.
            if (save.made.isEmpty()) {
                EmptyState(Mark.Loom, stringResource(R.string.maker_nothing), stringResource(R.string.maker_nothing_hint))
                Spacer(Modifier.height(12.dp))
                RibbonButton(
                    text = stringResource(R.string.maker_create),
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !atLimit,
                    onClick = { create() },
                )
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    for (entry in save.made) {
                        // This can be null; in that case the preview stays empty and the title
                        // falls back to the generic label.
                        val base = BaseWing.find(entry.baseWingId)
                        FabricPanel(
                            ui = Modifier.fillMaxWidth().clickable {
                                // Tapping anywhere on the card opens this design in the editor.
                                nav.navigate(Routes.makerEdit(entry.id))
                            },
                            fill = Loom.cream,
                            radius = 22.dp,
                        ) {
                            Row(
                                Modifier.fillMaxWidth().padding(14.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                PaintedPanel(Modifier.size(74.dp), Loom.skyTop, 14.dp) {
                                    if (base != null) {
                                        // Drawn with flap = 0.6f, a fixed pose for the thumbnail.
                                        StandingWing(
                                            baseWing = base,
                                            design = entry.design,
                                            modifier = Modifier.fillMaxWidth().height(56.dp).padding(6.dp),
                                            flap = 0.6f,
                                        )
                                    }
                                }
                                Spacer(Modifier.width(12.dp))
                                Column(Modifier.weight(1f)) {
                                    Text(
                                        text = entry.design.name.ifBlank {
                                            // A blank design name falls back to the base wing's
                                            // name, and to the build label when no base was found;
                                            // for example, a name of "  " with a base found shows
                                            // base.name().
                                            base?.name() ?: stringResource(R.string.build_label)
                                        },
                                        style = MaterialTheme.typography.titleSmall,
                                        color = Loom.ink,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                    Spacer(Modifier.height(6.dp))
                                    // When the design's pattern number matches a PATTERNS index,
                                    // that pattern's slot colours are shown; otherwise the
                                    // design's own colours are.
                                    val activePattern = PATTERNS.firstOrNull { it.index == entry.design.pattern }
                                    Row(horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                                        for (c in activePattern?.slots ?: entry.design.colours) {
                                            // One small rounded square per colour, spaced 3.dp
                                            // apart.
                                            Box(Modifier.size(14.dp).clip(RoundedCornerShape(4.dp)).background(colourOf(c)))
                                        }
                                    }
                                }
                                // Only marks the entry; nothing is removed until the dialog's
                                // confirm action runs.
                                IconButton(onClick = { confirm = entry.id }) {
                                    Icon(Icons.Rounded.Close, contentDescription = null, tint = Loom.inkSoft)
                                }
                            }
                        }
                    }
                    RibbonButton(
                        text = stringResource(R.string.maker_create),
                        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                        enabled = !atLimit,
                        onClick = { create() },
                    )
                }
            }
            // Closes off the list with a faint line before the end of the scrolling column.
            HorizontalDivider(Modifier.padding(vertical = 14.dp), color = Loom.ink.copy(alpha = 0.10f))
        }

        // The dialog is always composed and shown only while confirm holds an id; confirming
        // removes that id through MadeShelf.delete, and both confirm and dismiss reset confirm to
        // null so the dialog closes.
        ConfirmDialog(
            message = stringResource(R.string.maker_confirm_delete),
            confirmLabel = stringResource(R.string.maker_delete),
            destructive = true,
            show = confirm != null,
            onConfirm = {
                confirm?.let { id -> actions.update { it.copy(made = MadeShelf.delete(it.made, id)) } }
                confirm = null
            },
            onDismiss = { confirm = null },
        )
    }
}
