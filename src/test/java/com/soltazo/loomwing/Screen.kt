package com.soltazo.loomwing

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

/** Starts MainActivity under Robolectric and reads or taps what its Compose tree shows. */
class Screen {
    // The app animates on every frame, so frames only run as the test moves the clock.
    init { ShadowChoreographer.setPaused(true) }

    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    init { idle() }

    fun idle(ms: Long = 1500) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun root(view: View): ViewRootForTest? = view as? ViewRootForTest
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }

    private fun nodes(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        walk(root(activity.window.decorView)!!.semanticsOwner.unmergedRootSemanticsNode)
        return out
    }

    private fun label(n: SemanticsNode): String = (n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()).joinToString(" ")

    fun texts(): List<String> = nodes().map(::label).filter { it.isNotBlank() }

    fun shows(text: String) = texts().any { text in it }

    /** Taps the nearest clickable node holding [text], then lets the app settle. */
    fun tap(text: String) {
        val hit = nodes().first { text in label(it) }
        var n: SemanticsNode? = hit
        while (n != null && SemanticsActions.OnClick !in n.config) n = n.parent
        val clickable = n ?: nodes().first { SemanticsActions.OnClick in it.config && it.children.any { c -> text in label(c) } }
        clickable.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }
}
