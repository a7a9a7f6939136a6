package com.soltazo.loomwing

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.layout.LayoutInfo
import androidx.compose.ui.platform.ViewRootForTest
import com.soltazo.loomwing.core.CAMPAIGN
import com.soltazo.loomwing.core.Cause
import com.soltazo.loomwing.core.State
import com.soltazo.loomwing.game.LoomController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayTest {
    /** The controller PlayScreen is driving: the key of the board's swipe input. */
    private fun Screen.controller(): LoomController {
        fun views(v: View): Sequence<View> = sequenceOf(v) +
            ((v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { views(g.getChildAt(it)) } }.orEmpty())
        fun nodes(n: Any): Sequence<Any> = sequenceOf(n) +
            (n.javaClass.getMethod("getChildren\$ui_release").invoke(n) as List<*>).asSequence().flatMap { nodes(it!!) }
        val owner = views(activity.window.decorView).first { it is ViewRootForTest }
        val all = nodes(owner.javaClass.getMethod("getRoot").invoke(owner)!!).flatMap { (it as LayoutInfo).getModifierInfo() }
        return all.firstNotNullOf { m ->
            m.modifier.javaClass.declaredFields.firstNotNullOfOrNull { f -> f.isAccessible = true; f.get(m.modifier) as? LoomController }
        }
    }

    /** Weaves the whole board: the loom's own recount decides the clear; the frame loop then ends it. */
    private fun Screen.weaveAll(c: LoomController) {
        assertEquals(State.PLAYING, c.sim.state)
        c.sim.board.fill(1)
        c.sim.recount()
        idle(2500)
    }

    private fun Screen.str(id: Int) = activity.getString(id)

    @Test
    fun firstRunClearsTheFirstLoomAndSavesOnlyRisingMarks() {
        val screen = Screen()
        // On a first run the title leads straight into the first loom.
        screen.tap(screen.str(R.string.tap_to_begin))
        screen.idle(2500)
        val level = CAMPAIGN[0]
        val c = screen.controller()
        assertEquals(level.id, c.sim.level.id)
        screen.weaveAll(c)
        val first = c.sim.result!!
        var save = screen.saved { it.firstLoomDone }
        assertEquals(first.stars, save.stars[level.id])
        assertEquals(first.earned, save.best[level.id])
        assertEquals(1, save.stats.looms)
        listOf(R.string.woven, R.string.next_loom, R.string.retry, R.string.home)
            .forEach { assertTrue(screen.texts().toString(), screen.showsSoon(screen.str(it))) }

        // A worse clear of the same loom (one kite lost) keeps the stars and best already earned.
        screen.tap(screen.str(R.string.retry))
        val again = screen.controller()
        assertTrue(again !== c)
        screen.idle()
        assertTrue(again.sim.snap(Cause.SNAG, force = true))
        screen.weaveAll(again)
        val second = again.sim.result!!
        assertTrue("$first then $second", second.stars < first.stars && second.earned < first.earned)
        save = screen.saved { it.stats.looms == 2 }
        assertEquals(first.stars, save.stars[level.id])
        assertEquals(first.earned, save.best[level.id])
        assertEquals(1, save.stats.snaps)

        assertTrue(screen.showsSoon(screen.str(R.string.next_loom)))
        screen.tap(screen.str(R.string.next_loom))
        assertEquals(CAMPAIGN[1].id, screen.controller().sim.level.id)
    }

    @Test
    fun aLostLoomTalliesStatsOnlyAndLeadsHome() {
        val screen = Screen()
        // On a first run the title leads straight into the first loom.
        screen.tap(screen.str(R.string.tap_to_begin))
        screen.idle(2500)
        val c = screen.controller()
        var snaps = 0
        while (c.sim.state == State.PLAYING) { c.sim.snap(Cause.SNAG, force = true); snaps++ }
        assertEquals(State.OVER, c.sim.state)
        screen.idle(2500)
        val save = screen.saved { it.stats.snaps == snaps }
        assertEquals(0, save.stats.looms)
        assertTrue(save.stars.isEmpty() && save.best.isEmpty())
        assertFalse(save.firstLoomDone)
        listOf(R.string.fail_title, R.string.retry, R.string.home)
            .forEach { assertTrue(screen.texts().toString(), screen.showsSoon(screen.str(it))) }

        screen.tap(screen.str(R.string.home))
        assertTrue(screen.shows(screen.str(R.string.freeweave)))
    }
}
