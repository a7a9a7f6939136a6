/*
 * Builds the drawer's friends and rewards screens on DrawerUi: each screen reads its data through
 * ui.Load, draws controls with ui.skin and ui.Action, and makes every change through ui.id.
 * Handlers bump ui.work.refresh after a change so the loaded data is read again, and show results
 * in ui.work.message. Choices that can't be undone are staged in ui.work.confirm as a Prompt and
 * run only from that prompt's action. Friends settles the age band before the list appears, and
 * Rewards first gathers achievements, messages and broadcasts into one sorted Inbox.
 */
package co.soltazo.id.compose

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource

import co.soltazo.id.AddFriendStatus
import co.soltazo.id.AgeBand
import co.soltazo.id.FriendSummary

/**
 * Friends: add by code, handle requests, browse friends.
 * With the feature off or a child profile only a notice shows; an unknown
 * age band is asked for, behind a confirmation, before the list appears.
 */
@Composable
fun DrawerUi.Friends(invite: (() -> Unit)?) {
    val ui = this
    val context = LocalContext.current
    // The loader folds the feature flag into the age band: with friends disabled it returns CHILD
    // without asking the service for the band, so one restricted notice covers both cases.
    ui.Load({
        if (!ui.id.isEnabled("friends")) AgeBand.CHILD else ui.id.getAgeBand()
    }, loaded@{ band ->
        when (band) {
            AgeBand.CHILD -> Text(stringResource(R.string.lid_restricted))
            AgeBand.UNKNOWN -> {
                val prompt = stringResource(R.string.lid_age)
                Text(prompt)
                // Each choice only stages a Prompt; the band is written, and refresh bumped so the
                // loader reads it again, inside that prompt's action. Picking the teen option, for
                // example, stores TEEN, and the next load takes the else branch into FriendList.
                for ((choice, label) in listOf(
                    AgeBand.CHILD to R.string.lid_child,
                    AgeBand.TEEN to R.string.lid_teen,
                    AgeBand.ADULT to R.string.lid_adult,
                )) {
                    val text = stringResource(label)
                    // The prompt, the label text and the choice are remember keys, so the handler
                    // is rebuilt when the localized strings change.
                    ui.skin.Button(text, Mark.ACCOUNT, !ui.work.busy,
                        remember(ui, prompt, text, choice) {
                            {
                                ui.work.confirm =
                                    Prompt(prompt, text, {
                                        ui.setAgeBand(choice)
                                    })
                            }
                        })
                }
            }
            else -> FriendList(ui, invite)
        }
    })
}

/**
 * Falls back to the tag when the display name is empty or only whitespace, so a friend named
 * "  " is shown by their tag.
 */
private fun label(friend: FriendSummary): String =
    friend.displayName.takeUnless { it.isBlank() } ?: friend.tag

