/*
 * Renders the weekly screen. It shows a header with back navigation, a panel with the weaver's
 * level and XP progress, a button for the daily puzzle, and twelve week panels starting at the
 * season's first week. WeeklyLooms turns the current clock time into week and day indices. Each
 * week panel compares its week with the current week to choose its highlight, its status label,
 * and whether its levels appear as playable buttons or plain text. Star counts come from SaveData,
 * and taps navigate through Routes.play with a Mode and an index.
 */
package com.soltazo.loomwing.ui.screens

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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.soltazo.loomwing.R
import com.soltazo.loomwing.core.Mode
import com.soltazo.loomwing.core.WeeklyLooms
import com.soltazo.loomwing.data.SaveData
import com.soltazo.loomwing.ui.CandyButton
import com.soltazo.loomwing.ui.FabricPanel
import com.soltazo.loomwing.ui.Glyph
import com.soltazo.loomwing.ui.Display
import com.soltazo.loomwing.ui.RoundButton
import com.soltazo.loomwing.ui.Routes
import com.soltazo.loomwing.ui.SkyScene
import com.soltazo.loomwing.ui.StitchMeter
import com.soltazo.loomwing.ui.chapterName
import com.soltazo.loomwing.ui.loomName
import com.soltazo.loomwing.ui.theme.Loom
import com.soltazo.loomwing.ui.theme.look

@Composable
fun WeeklyScreen(save: SaveData, nav: NavHostController) {
    // The week comes from the wall clock, which nothing here observes, so it only updates when the
    // screen recomposes.
    val currentWeek = WeeklyLooms.weekAt(System.currentTimeMillis())
    val first = WeeklyLooms.seasonStart(currentWeek)
    SkyScene(look(WeeklyLooms.position(currentWeek) / 3)) {
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Keying remember on nav reuses one lambda instance across recompositions until
                // the controller changes.
                RoundButton(Glyph.BACK, stringResource(R.string.back), remember(nav) { { nav.popBackStack() } })
                Display(stringResource(R.string.weekly_title), Modifier.padding(start = 12.dp), MaterialTheme.typography.displaySmall)
            }

            FabricPanel(Modifier.fillMaxWidth(), Loom.cream) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(
                        stringResource(R.string.weaver_level_xp, save.weaverLevel, save.weaverXp),
                        color = Loom.ink,
                        style = MaterialTheme.typography.titleLarge,
                    )
                    // The meter shows progress within the current 150-XP band: 320 XP gives 320 %
                    // 150 = 20, so the fill is 20 / 150 ≈ 0.13.
                    StitchMeter((save.weaverXp % 150) / 150f, color = Loom.kite)
                    Text(
                        stringResource(R.string.weekly_description),
                        color = Loom.inkSoft,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }

            // The day index is read from its own clock call, separate from currentWeek.
            val today = WeeklyLooms.dayAt(System.currentTimeMillis())
            val dailyLevel = WeeklyLooms.daily(today)
            // The click lambda is keyed on today, so the button targets the new day's level once
            // the day index changes.
            CandyButton(
                stringResource(R.string.daily_title),
                remember(nav, today) { { nav.navigate(Routes.play(Mode.DAILY, today)) } },
                Modifier.fillMaxWidth(),
                sub = stringResource(R.string.daily_note) + " · " + stringResource(R.string.stars_of, save.weeklyStars[dailyLevel.id] ?: 0, 3),
                icon = Glyph.KITE,
            )

            // until excludes the end, so exactly twelve weeks are shown; with first = 40 they run
            // from 40 to 51.
            for (week in first until first + WeeklyLooms.WEEKS) {
                val weekLooms = WeeklyLooms.indexes(week)
                // The chapter comes from the week's first loom, so indexes must return at least
                // one slot or first() throws.
                val chapter = WeeklyLooms.level(weekLooms.first()).chapter
                // Weeks after the current one are locked, and past weeks in the season stay open.
                val unlocked = week <= currentWeek
                FabricPanel(Modifier.fillMaxWidth(), if (week == currentWeek) Loom.ribbon else Loom.paper) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(
                            stringResource(R.string.weekly_pack_title, week - first + 1, stringResource(chapterName(chapter))),
                            color = Loom.ink,
                            style = MaterialTheme.typography.titleLarge,
                        )
                        Text(
                            WeeklyLooms.date(week) + " · " + stringResource(
                                when {
                                    // The current-week check must come before unlocked, because
                                    // the current week is also unlocked and would otherwise get
                                    // the available label.
                                    week == currentWeek -> R.string.weekly_current
                                    unlocked -> R.string.weekly_available
                                    else -> R.string.weekly_upcoming
                                },
                            ),
                            color = Loom.inkSoft,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Text(
                            stringResource(R.string.stars_of, save.packStars(week), 9),
                            color = Loom.ink,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        for (slot in weekLooms) {
                            val level = WeeklyLooms.level(slot)
                            val title = loomName(level)
                            // Locked weeks show only the level titles, with no navigation.
                            if (unlocked) {
                                CandyButton(
                                    title,
                                    remember(nav, slot) { { nav.navigate(Routes.play(Mode.WEEKLY, slot)) } },
                                    Modifier.fillMaxWidth(),
                                    sub = stringResource(R.string.stars_of, save.weeklyStars[level.id] ?: 0, 3),
                                    icon = Glyph.PLAY,
                                )
                            } else {
                                Text(title, color = Loom.inkSoft, style = MaterialTheme.typography.bodyMedium)
                            }
                        }
                    }
                }
            }
        }
    }
}
