package com.soltazo.loomwing

import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.tooling.CompositionData
import androidx.compose.runtime.tooling.CompositionGroup
import androidx.compose.ui.layout.LayoutInfo
import androidx.compose.ui.platform.AbstractComposeView
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import co.soltazo.id.AgeBand
import co.soltazo.id.Player
import com.soltazo.loomwing.core.State
import com.soltazo.loomwing.data.SaveData
import com.soltazo.loomwing.game.LoomController
import java.time.Duration
import java.util.UUID
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog

private fun step(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Runs [block] on the app's main scope, moving the main looper until it ends. */
fun <T> onMain(block: suspend CoroutineScope.() -> T): T {
    val job = (RuntimeEnvironment.getApplication() as LoomwingApp).graph.scope.async(block = block)
    val end = System.currentTimeMillis() + 30_000
    while (!job.isCompleted) {
        check(System.currentTimeMillis() < end) { "timed out" }
        step(50)
        Thread.sleep(5)
    }
    return runBlocking { job.await() }
}

/** Signs [token]'s Google player in through the app's SoltazoId (made on first use) with [band]. */
suspend fun signIn(token: String = "player-${UUID.randomUUID()}", band: AgeBand = AgeBand.ADULT): Player {
    val id = (RuntimeEnvironment.getApplication() as LoomwingApp).graph.soltazoId!!.id
    id.signOut()
    id.signInWithGoogle(token)
    id.setAgeBand(band)
    return id.player.value!!
}

/** Starts MainActivity under Robolectric and reads or taps what its Compose tree shows. */
class Screen {
    init {
        // The app animates on every frame, so frames only run as the test moves the clock.
        ShadowChoreographer.setPaused(true)
        // Compose's main-thread dispatcher outlives a test: it still holds the earlier test's
        // Choreographer and flags for a frame and a message that Robolectric's reset dropped.
        // Point it at this test's Choreographer, clear the flags and let its queued work run.
        val ui = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        fun set(o: Any, name: String, value: Any) = o.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(o, value)
        set(ui, "choreographer", Choreographer.getInstance())
        set(ui.frameClock, "choreographer", Choreographer.getInstance())
        set(ui, "scheduledFrameDispatch", false)
        set(ui, "scheduledTrampolineDispatch", false)
        ui.dispatch(EmptyCoroutineContext, Runnable {})
        idle(100)
    }

    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    init { idle() }

    // In short steps: a screen change (NavHost's fade) needs frames from several separate idles to finish.
    fun idle(ms: Long = 1500) = repeat((ms / 100).toInt().coerceAtLeast(1)) { step(100) }

    /** The first [T] remembered in the activity's composition (e.g. AppRoot's NavHostController). */
    inline fun <reified T : Any> remembered(): T = remembered(T::class.java)

    fun <T : Any> remembered(type: Class<T>): T {
        fun field(o: Any, c: Class<*>, name: String) = c.getDeclaredField(name).apply { isAccessible = true }.get(o)
        val wrapped = field(activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0), AbstractComposeView::class.java, "composition")!!
        val composition = field(wrapped, wrapped.javaClass, "original")!!
        fun find(groups: Iterable<CompositionGroup>): T? = groups.firstNotNullOfOrNull {
            it.data.filterIsInstance(type).firstOrNull() ?: find(it.compositionGroups)
        }
        return checkNotNull(find((field(composition, composition.javaClass, "slotTable") as CompositionData).compositionGroups)) { "no ${type.simpleName} shown" }
    }

    private fun root(view: View): ViewRootForTest? = view as? ViewRootForTest
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }

    private fun nodes(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        // Open dialogs' windows first, the newest on top (the player drawer, confirmations), then the activity's.
        val windows = ShadowDialog.getShownDialogs().filter { it.isShowing }.reversed().map { it.window!! } + activity.window
        windows.mapNotNull { root(it.decorView) }.forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }

    private fun label(n: SemanticsNode): String = (n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()).joinToString(" ")

    fun texts(): List<String> = nodes().map(::label).filter { it.isNotBlank() }

    fun shows(text: String) = texts().any { text in it }

    /** Whether [done] holds within [steps] short steps, each giving work off the main thread real time before moving the clock. */
    fun waitFor(steps: Int = 300, done: () -> Boolean): Boolean {
        repeat(steps) { if (done()) return true; Thread.sleep(10); idle(100) }
        return false
    }

    /** Whether [text] shows within a few seconds (for work that ends off the main thread). */
    fun showsSoon(text: String) = waitFor(100) { shows(text) }

    /** Types [text] into the text field on top (the newest window's first). */
    fun type(text: String) {
        nodes().first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        idle()
    }

    /** Taps the nearest clickable node labelled [text] (else holding it), then lets the app settle. */
    fun tap(text: String) {
        val hit = nodes().let { all -> all.firstOrNull { label(it) == text } ?: all.first { text in label(it) } }
        var n: SemanticsNode? = hit
        while (n != null && SemanticsActions.OnClick !in n.config) n = n.parent
        val clickable = n ?: nodes().first { SemanticsActions.OnClick in it.config && it.children.any { c -> text in label(c) } }
        clickable.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** The app's save once [done] holds for it (the store writes off the main thread). */
    fun saved(done: (SaveData) -> Boolean): SaveData {
        val data = (activity.application as LoomwingApp).graph.store.data
        repeat(300) { data.value?.takeIf(done)?.let { return it }; Thread.sleep(10); idle(100) }
        error("save never reached the expected state: ${data.value}")
    }

    /** The controller PlayScreen is driving: the key of the board's swipe input. */
    fun controller(): LoomController {
        fun nodes(n: Any): Sequence<Any> = sequenceOf(n) +
            (n.javaClass.getMethod("getChildren\$ui_release").invoke(n) as List<*>).asSequence().flatMap { nodes(it!!) }
        val owner = root(activity.window.decorView)!!
        val all = nodes(owner.javaClass.getMethod("getRoot").invoke(owner)!!).flatMap { (it as LayoutInfo).getModifierInfo() }
        return all.firstNotNullOf { m ->
            m.modifier.javaClass.declaredFields.firstNotNullOfOrNull { f -> f.isAccessible = true; f.get(m.modifier) as? LoomController }
        }
    }

    /** Weaves the whole board once the intro hands over: the loom's own recount decides the clear; the frame loop then ends it. */
    fun weaveAll(c: LoomController) {
        waitFor { c.sim.state == State.PLAYING }
        assertEquals(State.PLAYING, c.sim.state)
        c.sim.board.fill(1)
        c.sim.recount()
        idle(2500)
    }
}
