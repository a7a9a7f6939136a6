/*
 * The launcher activity: shows the app once the save has loaded.
 */
package com.soltazo.loomwing

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.soltazo.loomwing.ui.AppRoot

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The graph is set in LoomwingApp.onCreate, which Android runs before any activity is
        // created, so the lateinit property is already filled here.
        val graph = (application as LoomwingApp).graph
        setContent {
            val save by graph.store.data.collectAsState()
            // Nothing is drawn until the store emits a non-null save; after that, each new save
            // recomposes AppRoot with it.
            save?.let { AppRoot(graph, it) }
        }
    }
}
