/*
 * The social screen: community levels, the player's own publications, duels and invitations, each
 * on a tab, with pages to join by code, add a friend, share a code, read records, manage the open
 * item and erase online data. All state lives in holders created here and handed to the social
 * tasks (openSharedItem, actOnFriend, retireAndReload, ...), which report back through them.
 */
package com.soltazo.loomwing.ui.screens

import android.content.Context
import android.content.Intent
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
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import co.soltazo.id.AddFriendStatus
import co.soltazo.id.FriendSummary
import co.soltazo.id.SoltazoIdKit
import com.soltazo.loomwing.AppGraph
import com.soltazo.loomwing.R
import com.soltazo.loomwing.core.GhostWeave
import com.soltazo.loomwing.core.Maker
import com.soltazo.loomwing.core.Mode
import com.soltazo.loomwing.core.Pace
import com.soltazo.loomwing.core.Weave
import com.soltazo.loomwing.core.WeaveResult
import com.soltazo.loomwing.data.MadeLoom
import com.soltazo.loomwing.data.SaveData
import com.soltazo.loomwing.data.SharedDuel
import com.soltazo.loomwing.data.SharedLevel
import com.soltazo.loomwing.data.SocialInvite
import com.soltazo.loomwing.data.SocialLooms
import com.soltazo.loomwing.data.SocialRun
import com.soltazo.loomwing.ui.CandyButton
import com.soltazo.loomwing.ui.Display
import com.soltazo.loomwing.ui.FabricPanel
import com.soltazo.loomwing.ui.Gap
import com.soltazo.loomwing.ui.Glyph
import com.soltazo.loomwing.ui.RoundButton
import com.soltazo.loomwing.ui.Routes
import com.soltazo.loomwing.ui.SkyScene
import com.soltazo.loomwing.ui.theme.Loom
import com.soltazo.loomwing.ui.theme.look
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The order here matches the four tab labels built on the main page, so the index RibbonPicker
 * reports maps straight back to a tab key. A starting tab outside this list falls back to
 * "community".
 */
private val TABS = listOf("community", "mine", "duels", "invitations")

/**
 * Builds the social screen from one set of remembered holders: tab, page, open level or duel,
 * loaded lists, names and confirmation flags. Every network action goes through task, so only one
 * runs at a time and the buttons are disabled while it runs. The column picks its content by page
 * first. On the main page it picks, in this order: the friend choice, the draft, the player's own
 * level, another player's level, a duel, and then the tab lists.
 */
