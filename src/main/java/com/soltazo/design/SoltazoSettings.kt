/*
 * Settings pieces of the design kit. SoltazoSettingsRow is one tappable row with a title, an
 * optional muted supporting line and a trailing chevron. SoltazoLegalLinks and
 * SoltazoCommunityLinks show a heading, a subtitle and a fixed list of link rows; tapping a row
 * hands its URL to openLink, so the caller decides how a link is opened.
 */
package com.soltazo.design

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/** One link row: the shown label, its leading icon and the URL handed to openLink. */
private data class SoltazoLink(val label: String, val icon: SoltazoIconName, val url: String)

// The addresses sit on the Soltazo site named by the kit's package.
private const val SITE = "https://soltazo.com"

private val legalLinks = listOf(
    SoltazoLink("Terms of service", SoltazoIconName.File, "$SITE/terms"),
    SoltazoLink("Privacy policy", SoltazoIconName.Eye, "$SITE/privacy"),
)

private val communityLinks = listOf(
    SoltazoLink("Discord", SoltazoIconName.Discord, "$SITE/discord"),
    SoltazoLink("WhatsApp", SoltazoIconName.WhatsApp, "$SITE/whatsapp"),
    SoltazoLink("LinkedIn", SoltazoIconName.LinkedIn, "$SITE/linkedin"),
)

/**
 * The whole row is one button of at least 48dp height; the supporting line is only drawn when
 * given.
 */
@Composable
fun SoltazoSettingsRow(
    title: String,
    supporting: String? = null,
    onClick: () -> Unit,
) {
    val muted = LocalSoltazoAppearance.current.muted
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(RoundedCornerShape(SoltazoTokens.radiusField))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = SoltazoTokens.spaceS12, vertical = SoltazoTokens.spaceS8),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(SoltazoTokens.spaceS12),
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(SoltazoTokens.spaceS4)) {
            SoltazoText(title)
            if (supporting != null) SoltazoText(supporting, style = SoltazoTextStyle.Caption, color = muted)
        }
        SoltazoIcon(SoltazoIconName.ChevronRight, tint = muted)
    }
}

/** Terms of service and privacy policy links under a heading. */
@Composable
fun SoltazoLegalLinks(
    title: String,
    subtitle: String,
    openLink: (String) -> Unit,
) {
    SoltazoLinks(title, subtitle, legalLinks, openLink)
}

/** Community channel links under a heading. */
@Composable
fun SoltazoCommunityLinks(
    title: String,
    subtitle: String,
    openLink: (String) -> Unit,
) {
    SoltazoLinks(title, subtitle, communityLinks, openLink)
}

@Composable
private fun SoltazoLinks(
    title: String,
    subtitle: String,
    links: List<SoltazoLink>,
    openLink: (String) -> Unit,
) {
    val muted = LocalSoltazoAppearance.current.muted
    SoltazoStack(Modifier.fillMaxWidth(), gap = SoltazoTokens.spaceS8) {
        SoltazoText(title, style = SoltazoTextStyle.H3)
        SoltazoText(subtitle, style = SoltazoTextStyle.Small, color = muted)
        links.forEach { link ->
            // The row reads as a button named by its label; the icons only decorate it.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .clip(RoundedCornerShape(SoltazoTokens.radiusField))
                    .clickable(role = Role.Button) { openLink(link.url) }
                    .padding(horizontal = SoltazoTokens.spaceS12, vertical = SoltazoTokens.spaceS8),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(SoltazoTokens.spaceS12),
            ) {
                SoltazoIcon(link.icon)
                SoltazoText(link.label, modifier = Modifier.weight(1f))
                SoltazoIcon(SoltazoIconName.ArrowUpRight, tint = muted)
            }
        }
    }
}
