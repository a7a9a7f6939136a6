/*
 * Packages the maker edit screen's cell-tap handler as a function object taking x and y. It
 * captures sound, the view, the too-many text and the screen's states for tool, design, shape
 * history, clear-armed flag, step, mirror and note, and hands them to tapBoard.
 */
package com.soltazo.loomwing.ui.screens

import android.view.View

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.soltazo.loomwing.audio.Sound
import com.soltazo.loomwing.core.Design
import com.soltazo.loomwing.core.Mirror
import com.soltazo.loomwing.core.Shape
import com.soltazo.loomwing.core.Tool
import com.soltazo.loomwing.ui.Actions

internal class MakerEditScreenTapCell(
    private val sound: Sound?,
    private val view: View,
    private val tooMany: String,
    private val toolDelegate: MutableState<Tool?>,
    private val designDelegate: MutableState<Design>,
    private val history: SnapshotStateList<List<Shape>>,
    private val actions: Actions,
    private val id: String,
    private val clearArmedDelegate: MutableState<Boolean>,
    private val stepDelegate: MutableState<Int>,
    private val mirrorDelegate: MutableState<Mirror>,
    private val noteDelegate: MutableState<String?>,
) : (Int, Int) -> Unit {
    override fun invoke(
        x: Int,
        y: Int,
    ) {
        // The states go over as MutableState holders and a snapshot list, not as values, so each
        // tap reads and updates the screen's current state.
        tapBoard(
            x,
            y,
            sound,
            view,
            tooMany,
            toolDelegate,
            designDelegate,
            history,
            actions,
            id,
            clearArmedDelegate,
            stepDelegate,
            mirrorDelegate,
            noteDelegate,
        )
    }
}
