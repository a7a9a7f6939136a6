/*
 * Renders the settings screen as a tabbed page over a muted sky scene, with a game tab, a Soltazo
 * ID tab shown only when the kit exists, and a help tab. Every setting edit goes through
 * actions.onSettings as a transform of the current Settings, and all displayed values are read
 * from the passed save rather than held locally. Three local flags (showLanguage, links,
 * confirmReset) control dialogs drawn after the main layout. Picking a language stores an override
 * through AppLocale and recreates the activity so the new locale applies.
 */
package com.soltazo.loomwing.ui.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.navigation.NavHostController
import co.soltazo.id.SoltazoIdKit
import co.soltazo.id.compose.DrawerPage
import co.soltazo.id.compose.LocalOpenPlayerDrawer
import com.soltazo.design.SoltazoCommunityLinks
import com.soltazo.design.SoltazoLegalLinks
import com.soltazo.design.SoltazoLocale
import com.soltazo.design.SoltazoSettingsRow
import com.soltazo.design.SoltazoTheme
import com.soltazo.loomwing.R
import com.soltazo.loomwing.core.Difficulty
import com.soltazo.loomwing.core.LOOMS_PER_CHAPTER
import com.soltazo.loomwing.data.SaveData
import com.soltazo.loomwing.data.Settings
import com.soltazo.loomwing.data.SocialLooms
import com.soltazo.loomwing.i18n.AppLocale
import com.soltazo.loomwing.ui.Actions
import com.soltazo.loomwing.ui.CandyButton
import com.soltazo.loomwing.ui.Display
import com.soltazo.loomwing.ui.FabricPanel
import com.soltazo.loomwing.ui.Glyph
import com.soltazo.loomwing.ui.GlyphIcon
import com.soltazo.loomwing.ui.LocalReduceMotion
import com.soltazo.loomwing.ui.RoundButton
import com.soltazo.loomwing.ui.Routes
import com.soltazo.loomwing.ui.SkyScene
import com.soltazo.loomwing.ui.diffDesc
import com.soltazo.loomwing.ui.diffName
import com.soltazo.loomwing.ui.rememberTap
import com.soltazo.loomwing.ui.reveal
import com.soltazo.loomwing.ui.theme.Loom
import com.soltazo.loomwing.ui.theme.look
import com.soltazo.loomwing.ui.theme.loomAppearance
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch

