/*
 * Builds the app's shared objects once and wires them together: save store, sound, optional
 * sign-in kit and social outbox. The outbox is resumed on each player emission and each return to
 * the foreground, and told of each available default network. Saved settings are pushed into sound
 * and haptics whenever the store emits.
 */
package com.soltazo.loomwing

import android.app.Application
import android.net.ConnectivityManager
import android.net.Network
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import co.soltazo.id.SoltazoIdKit
import com.soltazo.loomwing.audio.Haptics
import com.soltazo.loomwing.audio.Sound
import com.soltazo.loomwing.data.LoomCloud
import com.soltazo.loomwing.data.SaveStore
import com.soltazo.loomwing.data.SocialOutbox
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

/** Manual DI: one of everything. */
class AppGraph(app: Application) {
    /**
     * SupervisorJob keeps one failed child from cancelling the other collectors launched here.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * The store gets its own IO scope, separate from the main-thread scope above.
     */
    val store = SaveStore(app, CoroutineScope(SupervisorJob() + Dispatchers.IO))
    val sound = Sound(app)

    /** Sign-in / cloud sync; null when unavailable. */
    val soltazoId: SoltazoIdKit? = SoltazoIdLink.start(app, scope, store.data)

    /** Queues social sends offline and flushes them when back online or signed in. */
    val socialOutbox = SocialOutbox(store, scope)

    init {
        // Runs only when the kit and its id exist; otherwise no deletion hook, player collector or
        // network callback is set.
        soltazoId?.id?.let { id ->
            id.setBeforeAccountDeletion { clearedUid ->
                socialOutbox.prepareDeletion(clearedUid)
                val user = id.auth.currentUser
                // Cloud data is erased only for a signed-in, non-anonymous user.
                if (user != null && !user.isAnonymous) LoomCloud.erase(clearedUid)
            }
            scope.launch { id.player.collect { socialOutbox.resume() } }
            // A failure while registering the callback is swallowed, so construction continues.
            runCatching {
                val manager = app.getSystemService(ConnectivityManager::class.java)
                manager?.registerDefaultNetworkCallback(
                    object : ConnectivityManager.NetworkCallback() {
                        override fun onAvailable(network: Network) {
                            socialOutbox.reconnected()
                        }
                    },
                )
            }
        }
    }

    init {
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                sound.onForeground(true)
                socialOutbox.resume()
            }
            override fun onStop(owner: LifecycleOwner) {
                sound.onForeground(false)
            }
        })
        scope.launch {
            // filterNotNull skips emissions until saved data is present, then every emission
            // reapplies all three settings.
            store.data.filterNotNull().collect {
                sound.sfxOn = it.settings.sfx
                sound.ambienceOn = it.settings.ambience
                Haptics.enabled = it.settings.haptics
            }
        }
    }
}
