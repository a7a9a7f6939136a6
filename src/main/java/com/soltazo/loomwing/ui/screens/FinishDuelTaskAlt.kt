/*
 * Captures the graph, actions, controller, level, run, navigator and target, then forwards all
 * seven unchanged to finishDuel when finish runs.
 */
package com.soltazo.loomwing.ui.screens

import androidx.navigation.NavHostController

import com.soltazo.loomwing.AppGraph
import com.soltazo.loomwing.core.Level
import com.soltazo.loomwing.core.Run
import com.soltazo.loomwing.game.LoomController
import com.soltazo.loomwing.ui.Actions

private class FinishDuelTaskAlt(
    private val graph: AppGraph,
    private val actions: Actions,
    private val controller: LoomController,
    private val level: Level,
    private val run: Run,
    private val nav: NavHostController,
    private val target: SocialPlay.Target,
) {
    /**
     * Being suspend, it can only run inside a coroutine, and it ends when finishDuel ends.
     */
    suspend fun finish() {
        finishDuel(graph, actions, controller, level, run, nav, target)
    }
}
