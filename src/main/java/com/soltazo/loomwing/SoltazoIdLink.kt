/*
 * Starts the optional sign-in kit for this game and keeps the player's public progress in step
 * with the save. The config is local: its Firebase project is the in-memory stand-in in stubs/,
 * so sign-in, friends, clubs and the cloud page run on this machine alone. A blank config gives
 * null and the game runs without the kit.
 */
package com.soltazo.loomwing

import android.app.Application
import android.util.Log
import co.soltazo.id.SoltazoIdKit
import com.soltazo.loomwing.data.SaveData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

object SoltazoIdLink {
    /** Local project of the Firebase stand-in; an empty web client id turns Google sign-in off. */
    val config = SoltazoIdKit.Config(
        apiKey = "local",
        appId = "1:0:android:loomwing",
        projectId = "loomwing-local",
        webClientId = "",
    )

    fun start(app: Application, scope: CoroutineScope, data: Flow<SaveData?>): SoltazoIdKit? {
        val kit = SoltazoIdKit.init(
            app, config, gameId = "loomwing",
            logger = { message, error -> Log.w("SoltazoId", message, error) },
        ) ?: return null
        scope.launch {
            data.filterNotNull()
                .map { mapOf<String, Any>("level" to it.weaverLevel, "stars" to it.totalStars) }
                .distinctUntilChanged()
                .collect { kit.publish(it) }
        }
        return kit
    }
}
