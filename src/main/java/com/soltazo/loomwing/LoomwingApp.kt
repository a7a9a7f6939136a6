/*
 * The application: builds the app's shared objects once, for every activity to use.
 */
package com.soltazo.loomwing

import android.app.Application
import com.google.firebase.FirebaseApp

class LoomwingApp : Application() {
    lateinit var graph: AppGraph
        private set

    override fun onCreate() {
        super.onCreate()
        // The game's own Firebase project, configured by its string resources.
        FirebaseApp.initializeApp(this)
        graph = AppGraph(this)
    }
}