@Composable
fun SocialScreen(
    graph: AppGraph,
    save: SaveData,
    nav: NavHostController,
    tab: String,
    index: Int? = null,
    prefilled: WeaveResult? = null,
    draftId: String? = null,
) {
    val ctx = LocalContext.current
    // The scope belongs to the composition, so a task still running when the screen leaves is
    // cancelled with it. runTask passes that cancellation on instead of showing it as an error.
    val scope = rememberCoroutineScope()
    // The kit may be null. The add-friend button is enabled only when it is present, so
    // checkNotNull(kit) there always finds one.
    val kit = graph.soltazoId
    // A null uid means no online identity. In that case enabled stays false, the load effect does
    // nothing, and the column shows only the connect prompt.
    val uid = SocialLooms.uid()
    // The start tab is read only once, so a later change to the tab argument does not move the
    // screen. Example: "mine" opens on mine, while "friends" is not in TABS and opens on
    // community.
    val tabState = remember { mutableStateOf(tab.takeIf { it in TABS } ?: "community") }
    val page = remember { mutableStateOf(SocialPage.MAIN) }
    // Holds the single status or error line. go clears it whenever a page opens, and runTask fills
    // it when a task fails.
    val message = remember { mutableStateOf<String?>(null) }
    // True while a task runs. It feeds enabled, and runTask drops any new task while it is set.
    val busy = remember { mutableStateOf(false) }
    // Where the next page of the current tab starts. loadPage sets it from each reply, and null
    // hides the tab's More button.
    val cursor = remember { mutableStateOf<SocialLooms.Cursor?>(null) }
    // For this list and the two below, null means not loaded yet and an empty list means loaded
    // with nothing. Only the empty case shows the "nothing here" panel. Switching tabs resets all
    // three to null.
    val levels = remember { mutableStateOf<List<SharedLevel>?>(null) }
    val duels = remember { mutableStateOf<List<SharedDuel>?>(null) }
    val invitations = remember { mutableStateOf<List<SocialInvite>?>(null) }
    // Maps uid to display name and is shared by every loader on the screen. nameOf adds each
    // fetched name here, so the same uid is not fetched twice.
    val names = remember { mutableStateOf(mapOf<String, String>()) }
    // openLevel, openDuel and sendChallenge each set one of these two and clear the other, so the
    // main page never shows a level and a duel at once.
    val selectedLevel = remember { mutableStateOf<SharedLevel?>(null) }
    val selectedDuel = remember { mutableStateOf<SharedDuel?>(null) }
    // Runs for the open level or duel. They come from loadRecords for a level and from openDuel
    // for a duel.
    val records = remember { mutableStateOf(listOf<SocialRun>()) }
    // True when the last level records load filled a whole page. It shows the More button on the
    // records page.
    val moreRecords = remember { mutableStateOf(false) }
    // Code of the open item, together with returnKind ("level" or "duel"). The SHARE and MANAGE
    // pages read both to decide what to show and what to act on.
    val returnCode = remember { mutableStateOf("") }
    val returnKind = remember { mutableStateOf("") }
    // A non-null list opens the friend choice. It outranks every other detail on the main page,
    // and an empty list still opens it with the "no friends" text.
    val friends = remember { mutableStateOf<List<FriendSummary>?>(null) }
    // When this equals the uid of the last friend listed, the More button for friends is hidden.
    // showFriends resets it to null.
    val friendsEnd = remember { mutableStateOf<String?>(null) }
    val friendTag = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    // Id of a maker draft passed in through draftId. It is cleared when the draft is published or
    // the detail is closed, and that hides the draft branch.
    val draft = remember { mutableStateOf(draftId) }
    // Recomputed only when index changes. A null index means no weekly weave, so challenges use a
    // fresh weave instead.
    val weekly = remember(index) { index?.let(GhostWeave::weekly) }
    // True only when a finished weekly result was passed in. sendChallenge attaches that result to
    // at most one duel and then clears this flag.
    val weeklyPending = remember { mutableStateOf(prefilled != null) }
    val needsFriend = remember { mutableStateOf(false) }
    // Pace used for new non-weekly duels. It starts at BRISK and changes through DuelSetup's
    // onPace.
    val pace = remember { mutableStateOf(Pace.BRISK) }
    // Bumping this counter re-runs the load effect for the current tab. Publishing, declining,
    // retiring, erasing and challenging all use it to refresh the list.
    val reload = remember { mutableIntStateOf(0) }
    // Together with confirmErase below, this makes removal a two-step action. The first press only
    // arms the flag, and clearDetail disarms both.
    val confirmRetire = remember { mutableStateOf(false) }
    val confirmErase = remember { mutableStateOf(false) }
    // Buttons that reach the network check this, so they go grey while a task runs or when there
    // is no uid.
    val enabled = !busy.value && uid != null
    // The draft handed over from the maker, decoded from its saved code.
    val drafted = save.made.firstOrNull { it.id == draft.value }
    // Null when there is no matching draft or when its code does not decode. In either case the
    // draft branch on the main page does not appear.
    val draftDesign = drafted?.let { Maker.decode(it.code) }

    // Wraps runTask with this screen's scope, busy flag, message line and context, so every button
    // shares one busy guard.
    fun task(block: suspend () -> Unit) = runTask(scope, busy, message, ctx, block)

    // Opens the play route for the given mode with 0 as its second argument.
    fun play(mode: Mode) = nav.navigate(Routes.play(mode, 0))

    // Keyed on tab, reload counter and uid, so changing any of them cancels the running load and
    // starts a new one. Any failure shows the general network error text rather than the
    // exception's own message.
    LaunchedEffect(tabState.value, reload.intValue, uid) {
        if (uid != null) {
            runCatching { reloadPage(cursor, tabState, levels, names, uid, ctx, duels, invitations) }
                .onFailure { message.value = ctx.getString(R.string.social_network_error) }
        }
    }

    SkyScene(look(0)) {
        // The whole column scrolls, so long lists and pages fit on short screens.
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                RoundButton(Glyph.BACK, stringResource(R.string.back), {
                    // Back closes the open page or detail first, and leaves the screen last.
                    when {
                        // Example: on the records page with a level open, the first press returns
                        // to the main page with the level still shown. The second press closes the
                        // level, and the third leaves the screen.
                        page.value != SocialPage.MAIN -> go(message, page, SocialPage.MAIN)
                        // An open friend choice counts as a detail here, so back closes the choice
                        // before leaving.
                        selectedLevel.value != null || selectedDuel.value != null || friends.value != null ->
                            clearDetail(message, page, needsFriend, selectedLevel, selectedDuel, records, friends,
                                draft, friendTag, confirmRetire, confirmErase, returnCode, returnKind)
                        else -> nav.popBackStack()
                    }
                })
                Display(stringResource(R.string.social_community_title), Modifier.padding(start = 12.dp), MaterialTheme.typography.displaySmall)
            }
            // The message line sits above every page, including the connect prompt.
            message.value?.let { Text(it, color = Loom.ink, style = MaterialTheme.typography.bodyLarge) }
            if (uid == null) {
                Text(stringResource(R.string.social_connect), color = Loom.ink)
                // Ends the column's content early, so the page content and the closing Gap are
                // skipped while there is no uid.
                return@Column
            }
            when (page.value) {
                SocialPage.JOIN -> {
                    OutlinedTextField(code.value, { code.value = it }, Modifier.fillMaxWidth(),
                        label = { Text(stringResource(R.string.social_code_hint)) },
                        placeholder = { Text(stringResource(R.string.social_code_placeholder)) }, singleLine = true)
                    // The typed code is cleared only after openSharedItem returns normally. If it
                    // throws, the code stays in the field so the player can correct it.
                    CandyButton(stringResource(R.string.social_open), {
                        task {
                            openSharedItem(code.value, tabState, ctx, uid, selectedDuel, records, selectedLevel,
                                needsFriend, returnCode, returnKind, moreRecords, confirmRetire, names, page)
                            code.value = ""
                        }
                    }, Modifier.fillMaxWidth(), enabled = enabled && code.value.isNotBlank())
                }
                SocialPage.ADD_FRIEND -> {
                    OutlinedTextField(friendTag.value, { friendTag.value = it }, Modifier.fillMaxWidth(),
                        label = { Text(stringResource(R.string.social_friend_tag_hint)) }, singleLine = true)
                    CandyButton(stringResource(R.string.social_send_friend_request), {
                        task {
                            // The button is enabled only with a kit, so checkNotNull holds here.
                            // The tag field is passed as a holder.
                            sendFriendRequest(checkNotNull(kit), uid, ctx, message, needsFriend, friends,
                                selectedLevel, page, friendTag)
                        }
                    }, Modifier.fillMaxWidth(), enabled = enabled && kit != null && friendTag.value.isNotBlank())
                }
                SocialPage.SHARE -> {
                    // The code to share is whatever the open level or duel put into returnCode.
                    val shared = returnCode.value
                    val isDuel = returnKind.value == "duel"
                    Text(stringResource(if (isDuel) R.string.duel_share_title else R.string.social_level_share_text, shared),
                        color = Loom.ink, style = MaterialTheme.typography.titleLarge)
                    Display(shared)
                    // Built during composition because stringResource is composable and cannot be
                    // called inside the click lambda.
                    val text = stringResource(if (isDuel) R.string.social_duel_share_text else R.string.social_level_share_text, shared)
                    CandyButton(stringResource(R.string.maker_share), {
                        // A plain-text send intent carries the share text to any app the player
                        // picks from the chooser.
                        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                        // FLAG_ACTIVITY_NEW_TASK lets the chooser start even when the context is
                        // not an activity.
                        ctx.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }, Modifier.fillMaxWidth(), icon = Glyph.SHARE)
                }
                SocialPage.RECORDS -> {
                    Text(stringResource(R.string.social_records), color = Loom.ink, style = MaterialTheme.typography.titleLarge)
                    if (records.value.isEmpty()) Text(stringResource(R.string.social_no_records), color = Loom.inkSoft)
                    // Each line shows the runner's cached name, or the generic player label, then
                    // the time for a cleared run and "unfinished" otherwise.
                    records.value.forEach { run ->
                        Text("${names.value[run.uid] ?: stringResource(R.string.social_player)} · " +
                            if (run.result.cleared) duelTime(run.result.ms) else stringResource(R.string.social_unfinished),
                            color = Loom.ink)
                    }
                    val level = selectedLevel.value
                    // More appears only when the last load filled a page and a level is open. Duel
                    // records from openDuel set moreRecords to false and never page.
                    if (moreRecords.value && level != null) CandyButton(stringResource(R.string.social_more), {
                        task { loadMoreRuns(level, records, moreRecords, names, uid, ctx) }
                    }, Modifier.fillMaxWidth(), enabled = enabled)
                }
                SocialPage.MANAGE -> {
                    val isDuel = returnKind.value == "duel"
                    Text(stringResource(if (isDuel) R.string.social_manage_duel else R.string.social_manage_level), color = Loom.ink)
                    // The removal button runs only once armed. The first tap on the plain button
                    // below arms it.
                    if (confirmRetire.value) {
                        CandyButton(stringResource(if (isDuel) R.string.social_remove_duel else R.string.social_remove_publication), {
                            task {
                                retireAndReload(graph, uid, returnKind, returnCode, message, page, needsFriend,
                                    selectedLevel, selectedDuel, records, friends, draft, friendTag,
                                    confirmRetire, confirmErase, reload)
                            }
                        }, Modifier.fillMaxWidth(), enabled = enabled)
                    } else {
                        CandyButton(stringResource(if (isDuel) R.string.social_remove_duel else R.string.social_remove_publication),
                            { confirmRetire.value = true }, Modifier.fillMaxWidth(), enabled = enabled)
                    }
                }
                SocialPage.DATA -> {
                    Text(stringResource(R.string.social_erase_description), color = Loom.ink)
                    // The label switches to the confirm text once armed. The first press arms, and
                    // the second press erases and reloads.
                    CandyButton(stringResource(if (confirmErase.value) R.string.social_erase_confirm else R.string.social_erase), {
                        if (!confirmErase.value) confirmErase.value = true
                        else task {
                            eraseAndReload(graph, uid, ctx, message, page, needsFriend, selectedLevel, selectedDuel,
                                records, friends, draft, friendTag, confirmRetire, confirmErase, returnCode,
                                returnKind, reload)
                        }
                    }, Modifier.fillMaxWidth(), enabled = enabled)
                }
                SocialPage.MAIN -> {
                    val level = selectedLevel.value
                    val duel = selectedDuel.value
                    val chosen = friends.value
                    // The branch order matters. An open friend choice hides an open level, duel or
                    // draft until it is closed.
                    when {
                        // Choosing a friend: for a draft, the open level, or a challenge.
                        chosen != null -> {
                            Text(stringResource(R.string.social_choose_friend), color = Loom.ink, style = MaterialTheme.typography.titleLarge)
                            if (chosen.isEmpty()) Text(stringResource(R.string.social_no_friends), color = Loom.inkSoft)
                            chosen.forEach { friend ->
                                CandyButton(friend.displayName.ifBlank { friend.tag }, {
                                    task {
                                        // The friend choice serves a draft, the open level and
                                        // challenges, so every holder involved is passed along for
                                        // actOnFriend to update.
                                        actOnFriend(drafted, friend, level, ctx, drafted ?: MadeLoom("", ""), uid, draft,
                                            friends, selectedLevel, page, returnCode, returnKind, names, levels, message,
                                            weekly, save, prefilled, needsFriend, pace, weeklyPending, reload, selectedDuel,
                                            records, duels, confirmRetire)
                                    }
                                }, Modifier.fillMaxWidth(), Loom.cream, Loom.ink, enabled = enabled)
                            }
                            // The More button stays visible until friendsEnd holds the uid of the
                            // last friend shown.
                            if (chosen.isNotEmpty() && friendsEnd.value != chosen.last().uid) {
                                CandyButton(stringResource(R.string.social_more), {
                                    task { collectFriendPages(chosen, friendsEnd, friends) }
                                }, Modifier.fillMaxWidth(), enabled = enabled)
                            }
                            // Opening the add-friend page keeps the friend list, so back returns
                            // to the same choice.
                            CandyButton(stringResource(R.string.social_add_friend), { go(message, page, SocialPage.ADD_FRIEND) },
                                Modifier.fillMaxWidth(), Loom.cream, Loom.ink, icon = Glyph.PLUS)
                        }
                        // Both values are needed. The design is drawn on the board, and the
                        // MadeLoom record is what gets published.
                        draftDesign != null && drafted != null -> {
                            Text(stringResource(R.string.social_publish_explain), color = Loom.ink)
                            // A draft is never public yet, so false is passed as the public flag.
                            BoardShare(draftDesign, false, enabled,
                                onInvite = { task { loadFriends(friends) } },
                                onShare = {
                                    task {
                                        publishDraftUnlisted(drafted, uid, ctx, draft, friends, selectedLevel, page,
                                            returnCode, returnKind, names, levels, message)
                                    }
                                },
                                onPublish = {
                                    task {
                                        publishDraftPublic(drafted, uid, ctx, draft, friends, selectedLevel, page,
                                            returnCode, returnKind, names, levels, message)
                                    }
                                })
                        }
                        // The player's own level gets publish toggling, records and the manage
                        // page. Another player's level gets the SharedBoard branch below instead.
                        level != null && level.owner == uid -> {
                            BoardShare(level.design, level.public, enabled,
                                onInvite = { task { loadFriends(friends) } },
                                onShare = { go(message, page, SocialPage.SHARE) },
                                onPublish = {
                                    task {
                                        toggleLevelPublic(level, message, page, selectedLevel, records, selectedDuel,
                                            returnCode, returnKind, moreRecords, confirmRetire, uid, ctx, names, reload)
                                    }
                                })
                            CandyButton(stringResource(R.string.social_records), {
                                task { loadAndOpenRecords(level, selectedLevel, records, moreRecords, names, uid, ctx, message, page) }
                            }, Modifier.fillMaxWidth(), Loom.cream, Loom.ink, enabled = enabled)
                            CandyButton(stringResource(R.string.social_manage_level), { go(message, page, SocialPage.MANAGE) },
                                Modifier.fillMaxWidth(), Loom.cream, Loom.ink, enabled = enabled)
                        }
                        // The owner name comes from the cache, which openLevel fills before
                        // showing the level.
                        level != null -> SharedBoard(level.design,
                            names.value[level.owner] ?: stringResource(R.string.social_player), enabled,
                            onPlay = { SocialPlay.startLevel(level, uid); play(Mode.MADE) },
                            onPractice = { MadePlay.start("online-${level.code}", level.design); play(Mode.MADE) },
                            onShare = { go(message, page, SocialPage.SHARE) },
                            onRecords = {
                                task { loadAndOpenRecords(level, selectedLevel, records, moreRecords, names, uid, ctx, message, page) }
                            })
                        duel != null -> {
                            DuelScorecard(duel, uid, names.value, records.value, enabled) { opponent ->
                                task {
                                    startChallenge(opponent, duel, uid, weekly, save, prefilled, needsFriend, pace,
                                        weeklyPending, reload, friends, selectedDuel, selectedLevel, returnCode, returnKind,
                                        records, duels, page, confirmRetire, ctx)
                                }
                            }
                            // Whether the player already has a run among the duel's records.
                            val mine = records.value.any { it.uid == uid }
                            // A pending duel the player did not create offers accept or decline.
                            // Accepting starts play with the duel returned by acceptDuel.
                            if (duel.status == "pending" && duel.owner != uid) {
                                CandyButton(stringResource(R.string.social_accept_play), {
                                    task {
                                        SocialPlay.startDuel(SocialLooms.acceptDuel(duel.code), uid)
                                        play(Mode.DUEL)
                                    }
                                }, Modifier.fillMaxWidth(), enabled = enabled, icon = Glyph.PLAY)
                                CandyButton(stringResource(R.string.social_decline), {
                                    task {
                                        SocialLooms.declineDuel(duel.code)
                                        // After a decline the detail closes and the counter bump
                                        // reloads the duel list, so the declined duel's row is
                                        // refreshed.
                                        clearDetail(message, page, needsFriend, selectedLevel, selectedDuel, records, friends,
                                            draft, friendTag, confirmRetire, confirmErase, returnCode, returnKind)
                                        reload.intValue++
                                    }
                                }, Modifier.fillMaxWidth(), Loom.cream, Loom.ink, enabled = enabled)
                            } else if (duel.status != "declined" && !mine) {
                                CandyButton(stringResource(R.string.social_your_turn), {
                                    SocialPlay.startDuel(duel, uid)
                                    play(Mode.DUEL)
                                }, Modifier.fillMaxWidth(), enabled = enabled, icon = Glyph.PLAY)
                            }
                            // Resending applies only to the owner of a pending duel with a named
                            // recipient. A duel made without an opponent has a blank recipient and
                            // shows no resend.
                            if (duel.owner == uid && duel.status == "pending" && duel.recipient.isNotBlank()) {
                                CandyButton(stringResource(R.string.social_resend_invite), {
                                    task { inviteDuel(duel, ctx, message, page) }
                                }, Modifier.fillMaxWidth(), Loom.cream, Loom.ink, enabled = enabled)
                            }
                            CandyButton(stringResource(R.string.maker_share), { go(message, page, SocialPage.SHARE) },
                                Modifier.fillMaxWidth(), Loom.cream, Loom.ink, icon = Glyph.SHARE)
                            CandyButton(stringResource(R.string.social_manage_duel), { go(message, page, SocialPage.MANAGE) },
                                Modifier.fillMaxWidth(), Loom.cream, Loom.ink, enabled = enabled)
                        }
                        else -> {
                            // Must stay in the same order as TABS, because the picker's index
                            // selects the tab key.
                            val labels = listOf(
                                stringResource(R.string.social_community_tab), stringResource(R.string.social_mine_tab),
                                stringResource(R.string.social_duels_tab), stringResource(R.string.social_invitations_tab),
                            )
                            // A tab key missing from TABS would give index -1, but tabState only
                            // ever receives values from TABS.
                            RibbonPicker(labels, TABS.indexOf(tabState.value), enabled) {
                                tabState.value = TABS[it]
                                // Resetting the lists to null shows nothing until the load effect,
                                // keyed on tabState, fills the new tab.
                                levels.value = null
                                duels.value = null
                                invitations.value = null
                            }
                            when (tabState.value) {
                                "duels" -> {
                                    DuelSetup(pace.value, weekly, enabled,
                                        onPace = { pace.value = it },
                                        onInvite = { needsFriend.value = true; task { loadFriends(friends) } },
                                        onOpen = {
                                            task {
                                                sendWeeklyChallenge(uid, weekly, save, prefilled, needsFriend, pace,
                                                    weeklyPending, reload, friends, selectedDuel, selectedLevel, returnCode,
                                                    returnKind, records, duels, page, confirmRetire, ctx)
                                            }
                                        },
                                        onJoin = { go(message, page, SocialPage.JOIN) })
                                    duels.value?.forEach { d ->
                                        DuelRow(d, uid, names.value) {
                                            task {
                                                openDuel(uid, selectedDuel, records, selectedLevel, needsFriend, returnCode,
                                                    returnKind, moreRecords, confirmRetire, ctx, names, d)
                                            }
                                        }
                                    }
                                }
                                "invitations" -> {
                                    val list = invitations.value
                                    // The empty panel shows only once a load has returned nothing.
                                    // A null list shows no panel and no rows.
                                    if (list != null && list.isEmpty()) FabricPanel(Modifier.fillMaxWidth()) {
                                        Column(Modifier.padding(16.dp)) { SocialPanelTexts.noInvitesText(this) }
                                    }
                                    list?.forEach { invite ->
                                        InviteRow(names.value[invite.from] ?: stringResource(R.string.social_player),
                                            invite.kind == "duel", enabled,
                                            onOpen = {
                                                task {
                                                    handleSocialInvite(invite, ctx, selectedLevel, records, selectedDuel,
                                                        returnCode, returnKind, moreRecords, confirmRetire, uid, names,
                                                        page, reload, needsFriend)
                                                }
                                            },
                                            onDismiss = { task { dismissInviteAndReload(invite, reload) } })
                                    }
                                }
                                else -> {
                                    val list = levels.value
                                    if (list != null && list.isEmpty()) FabricPanel(Modifier.fillMaxWidth()) {
                                        Column(Modifier.padding(16.dp)) { SocialPanelTexts.noLevelsText(this) }
                                    }
                                    // Before the first load the gallery gets an empty list. The
                                    // true flag marks the player's own levels on the mine tab.
                                    LoomGallery(list.orEmpty(), tabState.value == "mine", names.value) {
                                        task {
                                            openLevel(selectedLevel, records, selectedDuel, returnCode, returnKind,
                                                moreRecords, confirmRetire, uid, ctx, names, page, it)
                                        }
                                    }
                                    CandyButton(stringResource(R.string.social_join_level), { go(message, page, SocialPage.JOIN) },
                                        Modifier.fillMaxWidth(), Loom.cream, Loom.ink, enabled = enabled)
                                }
                            }
                            // The single cursor serves whichever tab is open. Switching tabs
                            // reloads, which replaces the cursor.
                            if (cursor.value != null) CandyButton(stringResource(R.string.social_more), {
                                task { loadPage(cursor, tabState, levels, names, uid, ctx, duels, invitations) }
                            }, Modifier.fillMaxWidth(), enabled = enabled)
                            CandyButton(stringResource(R.string.social_manage_friends), {
                                // Clears needsFriend so the choice opens as plain friend
                                // management, not for a challenge.
                                needsFriend.value = false
                                task { loadFriends(friends) }
                            }, Modifier.fillMaxWidth(), Loom.cream, Loom.ink, enabled = enabled)
                            CandyButton(stringResource(R.string.social_data), { go(message, page, SocialPage.DATA) },
                                Modifier.fillMaxWidth(), Loom.cream, Loom.ink, enabled = enabled)
                        }
                    }
                }
            }
            Gap(12.dp)
        }
    }
}