/** The tag copy row and the optional invites item sit above adding friends by code. */
@Composable
private fun FriendList(ui: DrawerUi, invite: (() -> Unit)?) {
    val context = LocalContext.current
    var code by remember { mutableStateOf("") }
    // Copies the player's tag as plain text; when no clipboard service is returned, the copy is
    // skipped.
    ui.skin.Button(
        "${stringResource(R.string.lid_code)} · ${ui.player.tag}",
        Mark.COPY, !ui.work.busy,
        remember(context, ui) {
            {
                context.getSystemService(ClipboardManager::class.java)
                    ?.setPrimaryClip(ClipData.newPlainText("Soltazo ID", ui.player.tag))
                ui.work.message = context.getString(R.string.lid_copied)
            }
        },
    )
    if (invite != null) {
        ui.skin.Button(stringResource(R.string.lid_invites), Mark.INVITE, !ui.work.busy, invite)
    }
    // Each edit keeps only the first 32 characters, so a pasted 40-character string is stored as
    // 32.
    ui.skin.Input(code, stringResource(R.string.lid_code)) { code = it.take(32) }
    // code is not a remember key, but reading the delegated property reads its state when the
    // action runs, so the latest typed text is sent. Any status other than the three listed shows
    // the bad-code message.
    ui.Action(stringResource(R.string.lid_add), Mark.ADD, code.isNotBlank(),
        remember(ui, context) {
            {
                val status = ui.id.addFriend(code)
                ui.work.message = context.getString(when (status) {
                    AddFriendStatus.SENT -> R.string.lid_sent
                    AddFriendStatus.ACCEPTED -> R.string.lid_accepted
                    AddFriendStatus.ALREADY_FRIENDS -> R.string.lid_already
                    else -> R.string.lid_bad_code
                })
                // Reload — sending and accepting both change what the lists show.
                if (status == AddFriendStatus.SENT || status == AddFriendStatus.ACCEPTED) {
                    ui.work.refresh += 1
                }
            }
        })
    // Requests and friends load together; requests splits into incoming then outgoing, and each
    // section heading appears only when its list is non-empty.
    ui.Load({
        ui.id.friendRequests() to ui.id.friends()
    }, loaded@{ (requests, friends) ->
        val (incoming, outgoing) = requests
        if (incoming.isNotEmpty()) {
            Text(stringResource(R.string.lid_requests), style = MaterialTheme.typography.titleLarge)
        }
        for (request in incoming) {
            // A request whose other party is null is shown with the guest label.
            Text(request.other?.let { label(it) } ?: stringResource(R.string.lid_guest))
            // Accept and decline are remembered per request, so each row acts on its own id, and
            // both bump refresh so the requests and friends lists reload.
            ui.Action(stringResource(R.string.lid_accept), Mark.CONFIRM, run = remember(ui, request) {
                {
                    ui.acceptFriendRequest(request)
                }
            })
            ui.Action(stringResource(R.string.lid_decline), Mark.CANCEL, run = remember(ui, request) {
                {
                    ui.declineFriendRequest(request)
                }
            })
        }
        if (outgoing.isNotEmpty()) {
            Text(stringResource(R.string.lid_pending), style = MaterialTheme.typography.titleLarge)
        }
        for (request in outgoing) {
            Text(request.other?.let { label(it) } ?: stringResource(R.string.lid_guest))
            ui.Action(stringResource(R.string.lid_cancel), Mark.CANCEL, run = remember(ui, request) {
                {
                    ui.cancelFriendRequest(request)
                }
            })
        }
        // The friends heading always shows with the count after it, 0 for an empty list.
        Text(
            "${stringResource(R.string.lid_friends)} · ${friends.size}",
            style = MaterialTheme.typography.titleLarge,
        )
        // key(friend.uid) ties each row's expanded flag to the friend rather than to its position,
        // so removing one friend doesn't hand its open state to the next row.
        for (friend in friends) key(friend.uid) {
            var expanded by remember { mutableStateOf(false) }
            ui.skin.Button(label(friend), Mark.FRIENDS, !ui.work.busy,
                remember { { expanded = !expanded } })
            if (expanded) {
                Text("${friend.tag} · ${friend.soltazoXp} XP")
                val remove = stringResource(R.string.lid_remove)
                // Removal goes through a confirmation titled with the label and tag; only that
                // prompt's action removes by uid and reloads.
                ui.skin.Button(remove, Mark.REMOVE, !ui.work.busy, remember(ui, friend, remove) {
                    { ui.work.confirm = Prompt(label(friend) + " · " + friend.tag, remove, {
                        ui.removeFriend(friend)
                    }) }
                })
            }
        }
    })
}

/** Everything for the rewards screen: unclaimed achievements, messages and broadcasts.
 * Rewards are only offered when the game grants ones this app accepts; claimable
 * items sort first. */
