/*
 * Visits each listed route on one shared Screen through its NavHostController and checks that a
 * string of that route's own shows. Failures are collected rather than thrown, so a single run
 * reports every broken screen, and the Screen is rebuilt after any exception.
 */
package com.soltazo.loomwing

import androidx.navigation.NavHostController
import co.soltazo.id.AgeBand
import com.soltazo.loomwing.ui.Routes
import com.soltazo.loomwing.ui.chapterTag
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /** Opens every route but play and social-draft, each showing one of its own strings; all failures are listed together. */
    @Test
    fun everyScreenOpensWithItsOwnText() {
        // Each route is paired with a string resource id; chapterTag(0) supplies the id for the
        // first chapter, and the weekly-invite route is written out as raw path segments.
        val routes = listOf(
            Routes.TITLE to R.string.tap_to_begin,
            Routes.HOME to R.string.looms,
            Routes.chapter(0) to chapterTag(0),
            Routes.HOWTO to R.string.ht_1_t,
            Routes.STATS to R.string.st_looms,
            Routes.WEEKLY to R.string.weekly_description,
            Routes.SETTINGS to R.string.set_game,
            Routes.MAKER to R.string.maker,
            Routes.makerEdit("screens-test") to R.string.maker_test,
            Routes.social() to R.string.social_join_level,
            Routes.social("mine") to R.string.social_no_levels,
            Routes.social("duels") to R.string.social_join_duel,
            Routes.social("invitations") to R.string.social_no_invites,
            "weekly-invite/0/60000/1200/100" to R.string.social_duels_tab,
        )
        // A new adult guest, so the social lists are readable and empty.
        val id = (RuntimeEnvironment.getApplication() as LoomwingApp).graph.soltazoId!!.id
        // Signing out and then calling ready leaves a new guest, made adult so the social screens
        // open.
        onMain { id.signOut(); id.ready(); id.setAgeBand(AgeBand.ADULT) }
        val failures = mutableListOf<String>()
        var screen: Screen? = null
        for ((route, text) in routes) {
            try {
                // The Screen is made lazily, on the first route or the first one after a failure,
                // and reused otherwise.
                val s = screen ?: Screen().also { screen = it }
                // TITLE needs no navigation, as the Screen already starts on it.
                if (route != Routes.TITLE) s.remembered<NavHostController>().navigate(route)
                s.idle()
                val want = s.activity.getString(text)
                // shows matches substrings, so the string may sit inside a longer label; the
                // failure lists every text on screen.
                if (!s.shows(want)) failures += "$route does not show \"$want\": ${s.texts()}"
            } catch (e: Throwable) {
                failures += "$route: $e"
                // A failed composition is not reused.
                screen = null
            }
        }
        // All failures are joined into the one assertion message.
        assertTrue(failures.joinToString("\n"), failures.isEmpty())
    }
}