/** Opens a page with the message line cleared. */
internal fun go(message: MutableState<String?>, page: MutableState<SocialPage>, to: SocialPage) {
    // The message is cleared before the page changes, so a new page never shows the previous
    // page's message.
    message.value = null
    page.value = to
}

/** Closes every detail and choice and returns to the main page. */
internal fun clearDetail(
    message: MutableState<String?>, page: MutableState<SocialPage>, needsFriend: MutableState<Boolean>,
    selectedLevel: MutableState<SharedLevel?>, selectedDuel: MutableState<SharedDuel?>,
    records: MutableState<List<SocialRun>>, friends: MutableState<List<FriendSummary>?>,
    draftId: MutableState<String?>, friendTag: MutableState<String>, confirmRetire: MutableState<Boolean>,
    confirmErase: MutableState<Boolean>, returnCode: MutableState<String>, returnKind: MutableState<String>,
) {
    // Lists, cursor and tab stay untouched. Only the open detail, choices, confirmations and typed
    // tag are reset.
    go(message, page, SocialPage.MAIN)
    needsFriend.value = false
    selectedLevel.value = null
    selectedDuel.value = null
    records.value = listOf()
    friends.value = null
    draftId.value = null
    friendTag.value = ""
    confirmRetire.value = false
    confirmErase.value = false
    returnCode.value = ""
    returnKind.value = ""
}

