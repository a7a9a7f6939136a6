/*
 * Renders the settings screen as a tabbed page over a muted sky scene, with a game tab, a Soltazo
 * ID tab shown only when the kit exists, and a help tab. Every setting edit goes through
 * actions.onSettings as a transform of the current Settings, and all displayed values are read
 * from the passed save rather than held locally. Three local flags (showLanguage, links,
 * confirmReset) control dialogs drawn after the main layout. Picking a language stores an override
 * through AppLocale and recreates the activity so the new locale applies.
 */
package com.soltazo.loomwing.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavHostController
import co.soltazo.id.SoltazoIdKit
import co.soltazo.id.compose.DrawerPage
import co.soltazo.id.compose.LocalOpenPlayerDrawer
import com.soltazo.design.SoltazoCommunityLinks
import com.soltazo.design.SoltazoLegalLinks
import com.soltazo.design.SoltazoSettingsRow
import com.soltazo.design.SoltazoTheme
import com.soltazo.loomwing.R
import com.soltazo.loomwing.core.Difficulty
import com.soltazo.loomwing.data.SaveData
import com.soltazo.loomwing.data.Settings
import com.soltazo.loomwing.i18n.AppLocale
import com.soltazo.loomwing.ui.Actions
import com.soltazo.loomwing.ui.CandyButton
import com.soltazo.loomwing.ui.Display
import com.soltazo.loomwing.ui.Glyph
import com.soltazo.loomwing.ui.RoundButton
import com.soltazo.loomwing.ui.SkyScene
import com.soltazo.loomwing.ui.diffDesc
import com.soltazo.loomwing.ui.diffName
import com.soltazo.loomwing.ui.rememberTap
import com.soltazo.loomwing.ui.reveal
import com.soltazo.loomwing.ui.theme.Loom
import com.soltazo.loomwing.ui.theme.loomAppearance
import com.soltazo.loomwing.ui.theme.look

@Composable
fun SettingsScreen(save: SaveData, actions: Actions, nav: NavHostController) {
    val context = LocalContext.current
    // Without an activity the screen renders nothing; the activity is needed later for recreate()
    // after a language change.
    val activity = LocalActivity.current ?: return
    // These dialog flags use remember, not rememberSaveable, so any open dialog is dropped when
    // the activity is recreated, which is what closes the language dialog after a pick.
    var showLanguage by remember { mutableStateOf(false) }
    // Holds the string resource id of the chosen link group; null means no link dialog is shown.
    var links by remember { mutableStateOf<Int?>(null) }
    var confirmReset by remember { mutableStateOf(false) }

    // Links open through the system handler; a failure (no handler) must never crash.
    val openLink = remember(context) {
        { url: String -> runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }; Unit }
    }

    // Settings changes are applied as a transform of the current settings.
    fun set(t: (Settings) -> Settings) = actions.onSettings(t)

    // The device-language row writes an empty code and is shown selected when this override is
    // empty.
    val override = AppLocale.override(context)
    val languages = AppLocale.available(context)
    // If no listed language matches the override, for example when following the device, the label
    // falls back to the device-language string.
    val languageLabel = languages.firstOrNull { it.code == override }?.label ?: stringResource(R.string.device_language)

    // Integer division groups progress in tens: nextLoom values 0 to 9 give look(0), and 23 gives
    // look(2).
    val scene = look(save.nextLoom / 10)
    SkyScene(scene, muted = true) {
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
                RibbonPicker(sections.map { stringResource(it) }, section, flat = true, onSelect = { section = it })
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
                                    RoundButton(Glyph.PLUS, stringResource(diffName(harder)), { set { it.copy(difficulty = harder) } }, enabled = current != harder, fill = Loom.ribbon)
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
                            PlayerBadge(player, reveal(Modifier.fillMaxWidth(), 0))
                            // Both actions open a page of the player drawer supplied through
                            // LocalOpenPlayerDrawer instead of navigating within this screen.
                            SecondaryAction(stringResource(co.soltazo.id.compose.R.string.lid_friends), true, Glyph.KITE) { openDrawer(DrawerPage.FRIENDS) }
                            SecondaryAction(stringResource(co.soltazo.id.compose.R.string.lid_cloud), true, Glyph.LOOM) { openDrawer(DrawerPage.CLOUD) }
                        }
                        else -> {
                            CandyButton(
                                label = stringResource(R.string.how_to_play),
                                onClick = { nav.navigate("howto") },
                                modifier = reveal(Modifier.fillMaxWidth(), 0),
                                glyph = Glyph.HELP,
                            )
                            // Each action stores its title resource id in links; that id later
                            // chooses the dialog content and supplies its title.
                            ActionRail(
                                SocialAction(stringResource(R.string.legal_title), Glyph.LOCK) { links = R.string.legal_title },
                                SocialAction(stringResource(R.string.community_title), Glyph.LETTER) { links = R.string.community_title },
                            )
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
                label = stringResource(R.string.set_reset_yes),
                onClick = { actions.onReset(); confirmReset = false },
                modifier = Modifier.fillMaxWidth(),
                tone = Loom.kiteDeep,
            )
        }
    }
}
