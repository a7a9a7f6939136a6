package com.soltazo.loomwing.ui.screens

import com.soltazo.loomwing.core.Dir
import com.soltazo.loomwing.core.Loom
import com.soltazo.loomwing.game.LoomController

// One tutorial page.
internal class Page(
    val title: Int,
    val body: Int,
    val setup: () -> Loom,
    val demo: List<Pair<Dir, Int>>,
    val done: (LoomController) -> Boolean,
)