/** The player's own name reads as "you"; others are fetched once and kept in names. */
internal suspend fun nameOf(uid: String?, ctx: Context, names: MutableState<Map<String, String>>, item: String): String =
    if (item == uid) ctx.getString(R.string.duel_you)
    else names.value[item] ?: SocialLooms.displayName(item).also { names.value = names.value + (item to it) }

/**
 * Blank uids are skipped, such as a duel's empty recipient, and duplicates are dropped. Example:
 * ["a", "", "a", "b"] resolves only a and b.
 */
internal suspend fun resolveNames(names: MutableState<Map<String, String>>, uid: String?, ctx: Context, items: List<String>) {
    items.filter { it.isNotBlank() }.distinct().forEach { resolveName(it, uid, ctx, names) }
}

internal suspend fun openLevel(
    selectedLevel: MutableState<SharedLevel?>, records: MutableState<List<SocialRun>>,
    selectedDuel: MutableState<SharedDuel?>, returnCode: MutableState<String>, returnKind: MutableState<String>,
    moreRecords: MutableState<Boolean>, confirmRetire: MutableState<Boolean>, uid: String?, ctx: Context,
    names: MutableState<Map<String, String>>, page: MutableState<SocialPage>, level: SharedLevel,
) {
    // The owner's name is resolved before the level is shown, so its board has a name from the
    // start.
    resolveNames(names, uid, ctx, listOf(level.owner))
    selectedDuel.value = null
    selectedLevel.value = level
    // Records start empty for a newly opened level. They load only when the records button calls
    // loadRecords.
    records.value = listOf()
    moreRecords.value = false
    confirmRetire.value = false
    returnCode.value = level.code
    returnKind.value = "level"
    // Returns to the main page, which then shows the level because selectedLevel is set.
    page.value = SocialPage.MAIN
}

