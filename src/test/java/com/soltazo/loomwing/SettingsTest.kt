/*
 * Reaches the settings screen from home over a save seeded with firstLoomDone and three stars on
 * the first campaign loom. One test flips the effects toggle and resets the save, checking that
 * the toggle survives while progress is wiped; the other signs in with Google, backs the save up
 * through the drawer's cloud page, clears the stars and restores them.
 */
package com.soltazo.loomwing

import com.soltazo.loomwing.core.CAMPAIGN
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The settings screen as the player reaches it from home, over a save with one starred loom. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val graph = (RuntimeEnvironment.getApplication() as LoomwingApp).graph
    /**
     * One loom with 3 stars, seeded before each Screen and expected back after a cloud restore.
     */
    private val stars = mapOf(CAMPAIGN[0].id to 3)

    /**
     * The extra args fill a format string, as cloud_preview needs.
     */
    private fun Screen.str(id: Int, vararg args: Any) = activity.getString(id, *args)

    private fun settings(): Screen {
        // Seeded before the Screen starts, so the title leads home and the save already holds the
        // stars.
        onMain { graph.store.update { it.copy(firstLoomDone = true, stars = stars) } }
        val screen = Screen()
        screen.tap(screen.str(R.string.tap_to_begin))
        screen.tap(screen.str(R.string.settings))
        return screen
    }

    @Test
    fun aToggleIsSavedAndAResetKeepsOnlyTheSettings() {
        val screen = settings()
        // The current sfx flag is read from the save so the test works whichever way it starts.
        val sfx = screen.saved { true }.settings.sfx
        screen.tap(screen.str(R.string.set_effects))
        assertEquals(!sfx, screen.saved { it.settings.sfx != sfx }.settings.sfx)

        screen.tap(screen.str(R.string.set_help))
        screen.tap(screen.str(R.string.set_reset))
        assertTrue(screen.shows(screen.str(R.string.set_reset_confirm)))
        screen.tap(screen.str(R.string.set_reset_yes))
        // The reset is seen once the stars are empty; firstLoomDone is cleared too, yet sfx keeps
        // its flipped value.
        val save = screen.saved { it.stars.isEmpty() }
        assertFalse(save.firstLoomDone)
        assertEquals(!sfx, save.settings.sfx)
    }

    /** The cloud page of the player drawer, opened from the Soltazo ID tab, backs up and restores the save. */
    @Test
    fun theCloudPageBacksUpAndRestoresTheSave() {
        val id = graph.soltazoId!!.id
        // A Google sign-in is made before the Screen starts, as the cloud page needs a signed-in
        // player.
        onMain { id.signOut(); id.signInWithGoogle("settings-${UUID.randomUUID()}") }
        val screen = settings()
        screen.tap(screen.str(R.string.soltazo_id))
        screen.tap(screen.str(co.soltazo.id.compose.R.string.lid_cloud))
        screen.tap(screen.str(R.string.cloud_save))
        assertTrue(screen.texts().toString(), screen.showsSoon(screen.str(R.string.cloud_done)))

        // Clearing the stars locally after the backup makes the restore visibly bring them back.
        onMain { graph.store.update { it.copy(stars = emptyMap()) } }
        screen.tap(screen.str(R.string.cloud_restore))
        // The preview must show cloud_preview filled with 3 and 0 before the restore is confirmed.
        assertTrue(screen.texts().toString(), screen.showsSoon(screen.str(R.string.cloud_preview, 3, 0)))
        screen.tap(screen.str(R.string.cloud_confirm))
        // The restored stars must equal the seeded map exactly.
        assertEquals(stars, screen.saved { it.stars.isNotEmpty() }.stars)
        assertTrue(screen.showsSoon(screen.str(R.string.cloud_merge)))
    }
}