private suspend fun inbox(ui: DrawerUi): Inbox {
    val prizes = mutableListOf<Prize>()
    val game = ui.id.game()
    // Granting needs an active game, a rewardTypes list that is null or non-empty (isEmpty() !=
    // true is true for null), and a grant_reward action; a null game fails the first test.
    val granting = game?.active == true &&
        game.rewardTypes?.isEmpty() != true && ui.id.actions.has("grant_reward")
    // Achievements with a reward are dropped entirely when rewards can't be granted or this app
    // doesn't accept them, while reward-free ones stay. An unclaimed achievement is listed, but
    // gets a claim only once unlocked, so a locked one shows as plain text.
    for (achievement in ui.id.achievements()) {
        val reward = achievement.reward
        if (reward != null && (
                !granting || !ui.id.acceptsReward(reward)
            )
        ) continue
        if (achievement.claimedAt == null) {
            prizes += Prize(
                if (achievement.xp > 0) {
                    "${achievement.title} · ${achievement.xp} XP"
                } else achievement.title,
                achievement.description,
                if (achievement.unlockedAt != null) {
                    { ui.id.claimAchievement(achievement.id) }
                } else null,
            )
        }
    }
    // Messages and broadcasts without a reward always show as read-only entries; rewarded ones
    // show only while claimable, so a claimed or unaccepted reward message is left out.
    for (message in ui.id.inbox()) {
        val reward = message.reward
        if (reward == null) {
            prizes += Prize(message.title, message.body, null)
            continue
        }
        if (granting && message.claimedAt == null && ui.id.acceptsReward(reward)) {
            prizes += Prize(message.title, message.body, {
                // checkNotNull turns a null claim result into an IllegalStateException thrown from
                // the claim call.
                checkNotNull(ui.id.claimMessage(message.id))
            })
        }
    }
    for (broadcast in ui.id.broadcasts()) {
        val reward = broadcast.reward
        if (reward == null) {
            prizes += Prize(broadcast.title, broadcast.body, null)
            continue
        }
        if (granting && !broadcast.claimed && ui.id.acceptsReward(reward)) {
            prizes += Prize(broadcast.title, broadcast.body, {
                checkNotNull(ui.id.claimBroadcast(broadcast.id))
            })
        }
    }
    // sortedBy on the Boolean puts false first, so entries with a claim lead. The sort is stable,
    // so each group keeps achievements, then messages, then broadcasts. The code box needs both
    // granting and the codes feature.
    return Inbox(
        prizes.sortedBy { it.claim == null },
        granting && ui.id.isEnabled("codes"),
    )
}

/** The reward screen: the promo-code box, when enabled, above the inbox. */
@Composable
fun DrawerUi.Rewards() {
    val ui = this
    val context = LocalContext.current
    ui.Load({ inbox(ui) }, loaded@{ inbox ->
        if (inbox.codes) {
            var code by remember { mutableStateOf("") }
            // Promo codes keep only their first 64 characters.
            ui.skin.Input(code, stringResource(R.string.lid_promo)) { code = it.take(64) }
            // Unlike adding a friend, the inbox is not reloaded; the result of claimCode is
            // shown in work.message.
            ui.Action(stringResource(R.string.lid_promo), Mark.REWARDS, code.isNotBlank(), remember(ui, context) {
                {
                    ui.claimRewardCode(context, code)
                }
            })
        }
        // The empty notice appears below the code box when no prizes are listed.
        if (inbox.prizes.isEmpty()) Text(stringResource(R.string.lid_empty))
        for (prize in inbox.prizes) {
            Text(prize.title, style = MaterialTheme.typography.titleMedium)
            prize.body?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
            // Only prizes with a claim get a button. After claiming, the refresh rebuilds the
            // inbox, and a claimed entry is filtered out there.
            if (prize.claim != null) {
                ui.Action(stringResource(R.string.lid_claim), Mark.REWARDS, run = remember(prize, ui, context) {
                    {
                        ui.claimPrize(prize, context)
                    }
                })
            }
        }
    })
}