@Composable
internal fun SettingsScreen(save: SaveData, actions: Actions, nav: NavHostController) {
    val context = LocalContext.current
    // Without an activity the screen renders nothing; the activity is needed later for recreate()
    // after a language change.
    val activity = LocalActivity.current ?: return
    // These dialog flags use remember, not rememberSaveable, so any open dialog is dropped when
    // the activity is recreated, which is what closes the language dialog after a pick.
    var showLanguage by remember { mutableStateOf(false) }
    // Holds the string resource id of the chosen link group; null means no link dialog is shown.
    var links by remember { mutableStateOf<Int?>(null) }
    val resetState = remember { mutableStateOf(false) }
    var confirmReset by resetState

    // Links open through the system handler; a failure (no handler) must never crash.
    val openLink = remember(context) {
        { url: String -> runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }; Unit }
    }

    // Settings changes are applied as a transform of the current settings.
    fun set(t: (Settings) -> Settings) = actions.setSettings(t)

    // The device-language row writes an empty code and is shown selected when this override is
    // empty.
    val override = AppLocale.override(context)
    val languages = AppLocale.available(context)
    // If no listed language matches the override, for example when following the device, the label
    // falls back to the device-language string.
    val languageLabel = languages.firstOrNull { it.code == override }?.label ?: stringResource(R.string.device_language)

    // Integer division groups progress in tens: nextLoom values 0 to 9 give look(0), and 23 gives
    // look(2).
    val scene = look(save.nextLoom / LOOMS_PER_CHAPTER)
    SkyScene(scene, quiet = true) {
        // Safe areas are applied to the content only; the sky behind stays full-bleed.
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Back simply pops the navigation stack, with no extra saving, since every change
                // is already pushed through actions.
                RoundButton(Glyph.BACK, stringResource(R.string.back), { nav.popBackStack() })
                Display(
                    stringResource(R.string.settings),
                    Modifier.padding(start = 12.dp),
                    MaterialTheme.typography.displaySmall,
                )
            }
            // Soltazo ID appears only when the kit is present.
            val kit = SoltazoIdKit.instance
            // listOfNotNull drops the Soltazo ID entry when the kit is null, so indexes shift:
            // with the kit, index 1 is ID and index 2 is help; without it, index 1 is help.
            val sections = listOfNotNull(
                R.string.set_game,
                R.string.soltazo_id.takeIf { kit != null },
                R.string.set_help,
            )
            // An index into sections, saved across recreation so the same tab is shown after a
            // language change.
            var section by rememberSaveable { mutableStateOf(0) }
            val openDrawer = LocalOpenPlayerDrawer.current
            // weight(1f) gives the tab picker and its content all the height left below the header
            // row.
            Column(Modifier.weight(1f).padding(horizontal = 14.dp)) {
                RibbonPicker(sections.map { stringResource(it) }, section, enabled = true, onPick = { section = it })
                // Each section owns its own scroller.
                key(section) { Column(
                    Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Branches on the resource id rather than the index, so the help branch works
                    // whether it sits at index 1 or 2.
                    when (sections[section]) {
                        R.string.set_game -> {
                            // The difficulty is a stepper between neighbouring levels.
                            SettingsPatch(0) {
                                val current = save.settings.difficulty
                                val levels = Difficulty.entries
                                // getOrNull clamps at both ends: on the first level ordinal - 1 is
                                // -1, so easier equals current and the minus button is disabled.
                                val easier = levels.getOrNull(current.ordinal - 1) ?: current
                                // Likewise on the last level harder equals current, so the plus
                                // button is disabled; with three levels at ordinal 2 only minus
                                // stays active.
                                val harder = levels.getOrNull(current.ordinal + 1) ?: current
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // The button's label names the level it would switch to, not
                                    // the current one.
                                    RoundButton(Glyph.MINUS, stringResource(diffName(easier)), { set { it.copy(difficulty = easier) } }, enabled = current != easier)
                                    Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                                        Text(stringResource(R.string.set_difficulty), style = MaterialTheme.typography.bodyMedium, color = Loom.inkSoft)
                                        Text(stringResource(diffName(current)), style = MaterialTheme.typography.titleLarge, color = Loom.kiteDeep, textAlign = TextAlign.Center)
                                    }
                                    RoundButton(Glyph.PLUS, stringResource(diffName(harder)), { set { it.copy(difficulty = harder) } }, enabled = current != harder, color = Loom.ribbon)
                                }
                                Text(stringResource(diffDesc(current)), style = MaterialTheme.typography.bodyMedium, color = Loom.inkSoft, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(top = 6.dp))
                            }
                            SettingsPatch(1) {
                                // Each toggle copies the settings with only its own field changed,
                                // leaving the others as they are.
                                Toggle(stringResource(R.string.set_ambience), save.settings.ambience) { v -> set { it.copy(ambience = v) } }
                                Toggle(stringResource(R.string.set_effects), save.settings.sfx) { v -> set { it.copy(sfx = v) } }
                                Toggle(stringResource(R.string.set_haptics), save.settings.haptics) { v -> set { it.copy(haptics = v) } }
                            }
                            // Shake is hidden while motion is reduced.
                            SettingsPatch(2) {
                                Toggle(stringResource(R.string.set_motion), save.settings.reduceMotion) { v -> set { it.copy(reduceMotion = v) } }
                                // While motion is reduced the stored shake value is not changed,
                                // only hidden, so it comes back as it was when motion is turned
                                // back on.
                                if (save.settings.reduceMotion) {
                                    Text(stringResource(R.string.set_motion_d), style = MaterialTheme.typography.bodyMedium, color = Loom.inkSoft)
                                } else {
                                    Toggle(stringResource(R.string.set_shake), save.settings.shake) { v -> set { it.copy(shake = v) } }
                                }
                            }
                            SettingsPatch(3) {
                                // A tap only raises showLanguage; the language dialog itself is
                                // drawn after the main layout.
                                val choose = rememberTap { showLanguage = true }
                                SoltazoTheme(loomAppearance()) { SoltazoSettingsRow(
                                    stringResource(R.string.language),
                                    supporting = languageLabel,
                                    onClick = choose,
                                ) }
                            }
                        }
                        // The kit is checked again to smart-cast it to non-null; this tab only
                        // exists in sections when the kit is present.
                        R.string.soltazo_id -> if (kit != null) {
                            // collectAsState subscribes to the player flow, so the badge
                            // recomposes whenever the player changes.
                            val player = kit.id.player.collectAsState().value
                            PlayerBadge(player, Modifier.fillMaxWidth().reveal(0))
                            // Both actions open a page of the player drawer supplied through
                            // LocalOpenPlayerDrawer instead of navigating within this screen.
                            SecondaryAction(stringResource(co.soltazo.id.compose.R.string.lid_friends), true, Glyph.KITE) { openDrawer(DrawerPage.FRIENDS) }
                            SecondaryAction(stringResource(co.soltazo.id.compose.R.string.lid_cloud), true, Glyph.LOOM) { openDrawer(DrawerPage.CLOUD) }
                        }
                        else -> {
                            CandyButton(
                                text = stringResource(R.string.how_to_play),
                                onClick = { nav.navigate(Routes.HOWTO) },
                                modifier = Modifier.fillMaxWidth().reveal(0),
                                icon = Glyph.HELP,
                            )
                            // Each action stores its title resource id in links; that id later
                            // chooses the dialog content and supplies its title.
                            ActionRail(arrayOf(
                                SocialAction(stringResource(R.string.legal_title), Glyph.LOCK) { links = R.string.legal_title },
                                SocialAction(stringResource(R.string.community_title), Glyph.LETTER) { links = R.string.community_title },
                            ))
                            // This row only asks for confirmation; the reset runs from the dialog
                            // at the end.
                            SettingsPatch(2) { SoltazoTheme(loomAppearance()) { SoltazoSettingsRow(
                                stringResource(R.string.set_reset),
                                supporting = stringResource(R.string.set_reset_d),
                                onClick = rememberTap { confirmReset = true },
                            ) } }
                            // The version text is formatted from a literal string given in this
                            // call.
                            Text(stringResource(R.string.version, "0.1.0-dev"), style = MaterialTheme.typography.labelMedium, color = Loom.cream, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
                        }
                    }
                } }
            }
        }
    }
    // The link dialog stays up while links is non-null; dismissing it sets links back to null.
    links?.let { res ->
        SettingsDialog({ links = null }) {
            SoltazoTheme(loomAppearance()) {
                // Any id other than the legal title shows the community links; both lists open
                // URLs through openLink, so a missing handler is ignored.
                if (res == R.string.legal_title) SoltazoLegalLinks(
                    title = stringResource(res),
                    subtitle = stringResource(R.string.legal_desc),
                    openLink = openLink,
                )
                else SoltazoCommunityLinks(
                    title = stringResource(res),
                    subtitle = stringResource(R.string.community_desc),
                    openLink = openLink,
                )
            }
        }
    }
    if (showLanguage) {
        SettingsDialog({ showLanguage = false }, stringResource(R.string.language)) {
            // Recreating the activity reloads every string in the stored locale and clears the
            // remembered showLanguage flag, closing this dialog.
            LangRow(stringResource(R.string.device_language), override.isEmpty()) { AppLocale.setOverride(context, ""); activity.recreate() }
            for (locale in languages) {
                // A row is marked selected when its code equals the stored override.
                LangRow(locale.label, override == locale.code) { AppLocale.setOverride(context, locale.code); activity.recreate() }
            }
        }
    }
    if (confirmReset) {
        SettingsDialog({ confirmReset = false }, stringResource(R.string.set_reset)) {
            Text(stringResource(R.string.set_reset_confirm), color = Loom.ink)
            // onReset is called before the flag is cleared, so the dialog closes only after the
            // reset request has been made.
            CandyButton(
                text = stringResource(R.string.set_reset_yes),
                onClick = { resetSettings(actions, resetState); confirmReset = false },
                modifier = Modifier.fillMaxWidth(),
                color = Loom.kiteDeep,
            )
        }
    }
}

