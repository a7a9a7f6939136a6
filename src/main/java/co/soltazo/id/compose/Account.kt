/*
 * Builds the drawer's profile pages as composable extensions on DrawerUi. Profile shows a level
 * bar and navigation buttons, Account handles renaming, linking, activity sharing, sign-out and
 * deletion, and Games lists the player's other games. Profile reads its XP-per-level, friends flag
 * and games list once, and keeps its defaults if that read fails. Sign-out, account switching and
 * deletion are wrapped in a Prompt assigned to work.confirm rather than called inline.
 */
package co.soltazo.id.compose

import androidx.activity.compose.LocalActivity
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import co.soltazo.id.AgeBand
import co.soltazo.id.ConflictChoice
import co.soltazo.id.DeleteAccountStatus
import co.soltazo.id.SoltazoGoogleSignIn
import co.soltazo.id.SignInResult
import co.soltazo.id.deleteAccount
import com.google.firebase.auth.GoogleAuthProvider
import kotlinx.coroutines.tasks.await

/** Profile home screen. */
@Composable
internal fun DrawerUi.Profile(hasCloud: Boolean, go: (DrawerPage) -> Unit) {
    // Defaults to 100 XP per level until the registry supplies a value, and is held as state so
    // the bar recomposes when that value arrives.
    val perLevel = remember { mutableLongStateOf(100L) }
    var friends by remember { mutableStateOf(true) }
    var games by remember { mutableStateOf(false) }
    // Keyed on Unit, so it runs once per entry into composition; runCatching stops at the first
    // failure, which keeps the defaults for that step and every later one but keeps earlier
    // assignments that succeeded.
    LaunchedEffect(Unit) {
        runCatching {
            val registry = id.registry()
            // coerceAtLeast(1) keeps the divisor nonzero, and a missing or non-numeric value gives
            // 100.
            perLevel.longValue = (registry["soltazoLevelXp"] as? Number)?.toLong()?.coerceAtLeast(1) ?: 100
            friends = id.isEnabled("friends")
            games = id.otherGames().isNotEmpty()
        }
    }
    // Negative XP counts as 0; with 250 XP and 100 per level, the level is 250 / 100 + 1 = 3, the
    // label reads 50 / 100 XP and the bar fraction is 0.5.
    val total = player.soltazoXp.coerceAtLeast(0)
    skin.Portrait(
        player,
        stringResource(R.string.lid_level, (total / perLevel.longValue + 1)),
        "${total % perLevel.longValue} / ${perLevel.longValue} XP",
        (total % perLevel.longValue).toFloat() / perLevel.longValue,
    )
    if (friends) skin.Button(stringResource(R.string.lid_friends), Mark.FRIENDS, true) { go(DrawerPage.FRIENDS) }
    skin.Button(stringResource(R.string.lid_rewards), Mark.REWARDS, true) { go(DrawerPage.REWARDS) }
    if (hasCloud) skin.Button(stringResource(R.string.lid_cloud), Mark.CLOUD, true) { go(DrawerPage.CLOUD) }
    // A guest sees the link label only when a web client id is configured, since linking needs it.
    skin.Button(stringResource(if (player.isGuest && kit.config.webClientId.isNotBlank()) R.string.lid_link else R.string.lid_account), Mark.ACCOUNT, true) { go(DrawerPage.ACCOUNT) }
    if (games) skin.Button(stringResource(R.string.lid_games), Mark.GAMES, true) { go(DrawerPage.GAMES) }
}

/** Edit name and privacy, then link or delete an account. */
@Composable
internal fun DrawerUi.Account() {
    val context = LocalContext.current
    // Without a hosting activity nothing is drawn, because the Google token request needs one.
    val activity = LocalActivity.current ?: return
    // Keyed on displayName, so the draft resets whenever the saved name changes.
    var name by remember(player.displayName) { mutableStateOf(player.displayName) }
    val webClientId = kit.config.webClientId
    Text(stringResource(R.string.lid_name))
    skin.Input(name, stringResource(R.string.lid_name)) { name = it.take(24) }
    // Shown only when the trimmed draft differs from the saved name, and enabled only for
    // non-blank input.
    if (name.trim() != player.displayName) Action(stringResource(R.string.lid_save), Mark.CONFIRM, name.isNotBlank()) {
        id.updateProfile(name.trim())
        work.message = context.getString(R.string.lid_saved)
    }
    if (player.isGuest && webClientId.isNotBlank()) Action(stringResource(R.string.lid_link), Mark.LINK) {
        // A null token ends the action without signing in.
        val idToken = SoltazoGoogleSignIn.idToken(activity, webClientId, false) ?: return@Action
        checkAccount()
        val result = id.signInWithGoogle(idToken)
        // On a conflict the user is asked to switch, and confirming resolves it with USE_EXISTING.
        if (result is SignInResult.Conflict) work.confirm = Prompt(
            context.getString(R.string.lid_conflict),
            context.getString(R.string.lid_switch),
        ) {
            checkAccount()
            id.resolveConflict(result, ConflictChoice.USE_EXISTING)
        }
    } else if (!player.isGuest) Text(stringResource(R.string.lid_linked))
    // The sharing toggle is offered only for the TEEN and ADULT age bands.
    Load({ id.getAgeBand() }) { age ->
        if (age == AgeBand.TEEN || age == AgeBand.ADULT) Action(
            stringResource(if (player.shareActivity) R.string.lid_hide else R.string.lid_show),
            Mark.FRIENDS,
        ) {
            id.setShareActivity(!player.shareActivity)
            work.message = context.getString(R.string.lid_saved)
        }
    }
    if (!player.isGuest) {
        val title = stringResource(R.string.lid_logout)
        skin.Button(title, Mark.CANCEL, !work.busy) {
            work.confirm = Prompt(context.getString(R.string.lid_logout_note), title) {
                checkAccount(); id.signOut(); kit.refresh()
            }
        }
    }
    val title = stringResource(R.string.lid_delete)
    skin.Button(title, Mark.REMOVE, !work.busy) {
        work.confirm = Prompt(
            context.getString(R.string.lid_delete_note, context.applicationInfo.loadLabel(context.packageManager)),
            title,
        ) {
            checkAccount()
            // A signed-in player must re-authenticate with a fresh Google token first; a null
            // token returns without deleting, and a blank web client id throws from check.
            if (!player.isGuest) {
                check(webClientId.isNotBlank())
                val idToken = SoltazoGoogleSignIn.idToken(activity, webClientId, false) ?: return@Prompt
                checkAccount()
                checkNotNull(id.auth.currentUser).reauthenticate(GoogleAuthProvider.getCredential(idToken, null)).await()
            }
            checkAccount()
            // Any status other than DELETED throws, so kit.refresh is reached only after a
            // successful delete.
            check(id.deleteAccount() == DeleteAccountStatus.DELETED)
            kit.refresh()
        }
    }
}

/** Lists the player's other games and opens the chosen one. */
@Composable
internal fun DrawerUi.Games() {
    // Each game gets a button that opens it by its id.
    Load({ id.otherGames() }) { games ->
        games.forEach { game -> Action(game.name, Mark.GAMES) { kit.openGame(game.id) } }
    }
}
