/*
 * Holds every input a duel finish needs and, when finish is called, passes them in declaration
 * order to finishDuel.
 */
package com.soltazo.loomwing.ui.screens

import androidx.navigation.NavHostController

import com.soltazo.loomwing.AppGraph
import com.soltazo.loomwing.core.Level
import com.soltazo.loomwing.core.Run
import com.soltazo.loomwing.game.LoomController
import com.soltazo.loomwing.ui.Actions

private class FinishDuelTask(
    private val graph: AppGraph,
    private val actions: Actions,
    private val controller: LoomController,
    private val level: Level,
    private val run: Run,
    private val nav: NavHostController,
    private val target: SocialPlay.Target,
) {
    /**
     * Suspends until finishDuel returns, so it must be called from a coroutine or another suspend
     * function.
     */
    suspend fun finish() {
        finishDuel(graph, actions, controller, level, run, nav, target)
    }
}
