/*
 * Lays out the maker screen's scrolling content: a header row, a row for starting a new level or
 * opening the publish view, an optional note, and the saved made levels split into the player's
 * own and shared ones. The caller owns the two MutableState values. note is read here to show the
 * tag, and it is passed to startNew and editShared along with full and fullText. confirm is
 * compared against each row's id and passed to the two remove helpers. Every button either
 * navigates through nav or calls one of these helpers.
 */
package com.soltazo.loomwing.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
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
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.soltazo.loomwing.R
import com.soltazo.loomwing.data.MadeLoom
import com.soltazo.loomwing.data.SaveData
import com.soltazo.loomwing.ui.Actions
import com.soltazo.loomwing.ui.CandyButton
import com.soltazo.loomwing.ui.Display
import com.soltazo.loomwing.ui.Gap
import com.soltazo.loomwing.ui.Glyph
import com.soltazo.loomwing.ui.RoundButton
import com.soltazo.loomwing.ui.Routes
import com.soltazo.loomwing.ui.SectionLabel
import com.soltazo.loomwing.ui.Tag
import com.soltazo.loomwing.ui.reveal
import com.soltazo.loomwing.ui.theme.Loom

// Scrolling body of the maker screen: header row, note tag and the player's own and shared made levels.
@Composable
private fun BoxScope.MakerContent(
    save: SaveData,
    nav: NavHostController,
    full: Boolean,
    fullText: String,
    actions: Actions,
    note: MutableState<String?>,
    confirm: MutableState<String?>,
) {
    // The status- and navigation-bar paddings come before verticalScroll, so the insets stay fixed
    // outside the scrolling area. The inner padding comes after it, so it scrolls along with the
    // content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp, vertical = 10.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().reveal(0),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RoundButton(Glyph.BACK, stringResource(R.string.back), { nav.popBackStack() })
            Display(
                stringResource(R.string.maker),
                Modifier.weight(1f).padding(end = 54.dp),
                MaterialTheme.typography.displaySmall,
            )
        }
        Gap(14.dp)
        Row(
            modifier = Modifier.fillMaxWidth().reveal(1),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The button does not check full itself; full and fullText are handed to startNew,
            // which receives the note state as well.
            CandyButton(
                stringResource(R.string.maker_new),
                { startNew(full, fullText, actions, nav, note) },
                Modifier.weight(1f),
                glyph = Glyph.NEEDLE,
                primary = true,
            )
            RoundButton(
                Glyph.SHARE,
                stringResource(R.string.social_publish_levels),
                { nav.navigate(Routes.social("mine")) },
                color = Loom.Ribbon,
            )
        }
        // The tag appears only while note holds a non-null string, so setting note to null removes
        // it together with its gap.
        note.value?.let {
            Gap(10.dp)
            Tag(it, Modifier.fillMaxWidth(), Loom.Paper)
        }
        // The two filters keep the save order, and every made level lands in exactly one list
        // depending on its mine flag.
        val mine = save.made.filter { it.mine }
        val shared = save.made.filter { !it.mine }
        // The empty message shows only when there are no made levels at all. Each section label
        // below appears only when its own list has items, so an empty save shows just this
        // message.
        if (save.made.isEmpty()) {
            Gap(28.dp)
            Text(
                stringResource(R.string.maker_empty),
                Modifier.fillMaxWidth(),
                color = Loom.Cream,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        if (mine.isNotEmpty()) SectionLabel(stringResource(R.string.maker_yours))
        for (m in mine) {
            // A row is drawn as confirming when its id equals the single confirm value, which both
            // lists share.
            ShelfRow(
                m,
                confirming = confirm.value == m.id,
                onPlay = { playMade(nav, m) },
                onEdit = { nav.navigate(Routes.makerEdit(m.id)) },
                onShare = { nav.navigate(Routes.socialDraft(m.id)) },
                onRemove = { removeMine(m, actions, confirm) },
            )
            Gap(10.dp)
        }
        if (shared.isNotEmpty()) SectionLabel(stringResource(R.string.maker_shared))
        for (m in shared) {
            // Shared rows get no onShare callback. Their edit goes through editShared with the
            // full flags and note, while the player's own rows navigate straight to the edit
            // route.
            ShelfRow(
                m,
                confirming = confirm.value == m.id,
                onPlay = { playMade(nav, m) },
                onEdit = { editShared(full, fullText, actions, nav, note, m) },
                onRemove = { removeShared(m, actions, confirm) },
            )
            Gap(10.dp)
        }
        Gap(24.dp)
    }
}
