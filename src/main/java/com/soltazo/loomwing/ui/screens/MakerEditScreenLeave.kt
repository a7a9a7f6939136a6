/*
 * Packages the maker edit screen's leave action as a no-argument function object that captures its
 * entry, actions, navigation, design state and id and passes them to makerEditScreenLeave.
 */
package com.soltazo.loomwing.ui.screens

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

import com.soltazo.loomwing.core.Design
import com.soltazo.loomwing.data.MadeLoom
import com.soltazo.loomwing.ui.Actions

internal class MakerEditScreenLeave(
    private val entry: MadeLoom,
    private val actions: Actions,
    private val nav: NavHostController,
    private val designDelegate: MutableState<Design>,
    private val id: String,
) : () -> Unit {
    override fun invoke() {
        makerEditScreenLeave(entry, actions, nav, designDelegate, id)
    }
}
