/*
 * Routes save-data changes into the graph's store: update hands a transform to launch and returns
 * at once, while restoreProgress suspends until a cloud save is merged.
 */
package com.soltazo.loomwing.ui

import com.soltazo.loomwing.AppGraph
import com.soltazo.loomwing.data.ProgressBackup
import com.soltazo.loomwing.data.SaveData
import com.soltazo.loomwing.data.SocialLooms

/** Applies changes to the graph's save store; [update] runs them through [launch]. */
internal class Actions(private val graph: AppGraph, private val launch: (suspend () -> Unit) -> Unit) {

    suspend fun restoreProgress(uid: String, cloud: SaveData) {
        // The check throws IllegalStateException out of the store update if the signed-in uid
        // changed since the cloud save was fetched.
        graph.store.update { current ->
            // Only merge while the signed-in user is still the one the cloud save belongs to
            check(SocialLooms.uid() == uid)
            ProgressBackup.merge(current, cloud)
        }
    }

    fun update(transform: (SaveData) -> SaveData) {
        // Timing and error handling depend on the launch function passed in.
        launch { graph.store.update(transform) }
    }
}
