/*
 * Process-wide slot for the made design being played: only start() can write it, clearing
 * SocialPlay first and then storing the id, the design and the level Maker builds.
 */
package com.soltazo.loomwing.ui.screens

import com.soltazo.loomwing.core.Design
import com.soltazo.loomwing.core.Level
import com.soltazo.loomwing.core.Maker

// Shared slot for the made design being played; start() also builds its [Level].
object MadePlay {
    var id: String? = null
        private set
    var design: Design? = null
        private set
    var level: Level? = null
        private set
    fun start(
        id: String,
        d: Design,
    ) {
        SocialPlay.clear()
        this.id = id
        this.design = d
        level = Maker.level(d)
    }
}