internal suspend fun openDuel(
    uid: String?, selectedDuel: MutableState<SharedDuel?>, records: MutableState<List<SocialRun>>,
    selectedLevel: MutableState<SharedLevel?>, needsFriend: MutableState<Boolean>,
    returnCode: MutableState<String>, returnKind: MutableState<String>, moreRecords: MutableState<Boolean>,
    confirmRetire: MutableState<Boolean>, ctx: Context, names: MutableState<Map<String, String>>, duel: SharedDuel,
) {
    // Results are fetched before any holder changes, so a failed fetch leaves the current view as
    // it was.
    val results = SocialLooms.duelResults(duel.code)
    // Both the owner and the recipient are resolved, because the scorecard names each side.
    resolveNames(names, uid, ctx, listOf(duel.owner, duel.recipient))
    selectedLevel.value = null
    selectedDuel.value = duel
    records.value = results
    moreRecords.value = false
    needsFriend.value = false
    confirmRetire.value = false
    returnCode.value = duel.code
    returnKind.value = "duel"
}

internal suspend fun loadRecords(
    selectedLevel: MutableState<SharedLevel?>, records: MutableState<List<SocialRun>>,
    moreRecords: MutableState<Boolean>, names: MutableState<Map<String, String>>, uid: String?, ctx: Context,
    level: SharedLevel,
) {
    // Returns the first page of runs for the level. No cursor is kept, and paging goes through
    // loadMoreRuns.
    val runs = SocialLooms.runs(level.code)
    resolveNames(names, uid, ctx, runs.map { it.uid })
    selectedLevel.value = level
    records.value = runs
    // A full page suggests more runs may exist. Example: a reply with fewer than PAGE_SIZE runs
    // hides More.
    moreRecords.value = runs.size == SocialLooms.PAGE_SIZE
}

