package com.soltazo.loomwing

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /** Starts the launcher Activity through LoomwingApp; prints and saves what the title screen shows. */
    @Test
    fun appStartsOnTheTitleScreen() {
        val screen = Screen()
        val shown = screen.texts()
        println(shown.joinToString("\n", "Title screen shows:\n"))
        File("target/title-screen.txt").apply { parentFile.mkdirs() }.writeText(shown.joinToString("\n"))
        // The title is laid out one letter per Display, each drawn in three layered texts.
        val title = shown.filter { it.length == 1 }.chunked(3).joinToString("") { it.first() }
        assertEquals(screen.activity.getString(R.string.app_name), title)
        assertTrue(screen.shows(screen.activity.getString(R.string.tap_to_begin)))
    }
}
