/*
 * Keeps one shared online target in a singleton, where startLevel and startDuel overwrite it and
 * clear resets it to null.
 */
package com.soltazo.loomwing.ui.screens

import com.soltazo.loomwing.core.Weave
import com.soltazo.loomwing.data.SharedDuel
import com.soltazo.loomwing.data.SharedLevel

object SocialPlay {
    data class Target(val kind: String, val code: String, val uid: String, val board: Weave? = null)

    var target: Target? = null
        private set

    fun startLevel(level: SharedLevel, uid: String) {
        // Level starts also launch MadePlay under an "online-" key, so code AB12 becomes
        // online-AB12.
        MadePlay.start("online-${level.code}", level.design)
        target = Target("level", level.code, uid)
    }

    fun startDuel(duel: SharedDuel, uid: String) {
        target = Target("duel", duel.code, uid, duel.duel)
    }

    fun clear() {
        target = null
    }
}
