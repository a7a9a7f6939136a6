/*
 * Builds two social screens' content for a loom design. BoardShare is for sharing or publishing a
 * board, and SharedBoard is for playing a board someone else made. Each fills a SocialPanel,
 * leaves a 10dp Gap, then passes an array of SocialAction entries to an ActionRail. One enabled
 * flag goes to both the panel's main button and the rail, so a caller can gate a whole screen at
 * once.
 */
package com.soltazo.loomwing.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.soltazo.loomwing.R
import com.soltazo.loomwing.core.Design
import com.soltazo.loomwing.ui.CandyButton
import com.soltazo.loomwing.ui.Gap
import com.soltazo.loomwing.ui.Glyph
import com.soltazo.loomwing.ui.Tag
import com.soltazo.loomwing.ui.theme.Loom

/**
 * Shows the design preview, a status line and an invite button inside the panel, then a share rail
 * below it.
 */
@Composable
fun BoardShare(
    design: Design,
    published: Boolean,
    enabled: Boolean,
    onInvite: () -> Unit,
    onShare: () -> Unit,
    onPublish: (() -> Unit)?,
) {
    SocialPanel {
        LoomPreview(design)
        Text(
            stringResource(if (published) R.string.social_public_label else R.string.social_publish_explain),
            color = Loom.inkSoft,
            style = MaterialTheme.typography.bodyMedium,
        )
        CandyButton(
            stringResource(R.string.social_invite_friend),
            onInvite,
            Modifier.fillMaxWidth(),
            enabled = enabled,
            icon = Glyph.LETTER,
            highlighted = true,
        )
    }
    Gap(10.dp)
    val share = SocialAction(stringResource(R.string.maker_share), Glyph.SHARE, onShare)
    // A null onPublish leaves out the publish entry, so the rail gets one action instead of two.
    if (onPublish == null) {
        ActionRail(arrayOf(share), enabled)
    } else {
        ActionRail(
            arrayOf(share, SocialAction(stringResource(R.string.social_publish_public), Glyph.LOOM, onPublish)),
            enabled,
        )
    }
}

/**
 * Presents another maker's board, credited to the by string, with play controls and a rail of
 * practice, share and records actions.
 */
@Composable
fun SharedBoard(
    design: Design,
    by: String,
    enabled: Boolean,
    onPlay: () -> Unit,
    onPractice: () -> Unit,
    onShare: () -> Unit,
    onRecords: () -> Unit,
) {
    SocialPanel {
        val configuration = LocalConfiguration.current
        // Short screens or large font scales get the compact preview
        val compact = configuration.screenHeightDp < 580 || LocalDensity.current.fontScale > 1.3f
        if (compact) {
            // The compact layout passes the author credit to LoomPreview in place of the separate
            // title, credit, board and tag rows.
            LoomPreview(design, stringResource(R.string.social_by, by))
        } else {
            Text(
                design.name.ifBlank { stringResource(R.string.maker_untitled) },
                Modifier.fillMaxWidth(),
                color = Loom.ink,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.headlineMedium,
            )
            Text(
                stringResource(R.string.social_by, by),
                Modifier.fillMaxWidth(),
                color = Loom.inkSoft,
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium,
            )
            // The board is centred and capped at 196dp wide, so it stays that size on wide
            // screens.
            LoomBoard(design, Modifier.align(Alignment.CenterHorizontally).widthIn(max = 196.dp).fillMaxWidth(), false)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
                Tag("${design.target}%", icon = Glyph.LOOM)
                Tag(stringResource(R.string.maker_seconds, design.time), color = Loom.cream, icon = Glyph.CLOCK)
            }
        }
        // The Play button and the disclosure text appear in both layouts, after the
        // layout-specific content.
        CandyButton(stringResource(R.string.play), onPlay, Modifier.fillMaxWidth(), enabled = enabled, icon = Glyph.PLAY)
        Text(stringResource(R.string.social_play_disclosure), Modifier.fillMaxWidth(),
            color = Loom.inkSoft, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
    }
    Gap(10.dp)
    ActionRail(
        arrayOf(
            SocialAction(stringResource(R.string.social_practice), Glyph.KITE, onPractice),
            SocialAction(stringResource(R.string.maker_share), Glyph.SHARE, onShare),
            SocialAction(stringResource(R.string.social_records), Glyph.STATS, onRecords),
        ),
        enabled,
    )
}
