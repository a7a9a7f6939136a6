/*
 * Tests the player drawer's account, friends and rewards pages. Each test signs a player in on the
 * main scope and marks the first loom done so the title leads home. It then opens the drawer by
 * tapping the badge that shows that player's display name. Results are checked against SoltazoId
 * and the store rather than only the screen.
 */
package com.soltazo.loomwing

import co.soltazo.id.Player
import co.soltazo.id.compose.R as IdR
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The player drawer as the player opens it from home, on the Firebase stand-ins. */
@RunWith(RobolectricTestRunner::class)
class PlayerDrawerTest {
    private val graph = (RuntimeEnvironment.getApplication() as LoomwingApp).graph
    /**
     * A getter, so the kit is read from the graph on each use.
     */
    private val id get() = graph.soltazoId!!.id

    private fun Screen.str(res: Int) = activity.getString(res)

    /** Home, then the player's badge: the drawer's profile page. */
    private fun drawer(me: Player): Screen {
        onMain { graph.store.update { it.copy(firstLoomDone = true) } }
        val screen = Screen()
        screen.tap(screen.str(R.string.tap_to_begin))
        screen.tap(me.displayName)
        return screen
    }

    @Test
    fun theAccountPageRenamesThePlayer() {
        val me = onMain { signIn() }
        val screen = drawer(me)
        screen.tap(screen.str(IdR.string.lid_account))
        screen.type("Weaver Wren")
        screen.tap(screen.str(IdR.string.lid_save))
        assertTrue(screen.showsSoon(screen.str(IdR.string.lid_saved)))
        // reloadPlayer reads the stored profile, so this confirms the rename was saved and not
        // only shown.
        assertEquals("Weaver Wren", onMain { id.reloadPlayer() }.displayName)
    }

    @Test
    fun theFriendsPageSendsARequestByTag() {
        val other = onMain { signIn() }
        // The player signed in last is the current one, so the drawer belongs to this player.
        val me = onMain { signIn() }
        val screen = drawer(me)
        screen.tap(screen.str(IdR.string.lid_friends))
        // A lowercase tag is accepted because typed tags are cleaned before lookup.
        screen.type(other.tag.lowercase())
        screen.tap(screen.str(IdR.string.lid_add))
        assertTrue(screen.showsSoon(screen.str(IdR.string.lid_sent)))
        assertEquals(listOf(other.uid), onMain { id.friendRequests() }.second.map { it.to })
    }

    @Test
    fun theRewardsPageListsTheInbox() {
        val me = onMain { signIn() }
        // The inbox entry is written before the drawer opens, so the rewards page has it to list.
        onMain { id.db.document("players/${me.uid}/inbox/hello").set(mapOf("title" to "Welcome, weaver", "body" to "A note")).await() }
        val screen = drawer(me)
        screen.tap(screen.str(IdR.string.lid_rewards))
        assertTrue(screen.texts().toString(), screen.showsSoon("Welcome, weaver"))
    }
}
