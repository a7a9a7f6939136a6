package com.soltazo.loomwing

import androidx.navigation.NavHostController
import com.soltazo.loomwing.core.Design
import com.soltazo.loomwing.core.Maker
import com.soltazo.loomwing.data.MadeLoom
import com.soltazo.loomwing.data.MadeShelf
import com.soltazo.loomwing.ui.Routes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The maker's shelf as the player reaches it: title, home, the maker tile. */
@RunWith(RobolectricTestRunner::class)
class MakerTest {
    private val graph = (RuntimeEnvironment.getApplication() as LoomwingApp).graph

    private fun Screen.str(id: Int) = activity.getString(id)

    private fun Screen.route() = remembered<NavHostController>().currentBackStackEntry?.destination?.route

    /** Starts past the first loom with [made] on the shelf, and opens the maker from home. */
    private fun shelf(made: List<MadeLoom>): Screen {
        onMain { graph.store.update { it.copy(firstLoomDone = true, made = made) } }
        val screen = Screen()
        screen.tap(screen.str(R.string.tap_to_begin))
        screen.tap(screen.str(R.string.maker))
        assertEquals(Routes.MAKER, screen.route())
        return screen
    }

    @Test
    fun aNewLoomOpensInTheEditorAndABlankOneIsDroppedOnBack() {
        val screen = shelf(emptyList())
        assertTrue(screen.shows(screen.str(R.string.maker_empty)))
        screen.tap(screen.str(R.string.maker_new))
        val made = screen.saved { it.made.size == 1 }.made.single()
        assertEquals(Routes.MAKER_EDIT, screen.route())
        assertTrue(made.mine && MadeShelf.design(made) == Design())
        screen.activity.onBackPressedDispatcher.onBackPressed()
        screen.idle()
        screen.saved { it.made.isEmpty() }
        assertTrue(screen.shows(screen.str(R.string.maker_empty)))
    }

    @Test
    fun shelfRowsShareCopyDeleteOnTheSecondTapAndPlay() {
        val mine = Design(name = "Mine")
        val gift = Design(name = "Gift", snags = 3)
        val screen = shelf(listOf(
            MadeLoom("own", Maker.encode(mine), true, wovenKey = Maker.key(mine)),
            MadeLoom("gift", Maker.encode(gift), false),
        ))
        // A woven loom of my own can be shared: it opens its social draft.
        screen.tap(screen.str(R.string.maker_share))
        assertEquals(Routes.SOCIAL_DRAFT, screen.route())
        screen.activity.onBackPressedDispatcher.onBackPressed()
        screen.idle()

        // A shared loom is edited as a copy of my own.
        screen.tap(screen.str(R.string.maker_edit_copy))
        val copy = screen.saved { it.made.size == 3 }.made.first()
        assertTrue(copy.mine && copy.id !in setOf("own", "gift") && MadeShelf.design(copy) == gift)
        assertEquals(copy.id, screen.remembered<NavHostController>().currentBackStackEntry?.arguments?.getString("id"))
        screen.activity.onBackPressedDispatcher.onBackPressed()
        screen.idle()

        // The first tap only arms the delete; the second removes that loom.
        screen.tap(screen.str(R.string.maker_delete))
        assertTrue(screen.shows(screen.str(R.string.maker_delete_confirm)))
        assertEquals(3, screen.saved { true }.made.size)
        screen.tap(screen.str(R.string.maker_delete_confirm))
        assertEquals(listOf("own", "gift"), screen.saved { it.made.size == 2 }.made.map { it.id })

        // Play weaves my loom as made; a clear is kept on its shelf entry.
        screen.tap(screen.str(R.string.play))
        assertEquals(Routes.PLAY, screen.route())
        screen.weaveAll(screen.controller())
        assertTrue(screen.saved { s -> s.made.first { it.id == "own" }.stars > 0 }.made.first { it.id == "own" }.best > 0)
    }

    @Test
    fun aFullShelfShowsTheNoteInsteadOfANewLoom() {
        val full = (0 until 40).map { MadeLoom("m$it", Maker.encode(Design(name = "L$it")), true) }
        val screen = shelf(full)
        screen.tap(screen.str(R.string.maker_new))
        assertTrue(screen.shows(screen.str(R.string.maker_full)))
        assertEquals(Routes.MAKER, screen.route())
        assertEquals(40, screen.saved { true }.made.size)
    }
}