/** Loads the tab's next page, or its first when reset, and the names its items show. */
internal suspend fun loadPage(
    cursor: MutableState<SocialLooms.Cursor?>, tab: MutableState<String>,
    levels: MutableState<List<SharedLevel>?>, names: MutableState<Map<String, String>>,
    uid: String?, ctx: Context, duels: MutableState<List<SharedDuel>?>,
    invitations: MutableState<List<SocialInvite>?>, reset: Boolean = false,
) {
    // A reset starts from the first page and ignores any cursor left from earlier.
    val after = if (reset) null else cursor.value
    when (tab.value) {
        "duels" -> SocialLooms.myDuels(after).let { p ->
            resolveNames(names, uid, ctx, p.items.flatMap { listOf(it.owner, it.recipient) })
            // distinctBy keeps the first copy, so an item already listed stays in its earlier
            // position when a later page repeats it.
            duels.value = (if (reset) p.items else duels.value.orEmpty() + p.items).distinctBy { it.code }
            // A null next cursor means this was the last page and hides More.
            cursor.value = p.next
        }
        "invitations" -> SocialLooms.invites(after).let { p ->
            resolveNames(names, uid, ctx, p.items.map { it.from })
            // Invitations are deduplicated by id rather than code, since that is their key here.
            invitations.value = (if (reset) p.items else invitations.value.orEmpty() + p.items).distinctBy { it.id }
            cursor.value = p.next
        }
        else -> SocialLooms.levels(tab.value == "mine", after).let { p ->
            resolveNames(names, uid, ctx, p.items.map { it.owner })
            // Both level tabs share one list. The mine flag asks only for the player's own levels.
            levels.value = (if (reset) p.items else levels.value.orEmpty() + p.items).distinctBy { it.code }
            cursor.value = p.next
        }
    }
}