/*
 * Holds private building blocks for the settings screen. MutableState wrappers name the dialog and
 * tab state, setSettings rewrites only the settings part of the save through Actions.update, and
 * two helpers change the language or reset the save. SettingsDialog puts any content in a
 * scrolling dialog panel with an optional title and a cancel button. SettingsPatch frames one
 * settings section in a panel.
 */
/**
 * These let callers read and write a state by name (languageOpen) instead of value, while the
 * setter stays private to this file.
 */
private var MutableState<Boolean>.languageOpen: Boolean
    get() = value
    private set(value) { this.value = value }
private var MutableState<Int?>.links: Int?
    get() = value
    private set(value) { this.value = value }
private var MutableState<Boolean>.confirmReset: Boolean
    get() = value
    private set(value) { this.value = value }

/**
 * Applies t to the current settings inside update and copies the result back, so every other field
 * of the save is kept unchanged.
 */
private fun Actions.setSettings(t: (Settings) -> Settings) {
    update { it.copy(settings = t(it.settings)) }
}

private var MutableState<Int>.tab: Int
    get() = value
    set(value) { this.value = value }

/** Swap the app language live, then recreate so the whole UI re-reads it. */
private fun applyLanguage(ctx: Context, l: SoltazoLocale, activity: Activity) {
    // The override is stored before recreate so that the rebuilt activity can read the new
    // language.
    AppLocale.setOverride(ctx, l.code)
    activity.recreate()
}

