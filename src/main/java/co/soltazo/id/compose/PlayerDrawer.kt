/*
 * Hosts a player drawer over the app's content and gives that content a callback, through a
 * composition local, to open the drawer at a given page. While a page is requested and a kit
 * exists, it shows a full-screen dialog with a panel that slides in from the start edge, driven by
 * one progress value from 0 to 1. Back steps out in order: first any pending confirmation, then a
 * sub-page back to PROFILE, then the drawer closes. Closing animates the panel out and only then
 * clears the request. While work or the cloud page is busy, back and close are both ignored.
 */
package co.soltazo.id.compose

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import co.soltazo.id.SoltazoIdKit
import co.soltazo.id.Player

/**
 * The default is a no-op lambda, so a call made outside any PlayerDrawerHost does nothing.
 */
val LocalOpenPlayerDrawer = staticCompositionLocalOf<(DrawerPage) -> Unit> { {} }

@Composable fun PlayerDrawerHost(
    kit: SoltazoIdKit?,
    skin: DrawerSkin,
    reduceMotion: Boolean,
    invitations: (() -> Unit)? = null,
    cloud: (@Composable (Player, (Boolean) -> Unit) -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    var requested by remember { mutableStateOf<DrawerPage?>(null) }
    // Remembered so the provided lambda keeps the same identity; a static local would recompose
    // all readers if it changed.
    val open: (DrawerPage) -> Unit = remember { { page -> requested = page } }
    // The content is composed before the early returns, so the app stays on screen whether or not
    // the drawer is open.
    CompositionLocalProvider(LocalOpenPlayerDrawer provides open, content)
    // Everything remembered below this return is dropped once the request is cleared, so each new
    // open starts at the requested page with closing false. A request made while the drawer is
    // already open does not change the page, because page is remembered without a key.
    val initial = requested ?: return
    // With a null kit nothing is shown, but the request stays set.
    if (kit == null) return
    val id = kit.id
    val player by id.player.collectAsState()
    val scope = rememberCoroutineScope()
    val pageState = remember { mutableStateOf(initial) }
    var page by pageState
    val closingState = remember { mutableStateOf(false) }
    var closing by closingState
    var cloudBusy by remember { mutableStateOf(false) }
    val genericError = stringResource(R.string.lid_error)
    // Remembered without keys, so it keeps the first scope and the first error text.
    val work = remember { DrawerWork(scope, genericError) }
    var playerRequest by remember { mutableIntStateOf(0) }
    var inviteAfterClose by remember { mutableStateOf(false) }
    // With reduce motion the panel starts fully open; otherwise it starts at 0 and the closing
    // effect animates it to 1 on first entry.
    val progress = remember { Animatable(if (reduceMotion) 1f else 0f) }
    val busy = work.busy || cloudBusy
    // Runs again whenever the player's uid changes, including to or from null, so a prompt or busy
    // flag left by the previous player is cleared.
    LaunchedEffect(player?.uid) { work.confirm = null; cloudBusy = false }
    LaunchedEffect(closing) {
        // This runs at first entry with closing false, which is the open animation. Opening takes
        // 245 ms and closing 175 ms; with reduce motion both snap.
        progress.animateTo(if (closing) 0f else 1f, if (reduceMotion) snap() else tween(if (closing) 175 else 245))
        // Clearing the request removes the dialog. Invitations run only after the panel has fully
        // left.
        if (closing) { requested = null; if (inviteAfterClose) invitations?.invoke() }
    }
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    val close = CloseDrawer(busy, closingState)
    val back = BackDrawer(busy, work, closingState, pageState)
    // System back and outside dismissal go through back(), not close(). The disabled platform
    // width and decor fitting let the panel span the screen and apply insets itself.
    Dialog(onDismissRequest = { back() }, properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        val source = remember { MutableInteractionSource() }
        Box(Modifier.fillMaxSize().imePadding()) {
            // A transparent layer fills the space behind the panel, and a tap on it closes the
            // drawer without a ripple.
            Box(Modifier.matchParentSize().clickable(interactionSource = source, indication = null) { close() })
            // At progress 1 the panel sits in place; at 0 it is shifted one full width off the
            // start edge. For example, progress .5 on a 400 px panel gives -200 px, or +200 px in
            // RTL. The width is 86% of the screen, capped at 480 dp.
            Column(Modifier.widthIn(max = 480.dp).fillMaxWidth(.86f).fillMaxHeight().graphicsLayer { translationX = (progress.value - 1f) * size.width * if (rtl) -1f else 1f }.pointerInput(Unit, TapHandler.handler).background(skin.paper).safeDrawingPadding().padding(horizontal = 14.dp, vertical = 8.dp)) {
                CompositionLocalProvider(LocalContentColor provides skin.ink) {
                    val title = if (page == DrawerPage.PROFILE) "Soltazo ID" else stringResource(page.title)
                    Row(Modifier.fillMaxWidth().semantics { paneTitle = title }, verticalAlignment = Alignment.CenterVertically) {
                        if (page != DrawerPage.PROFILE) skin.Corner(false, stringResource(R.string.lid_back)) { back() }
                        Text(title, Modifier.weight(1f).padding(horizontal = 8.dp), style = if (page == DrawerPage.PROFILE) MaterialTheme.typography.headlineMedium else MaterialTheme.typography.titleLarge)
                        skin.Corner(true, stringResource(R.string.lid_close)) { close() }
                    }
                    val current = player
                    if (current == null) {
                        val loading = remember { mutableStateOf(true) }
                        LaunchedEffect(playerRequest) { waitForPlayer(loading, id) }
                        // Retry bumps playerRequest, for example from 0 to 1, which restarts the
                        // load effect above.
                        if (loading.value) Text(stringResource(R.string.lid_busy)) else skin.Button(stringResource(R.string.lid_retry), Mark.CONFIRM, !busy) { playerRequest++ }
                    } else {
                        // Keyed by uid, so state remembered inside, such as scroll position,
                        // starts fresh when the player changes.
                        key(current.uid) {
                            val prompt = work.confirm
                            // A pending confirmation replaces the page. Otherwise, moving away
                            // from PROFILE slides the new page in from a fifth of its width on the
                            // right, or on the left in RTL. Returning comes from the other side.
                            if (prompt != null) {
                                Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(top = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                                    Text(prompt.body, style = MaterialTheme.typography.bodyLarge)
                                    skin.Button(stringResource(R.string.lid_cancel), Mark.CANCEL, !busy) { work.confirm = null }
                                    // The prompt is cleared before the action runs, so it cannot
                                    // be confirmed twice.
                                    skin.Button(prompt.label, Mark.CONFIRM, !busy) { work.confirm = null; work.run { runPrompt(prompt) } }
                                }
                            } else AnimatedContent(targetState = page, modifier = Modifier.weight(1f), label = "player pages", transitionSpec = {
                                val forward = targetState != DrawerPage.PROFILE
                                val sign = if (forward) 1 else -1
                                val direction = sign * if (rtl) -1 else 1
                                if (reduceMotion) EnterTransition.None togetherWith ExitTransition.None
                                else (slideInHorizontally(tween(190)) { direction * it / 5 } + fadeIn(tween(180))) togetherWith (fadeOut(tween(85)))
                            }) { screen ->
                                Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                                    // This is created anew on each composition of the page; it is
                                    // not remembered.
                                    val ui = DrawerUi(kit, current, skin, work)
                                    when (screen) {
                                        DrawerPage.PROFILE -> ui.Profile(cloud != null) { page = it; work.message = null }
                                        DrawerPage.ACCOUNT -> ui.Account()
                                        DrawerPage.REWARDS -> ui.Rewards()
                                        DrawerPage.GAMES -> ui.Games()
                                        // Friends gets a callback only when invitations exist. The
                                        // callback marks them to run after the close animation and
                                        // then closes.
                                        DrawerPage.FRIENDS -> ui.Friends(invitations?.let { { inviteAfterClose = true; close() } })
                                        // The host's cloud composable reports busy through this
                                        // setter, which blocks back and close. Guests also get a
                                        // button that leads to ACCOUNT.
                                        DrawerPage.CLOUD -> { cloud?.invoke(current) { cloudBusy = it }; if (current.isGuest) skin.Button(stringResource(R.string.lid_account), Mark.ACCOUNT, !busy) { page = DrawerPage.ACCOUNT } }
                                    }
                                }
                            }
                        }
                    }
                    // While work is busy, the generic busy text replaces any message.
                    val message = if (work.busy) stringResource(R.string.lid_busy) else work.message
                    // The polite live region lets screen readers announce status changes without
                    // interrupting.
                    if (message != null) Text(message, Modifier.semantics { liveRegion = LiveRegionMode.Polite }.padding(8.dp), color = skin.accent)
                }
            }
        }
    }
}

/** Close and back steps of the drawer, on the host's state. */
internal object DrawerSteps {
    fun close(busy: Boolean, closing: MutableState<Boolean>) { if (!busy) closing.value = true }
    fun back(busy: Boolean, work: DrawerWork, closing: MutableState<Boolean>, page: MutableState<DrawerPage>) {
        if (busy || closing.value) return
        // A confirmation is dismissed first. From a sub-page, back returns to PROFILE and clears
        // the message; on PROFILE, back closes the drawer.
        if (work.confirm != null) work.confirm = null else if (page.value == DrawerPage.PROFILE) close(busy, closing) else { page.value = DrawerPage.PROFILE; work.message = null }
    }
}