/**
 * Shares the draft as a level: public on the community tab, or unlisted, or sent to one friend.
 * The draft is done with once the level exists, and the new level is opened.
 */
internal suspend fun publishDraft(
    publishing: MadeLoom, uid: String, ctx: Context, draftId: MutableState<String?>,
    friends: MutableState<List<FriendSummary>?>, selectedLevel: MutableState<SharedLevel?>,
    page: MutableState<SocialPage>, returnCode: MutableState<String>, returnKind: MutableState<String>,
    names: MutableState<Map<String, String>>, levels: MutableState<List<SharedLevel>?>,
    message: MutableState<String?>, isPublic: Boolean, friendUid: String? = null,
) {
    // An undecodable draft throws with the "clear first" text, and runTask shows that text as the
    // message.
    val design = Maker.decode(publishing.code) ?: error(ctx.getString(R.string.social_clear_first))
    val level = SocialLooms.publish(design, isPublic, uid, friendUid)
    // Resolves the player's own uid, because the new level's owner is the player.
    resolveNames(names, uid, ctx, listOf(uid))
    draftId.value = null
    friends.value = null
    selectedLevel.value = level
    returnCode.value = level.code
    returnKind.value = "level"
    // The new level goes to the front of the current list, so it shows without waiting for a
    // reload.
    levels.value = listOf(level) + levels.value.orEmpty()
    if (friendUid != null) {
        // go clears the message, so the "sent" text must be set after it or it would be wiped.
        go(message, page, SocialPage.MAIN)
        message.value = ctx.getString(R.string.social_invite_sent)
    } else {
        go(message, page, SocialPage.SHARE)
    }
}

/**
 * Creates a duel: the weekly weave when one is given, a rematch of the given duel's pace and
 * difficulty, or a new weave at the chosen pace. With an opponent it is sent to them; without,
 * its code is shown for sharing.
 */
