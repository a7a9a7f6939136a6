/*
 * Packages the maker screen's create action as a no-argument function object, forwarding the full
 * flag, its text, actions, navigation and note state to startNew.
 */
package com.soltazo.loomwing.ui.screens

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

import com.soltazo.loomwing.ui.Actions

internal class MakerScreenCreate(
    private val full: Boolean,
    private val fullText: String,
    private val actions: Actions,
    private val nav: NavHostController,
    private val noteDelegate: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        startNew(full, fullText, actions, nav, noteDelegate)
    }
}