// Starts a fresh save that keeps only the current settings.
private fun resetSettings(actions: Actions, confirmReset: MutableState<Boolean>) {
    // Closes the confirmation dialog before the save is replaced.
    confirmReset.value = false
    // Every SaveData field other than settings takes its constructor default,
    // which clears the rest of the save.
    actions.update { save ->
        SaveData(
            settings = save.settings,
        )
    }
}

@Composable
private fun SettingsDialog(
    onDismiss: () -> Unit,
    title: String? = null,
    content: @Composable () -> Unit,
) {
    // onDismiss runs both when the dialog is dismissed from outside and when the cancel button
    // below is pressed.
    Dialog(onDismissRequest = onDismiss) {
        FabricPanel(Modifier.fillMaxWidth().reveal(0)) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(20.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                if (title != null) Text(title, color = Loom.ink, style = MaterialTheme.typography.titleLarge)
                content()
                CandyButton(stringResource(R.string.cancel), onDismiss, Modifier.fillMaxWidth(), color = Loom.cream, textColor = Loom.ink, icon = Glyph.CLOSE)
            }
        }
    }
}

@Composable
private fun SettingsPatch(index: Int, content: @Composable () -> Unit) {
    // Each patch passes its own index to reveal, while SettingsDialog always passes 0.
    FabricPanel(Modifier.fillMaxWidth().reveal(index)) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 15.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            content()
        }
    }
}

/*
 * Draws a settings row made of a label and a custom switch, with an animated float placing the
 * switch's thumb. A click anywhere on the row goes through the toggleable modifier to a lambda
 * built by rememberTap, which calls onChange with the negation of value. The caller owns the
 * state, so the switch moves only when the caller passes the new value back in. The Canvas turns
 * the animated progress into a thumb x-position and mirrors it for right-to-left layouts.
 */