internal suspend fun sendChallenge(
    uid: String, weekly: Weave?, save: SaveData, weeklyResult: WeaveResult?,
    needsFriend: MutableState<Boolean>, pace: MutableState<Pace>, weeklyPending: MutableState<Boolean>,
    reload: MutableIntState, friends: MutableState<List<FriendSummary>?>,
    selectedDuel: MutableState<SharedDuel?>, selectedLevel: MutableState<SharedLevel?>,
    returnCode: MutableState<String>, returnKind: MutableState<String>,
    records: MutableState<List<SocialRun>>, duels: MutableState<List<SharedDuel>?>,
    page: MutableState<SocialPage>, confirmRetire: MutableState<Boolean>, ctx: Context,
    opponent: String?, rematch: SharedDuel? = null,
) {
    // A rematch comes first. It reuses the old duel's weekly weave when that duel had a weekly
    // index, or else makes a new weave with the old pace and difficulty.
    val weave = when {
        rematch != null -> rematch.duel.weeklyIndex?.let(GhostWeave::weekly)
            ?: GhostWeave.create(rematch.duel.pace, rematch.duel.difficulty)
        weekly != null -> weekly
        else -> GhostWeave.create(pace.value, save.settings.difficulty)
    }
    // A weekly result already run goes in as the owner's entry, once.
    val result = weeklyResult?.takeIf { weeklyPending.value && rematch == null && weave.weeklyIndex != null }
    val duel = SocialLooms.createDuel(weave, uid, opponent, result)
    needsFriend.value = false
    weeklyPending.value = false
    friends.value = null
    selectedLevel.value = null
    selectedDuel.value = duel
    // The new duel's records start with the owner's own run when a weekly result was attached, and
    // are empty otherwise.
    records.value = listOfNotNull(result?.let { SocialRun(uid, it) })
    confirmRetire.value = false
    returnCode.value = duel.code
    returnKind.value = "duel"
    // The new duel goes to the front of the duel list, and the reload below then refreshes the
    // list from the server.
    duels.value = listOf(duel) + duels.value.orEmpty()
    // Without an opponent the SHARE page opens, because its code is the only way to invite
    // someone.
    page.value = if (opponent == null) SocialPage.SHARE else SocialPage.MAIN
    reload.intValue++
}

/**
 * Opens the friend choice with a fresh first page, one task at a time like the screen's own
 * tasks; a failure becomes the message line.
 */
internal fun showFriends(
    exhaustedAt: MutableState<String?>, friends: MutableState<List<FriendSummary>?>, uid: String,
    scope: CoroutineScope, busy: MutableState<Boolean>, message: MutableState<String?>, ctx: Context,
) {
    runTask(scope, busy, message, ctx) {
        // Resetting the end marker makes the friends More button show again for the fresh list.
        exhaustedAt.value = null
        loadFriends(friends)
    }
}

// One task at a time; its failure becomes the message line.
private fun runTask(
    scope: CoroutineScope, busy: MutableState<Boolean>, message: MutableState<String?>, ctx: Context,
    block: suspend () -> Unit,
) {
    // busy is set before the coroutine starts, so a second tap arriving before the launch runs is
    // already ignored.
    if (busy.value) return
    busy.value = true
    scope.launch {
        try {
            block()
        } catch (e: CancellationException) {
            // Cancellation is passed on so the coroutine ends as cancelled and is never shown as
            // an error.
            throw e
        } catch (e: Exception) {
            // The exception's own text is shown when it has one, such as the error() message in
            // publishDraft. Otherwise the general network error is shown.
            message.value = e.message ?: ctx.getString(R.string.social_network_error)
        } finally {
            // Runs on success, failure and cancellation alike, so the screen is never left
            // disabled.
            busy.value = false
        }
    }
}

/** Sends a friend request by tag and reports how it went. */
internal suspend fun requestFriend(
    kit: SoltazoIdKit, uid: String?, ctx: Context, message: MutableState<String?>,
    needsFriend: MutableState<Boolean>, friends: MutableState<List<FriendSummary>?>,
    selectedLevel: MutableState<SharedLevel?>, page: MutableState<SocialPage>,
    friendTag: MutableState<String>, tag: String,
) {
    // A null uid throws here, before any request is sent, and runTask turns that into the message
    // line.
    checkNotNull(uid)
    // Spaces around the typed tag are trimmed before sending, so " ab12 " is sent as "ab12".
    val status = kit.id.addFriend(tag.trim())
    val text = when (status) {
        AddFriendStatus.SENT -> R.string.social_friend_request_sent
        AddFriendStatus.ACCEPTED -> R.string.social_friend_added
        AddFriendStatus.NOT_FOUND -> R.string.social_friend_not_found
        AddFriendStatus.SELF -> R.string.social_friend_self
        AddFriendStatus.ALREADY_FRIENDS -> R.string.social_already_friends
        AddFriendStatus.NOT_ALLOWED -> R.string.social_access_error
    }
    // Only success clears the tag field and returns to the main page. Other outcomes keep the
    // typed tag so it can be fixed.
    if (status == AddFriendStatus.SENT || status == AddFriendStatus.ACCEPTED) {
        friendTag.value = ""
        go(message, page, SocialPage.MAIN)
        // A friend just added shows in the list at once when a choice is open.
        if (status == AddFriendStatus.ACCEPTED && (needsFriend.value || selectedLevel.value != null || friends.value != null)) {
            friends.value = SocialLooms.friends()
        }
    }
    // Set last because go above clears the message.
    message.value = ctx.getString(text)
}
