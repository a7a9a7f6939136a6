/*
 * Edits one made loom entry, found by id, keeping the working design, undo history, tool, step,
 * mirror mode and a status note in remembered state. Every edit runs through applyShapes, which
 * pushes the old shape list onto history and then commits, writing the design both to local state
 * and into saved data through actions.update. A tap erases the shape under that cell when no tool
 * is chosen, and otherwise stamps new shapes within a limit of 32.
 */
package com.soltazo.loomwing.ui.screens

import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavHostController
import com.soltazo.loomwing.R
import com.soltazo.loomwing.audio.Haptic
import com.soltazo.loomwing.audio.Haptics
import com.soltazo.loomwing.audio.LocalSound
import com.soltazo.loomwing.audio.Sfx
import com.soltazo.loomwing.audio.Sound
import com.soltazo.loomwing.core.Design
import com.soltazo.loomwing.core.Maker
import com.soltazo.loomwing.core.Mirror
import com.soltazo.loomwing.core.Shape
import com.soltazo.loomwing.core.Tool
import com.soltazo.loomwing.data.MadeShelf
import com.soltazo.loomwing.data.SaveData
import com.soltazo.loomwing.ui.Actions

@Composable
fun MakerEditScreen(
    id: String,
    state: SaveData,
    actions: Actions,
    nav: NavHostController,
) {
    val view: View = LocalView.current
    val sound: Sound? = LocalSound.current
    // first throws when no entry in state.made has this id, so the id must exist before this
    // screen opens.
    val entry = state.made.first { it.id == id }
    val tooMany = stringResource(R.string.maker_too_many)
    var design by remember { mutableStateOf(entry.design) }
    var history = remember { mutableStateListOf<List<Shape>>() }
    var tool by remember { mutableStateOf<Tool?>(null) }
    var step by remember { mutableStateOf(1) }
    var mirror by remember { mutableStateOf(Mirror.NONE) }
    var clearArmed by remember { mutableStateOf(false) }
    var note by remember { mutableStateOf<String?>(null) }
    // Keeps the local design and the saved shelf in step, because both are written on every
    // change.
    fun commit(d: Design) {
        design = d
        actions.update { s -> s.copy(made = MadeShelf.save(s.made, id, d)) }
    }

    fun leave() {
        // Never save empty: a blank, never-woven loom vanishes on the way out.
        if (design == Design() && entry.wovenKey.isEmpty()) {
            actions.update { s -> s.copy(made = MadeShelf.remove(s.made, id)) }
        }
        nav.popBackStack()
    }
    fun applyShapes(next: List<Shape>) {
        history.add(design.shapes)
        // Holds at most 60 undo snapshots by dropping the oldest one.
        if (history.size > 60) history.removeAt(0)
        commit(design.copy(shapes = next))
        // Any edit disarms a pending clear.
        clearArmed = false
    }
    fun tapCell(x: Int, y: Int) {
        val t = tool
        // With no tool, a tap erases the shape at the cell, and a negative index means nothing is
        // there.
        if (t == null) {
            val i = Maker.shapeAt(design.shapes, x, y)
            if (i < 0) return
            applyShapes(design.shapes.filterIndexed { idx, _ -> idx != i })
            sound?.play(Sfx.NIBBLE)
            Haptics.perform(view, Haptic.TICK)
            return
        }
        val add = Maker.stamp(t, step, x, y, mirror)
        // With 30 shapes and a stamp of 4, the total is 34, which is over 32, so nothing is added
        // and the note is shown.
        if (design.shapes.size + add.size > 32) {
            note = tooMany
            Haptics.perform(view, Haptic.SNAP)
            return
        }
        // Clears an earlier limit note once a stamp fits.
        note = null
        applyShapes(design.shapes + add)
        sound?.play(Sfx.STAMP)
        Haptics.perform(view, Haptic.CAPTURE)
    }

}