// A labelled switch row; the whole row toggles, and the thumb slides between the off and on ends.
@Composable
private fun Toggle(label: String, value: Boolean, onChange: (Boolean) -> Unit) {
    // The Boolean supplied by toggleable is ignored; the new state is always computed here as
    // !value.
    val tap = rememberTap { onChange(!value) }
    // Thumb position: 0 = off, 1 = on; jumps instantly when reduced motion is on.
    val progress by animateFloatAsState(
        targetValue = if (value) 1f else 0f,
        animationSpec = if (LocalReduceMotion.current) snap() else tween(145),
        label = "spool"
    )
    // clip comes before toggleable so the press indication is cut to the rounded shape, and the
    // 48dp minimum height keeps a usable touch target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(RoundedCornerShape(12.dp))
            .toggleable(
                value = value,
                role = Role.Switch,
                onValueChange = { tap() })
            .padding(vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // weight(1f) gives the label all leftover width, which pins the switch to the end of the
        // row.
        Text(
            label,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleMedium,
            color = Loom.ink
        )
        Canvas(Modifier.width(56.dp).height(30.dp)) {
            // With the 30dp height the radius is 15dp, and the track reuses it as its corner
            // radius to get fully round ends.
            val knobR = size.height / 2f
            // In RTL the progress is inverted, so the on state sits at the left end.
            val slideFraction = if (layoutDirection == LayoutDirection.Rtl) 1f - progress else progress
            // The centre runs from knobR to width − knobR, so the thumb stays inside the track; at
            // 56dp wide, progress 0.5 gives 15 + 26 × 0.5 = 28dp.
            val cx = knobR + (size.width - 2 * knobR) * slideFraction
            val cy = knobR
            // The fill colour follows value at once, while the thumb is still sliding.
            drawRoundRect(
                color = if (value) Loom.good else Loom.paperDeep,
                cornerRadius = CornerRadius(knobR)
            )
            // The outline is drawn after the fill so it stays visible on top of it.
            drawRoundRect(
                color = Loom.ink,
                cornerRadius = CornerRadius(knobR),
                style = Stroke(width = 2.dp.toPx())
            )
            // The circles are drawn from largest to smallest, so each one covers the centre of the
            // one before it.
            drawCircle(color = Loom.ink, radius = knobR * 0.88f, center = Offset(cx, cy)) // thick outer ring
            drawCircle(
                color = if (value) Loom.ribbon else Loom.cream,
                radius = knobR * 0.72f,
                center = Offset(cx, cy)
            ) // coloured face showing the state
            drawCircle(
                color = Loom.ink,
                radius = knobR * 0.23f,
                center = Offset(cx, cy)
            ) // solid axle pin
        }
    }
}

/*
 * Builds the settings screen's language rows and its cloud backup section. BackupControls
 * remembers three pieces of state: a status message id, a downloaded save waiting for
 * confirmation, and a pending-removal flag. Save and restore hand their work to runCloud along
 * with the shared coroutine scope and the status. The dialog is shown while a removal is pending
 * or a preview is held, and it passes all that state on to BackupControlsContent.
 */
/** A single language choice, announced as a radio button; the selected one shows a star. */
@Composable
private fun LangRow(label: String, selected: Boolean, onClick: () -> Unit) {
    // The 48dp minimum height keeps the touch target usable. The clip comes before selectable so
    // the press indication follows the rounded corners, and the padding comes after it so the
    // padded area is also clickable.
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
            .clip(RoundedCornerShape(10.dp))
            .selectable(selected = selected, role = Role.RadioButton, onClick = rememberTap(onClick))
            .padding(horizontal = 8.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Giving the label weight 1f pushes the star to the row's trailing edge.
        Text(label, modifier = Modifier.weight(1f), color = Loom.ink, style = MaterialTheme.typography.bodyLarge)
        if (selected) GlyphIcon(Glyph.STAR, color = Loom.kite, modifier = Modifier.size(20.dp))
    }
}

/**
 * Cloud backup controls: save, restore and remove. Restoring first downloads a preview,
 * and both the preview and a removal are confirmed in a dialog.
 */
