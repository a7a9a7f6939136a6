/*
 * Plays looms through the real UI and checks what the save keeps. Each test starts MainActivity
 * through Screen, taps labels, takes the running LoomController and forces an outcome with
 * sim.snap or weaveAll. The store writes off the main thread, so every check polls saved until the
 * expected state appears. The tests cover the first clear, a worse retry, a lost loom, and
 * separate records for free, daily and weekly play.
 */
package com.soltazo.loomwing

import androidx.navigation.NavHostController
import com.soltazo.loomwing.core.CAMPAIGN
import com.soltazo.loomwing.core.Cause
import com.soltazo.loomwing.core.Mode
import com.soltazo.loomwing.core.State
import com.soltazo.loomwing.core.WeeklyLooms
import com.soltazo.loomwing.ui.Routes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlayTest {
    private fun Screen.str(id: Int) = activity.getString(id)

    @Test
    fun firstRunClearsTheFirstLoomAndSavesOnlyRisingMarks() {
        val screen = Screen()
        // On a first run the title leads straight into the first loom.
        screen.tap(screen.str(R.string.tap_to_begin))
        // Gives the move into the loom 2.5 s of clock before its controller is looked up.
        screen.idle(2500)
        val level = CAMPAIGN[0]
        val c = screen.controller()
        assertEquals(level.id, c.sim.level.id)
        screen.weaveAll(c)
        val first = c.sim.result!!
        // firstLoomDone turning true marks that the clear has been written.
        var save = screen.saved { it.firstLoomDone }
        assertEquals(first.stars, save.stars[level.id])
        assertEquals(first.earned, save.best[level.id])
        assertEquals(1, save.stats.looms)
        listOf(R.string.woven, R.string.next_loom, R.string.retry, R.string.home)
            .forEach { assertTrue(screen.texts().toString(), screen.showsSoon(screen.str(it))) }

        // A worse clear of the same loom (one kite lost) keeps the stars and best already earned.
        screen.tap(screen.str(R.string.retry))
        val again = screen.controller()
        // Retry builds a fresh controller, so the old reference must not be reused.
        assertTrue(again !== c)
        screen.idle()
        // A forced snag loses one kite, which costs stars and score on the clear that follows.
        assertTrue(again.sim.snap(Cause.SNAG, force = true))
        screen.weaveAll(again)
        val second = again.sim.result!!
        assertTrue("$first then $second", second.stars < first.stars && second.earned < first.earned)
        // Every clear adds to stats.looms, even one that sets no new mark.
        save = screen.saved { it.stats.looms == 2 }
        assertEquals(first.stars, save.stars[level.id])
        assertEquals(first.earned, save.best[level.id])
        assertEquals(1, save.stats.snaps)

        assertTrue(screen.showsSoon(screen.str(R.string.next_loom)))
        screen.tap(screen.str(R.string.next_loom))
        // Next loom moves on to the second campaign loom.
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
        // Snaps are counted so the save check below can wait for exactly that tally.
        while (c.sim.state == State.PLAYING) { c.sim.snap(Cause.SNAG, force = true); snaps++ }
        assertEquals(State.OVER, c.sim.state)
        screen.idle(2500)
        val save = screen.saved { it.stats.snaps == snaps }
        // A loss adds snaps only: no clear, no marks, and the first loom stays unfinished.
        assertEquals(0, save.stats.looms)
        assertTrue(save.stars.isEmpty() && save.best.isEmpty())
        assertFalse(save.firstLoomDone)
        listOf(R.string.fail_title, R.string.retry, R.string.home)
            .forEach { assertTrue(screen.texts().toString(), screen.showsSoon(screen.str(it))) }

        screen.tap(screen.str(R.string.home))
        assertTrue(screen.shows(screen.str(R.string.freeweave)))
    }

    /** Free weave, the daily loom and a weekly loom each keep their own record once cleared. */
    @Test
    fun freeDailyAndWeeklyClearsKeepTheirOwnRecords() {
        // With the first loom marked done, the title leads home instead of into the first loom.
        onMain { (RuntimeEnvironment.getApplication() as LoomwingApp).graph.store.update { it.copy(firstLoomDone = true) } }
        val screen = Screen()
        screen.tap(screen.str(R.string.tap_to_begin))
        screen.tap(screen.str(R.string.freeweave))
        screen.weaveAll(screen.controller())
        // Free weave keeps its own depth and high score, outside the per-level maps.
        assertTrue(screen.saved { it.freeBestDepth > 0 }.freeHigh > 0)

        val nav = screen.remembered<NavHostController>()
        // Navigating directly reaches the weekly page, where the daily loom's tile is tapped.
        nav.navigate(Routes.WEEKLY)
        screen.idle()
        screen.tap(screen.str(R.string.daily_title))
        val daily = screen.controller().also { screen.weaveAll(it) }.sim.level.id
        // The daily clear is stored in weeklyStars under its level id.
        screen.saved { (it.weeklyStars[daily] ?: 0) > 0 }

        nav.navigate(Routes.play(Mode.WEEKLY, 0))
        screen.idle()
        val weekly = screen.controller().also { screen.weaveAll(it) }.sim.level.id
        // Weekly index 0 maps to WeeklyLooms.id(0).
        assertEquals(WeeklyLooms.id(0), weekly)
        screen.saved { (it.weeklyStars[weekly] ?: 0) > 0 }
    }
}
