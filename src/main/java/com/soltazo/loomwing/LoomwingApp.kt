/*
 * The application: builds the app's shared objects once, for every activity to use.
 */
package com.soltazo.loomwing

import android.app.Application

class LoomwingApp : Application() {
    lateinit var graph: AppGraph
        private set

    override fun onCreate() {
        super.onCreate()
        graph = AppGraph(this)
    }
}