@Composable
internal fun BackupControls(uid: String, save: SaveData, actions: Actions, onBusy: (Boolean) -> Unit) {
    val scope = rememberCoroutineScope()
    // Holds a string resource id, and 0 means there is no message, so 0 is never passed to
    // stringResource.
    val status = remember { mutableStateOf(0) }
    val preview = remember { mutableStateOf<SaveData?>(null) }
    val confirmRemove = remember { mutableStateOf(false) }

    SoltazoSettingsRow(
        title = stringResource(R.string.cloud_save),
        supporting = stringResource(R.string.cloud_info),
        onClick = { runCloud(uid, onBusy, scope, status) { SaveBackupTask(uid, save).run() } }
    )
    SoltazoSettingsRow(
        title = stringResource(R.string.cloud_restore),
        onClick = { runCloud(uid, onBusy, scope, status) { BackupPreviewLoad(uid, preview).run() } }
    )
    SoltazoSettingsRow(
        title = stringResource(R.string.cloud_remove),
        onClick = { if (status.value != R.string.cloud_busy) confirmRemove.value = true }
    )

    if (status.value != 0) {
        Text(stringResource(status.value), color = Loom.ink, style = MaterialTheme.typography.bodyMedium)
    }

    // Reading the preview once keeps the dialog condition and its content in step within one
    // composition.
    val restoreSave = preview.value
    if (confirmRemove.value || restoreSave != null) {
        SettingsDialog(
            onDismiss = {
                confirmRemove.value = false
                preview.value = null
            },
            title = stringResource(if (confirmRemove.value) R.string.cloud_remove else R.string.cloud_restore)
        ) {
            CloudBody(restoreSave, uid, onBusy, scope, actions, confirmRemove, preview, status)
        }
    }
}

/*
 * Builds the settings screen's cloud confirmation body and runs the chosen cloud action in the
 * background. Three shared MutableState holders connect the pieces: removing picks the button
 * label and colour, preview holds the save awaiting confirmation, and status holds a string
 * resource id. While an action runs, that id is the busy string, so status also works as the lock
 * against a second action.
 */
internal fun previewValue(preview: MutableState<SaveData?>): SaveData? = preview.value

internal fun setPreview(preview: MutableState<SaveData?>, data: SaveData?) {
    preview.value = data
}

private fun isRemoving(removing: MutableState<Boolean>): Boolean = removing.value

private fun setRemoving(removing: MutableState<Boolean>, value: Boolean) {
    removing.value = value
}

private fun statusValue(status: MutableState<Int>): Int = status.value

private fun setStatus(status: MutableState<Int>, value: Int) {
    status.value = value
}

// Runs a cloud action unless one is already running or the signed-in account is not [uid];
// the action's result is a string resource shown as the status.
private fun runCloud(
    uid: String, onBusy: (Boolean) -> Unit, scope: CoroutineScope,
    status: MutableState<Int>, action: suspend () -> Int
) {
    // A status equal to the busy string means an action is already running, so the call returns
    // without doing anything.
    if (statusValue(status) == R.string.cloud_busy || SocialLooms.uid() != uid) return
    onBusy(true)
    setStatus(status, R.string.cloud_busy)
    scope.launch {
        val result = try {
            action()
        } catch (_: TimeoutCancellationException) {
            R.string.cloud_failed
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (e.message == "Full shelf") R.string.cloud_full else R.string.cloud_failed
        } finally {
            // Clearing busy in finally means it runs on every path, including the rethrown
            // cancellation.
            onBusy(false)
        }
        setStatus(status, result)
    }
}

@Composable
private fun CloudBody(
    candidate: SaveData?,
    uid: String,
    onBusy: (Boolean) -> Unit,
    scope: CoroutineScope,
    actions: Actions,
    removing: MutableState<Boolean>,
    preview: MutableState<SaveData?>,
    status: MutableState<Int>
) {
    // A null candidate means the removal path, so the body text uses the remove message.
    val body = candidate?.let {
        stringResource(R.string.cloud_preview, it.totalStars, it.made.size)
    } ?: stringResource(R.string.cloud_remove_body)
    Text(body, color = Loom.ink)
    val label =
        if (isRemoving(removing)) R.string.cloud_remove else R.string.cloud_confirm
    // The holders are MutableState objects, so the lambda reads their current values without being
    // keyed on them.
    val confirm = remember(candidate, uid, onBusy, scope, actions) {
        {
            // Both flags are cleared before the action starts, which dismisses the pending
            // confirmation.
            setRemoving(removing, false)
            setPreview(preview, null)
            if (candidate == null) {
                runCloud(uid, onBusy, scope, status) { EraseCloudTask(uid).run() }
            } else {
                runCloud(uid, onBusy, scope, status) { RestoreProgressTask(actions, uid, candidate).run() }
            }
        }
    }
    CandyButton(stringResource(label), confirm, Modifier.fillMaxWidth(),
        if (isRemoving(removing)) Loom.kiteDeep else Loom.kite)
}
