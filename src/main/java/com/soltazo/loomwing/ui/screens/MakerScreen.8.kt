/*
 * Holds the handlers and the tool chip for the maker screen. Each design edit reads the current
 * Design from its state, builds a changed copy, and hands it to commit together with the Actions
 * and id. Shape changes instead go through applyShapes with the undo history. Tool, step and
 * mirror selections only write their own state through the setters. playIfValid hands the design
 * to MadePlay and then opens the play route, which it does only when the problem list is empty.
 */
package com.soltazo.loomwing.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.soltazo.loomwing.core.Design
import com.soltazo.loomwing.core.Kind
import com.soltazo.loomwing.core.Mirror
import com.soltazo.loomwing.core.Mode
import com.soltazo.loomwing.core.Shape
import com.soltazo.loomwing.core.Tool
import com.soltazo.loomwing.ui.Actions
import com.soltazo.loomwing.ui.FabricPanel
import com.soltazo.loomwing.ui.Routes
import com.soltazo.loomwing.ui.theme.Loom

// The first press arms the clear; the second press empties the design.
private fun onClearShapes(
    designDelegate: MutableState<Design>,
    clearArmedDelegate: MutableState<Boolean>,
    history: SnapshotStateList<List<Shape>>,
    actions: Actions,
    id: String
) {
    // With no shapes there is nothing to clear, so the armed flag is left as it is.
    if (designDelegate.value.shapes.isEmpty()) return
    if (!clearArmedDelegate.value) {
        setClearArmed(clearArmedDelegate, true)
        return
    }
    // Trace: with three shapes and the flag false, the first call only arms and returns. The
    // second call replaces the shapes with an empty list and then disarms.
    applyShapes(history, designDelegate, actions, id, clearArmedDelegate, emptyList())
    setClearArmed(clearArmedDelegate, false)
}

private fun selectTool(t: Tool, toolDelegate: MutableState<Tool>) {
    setTool(toolDelegate, t)
}

private fun selectStep(i: Int, stepDelegate: MutableState<Int>) {
    setStep(stepDelegate, i)
}

private fun selectMirror(m: Mirror, mirrorDelegate: MutableState<Mirror>) {
    setMirror(mirrorDelegate, m)
}

private fun setKindValue(
    k: Kind,
    designDelegate: MutableState<Design>,
    actions: Actions,
    id: String,
    v: Int
) {
    val d = designDelegate.value
    // The when covers every Kind. Each branch writes v into its own field, and the copy keeps
    // every other field unchanged.
    val next = when (k) {
        Kind.SNAG -> d.copy(snag = v)
        Kind.MOTH -> d.copy(moth = v)
        Kind.SHEARS -> d.copy(shears = v)
        Kind.SPINDLE -> d.copy(spindle = v)
    }
    commit(actions, designDelegate, id, next)
}

private fun setCount(i: Int, designDelegate: MutableState<Design>, actions: Actions, id: String) {
    commit(actions, designDelegate, id, designDelegate.value.copy(wingCount = i))
}

private fun setColor(c: Int, designDelegate: MutableState<Design>, actions: Actions, id: String) {
    commit(actions, designDelegate, id, designDelegate.value.copy(color = c))
}

private fun playIfValid(
    problems: List<String>,
    id: String,
    nav: NavHostController,
    designDelegate: MutableState<Design>
) {
    // If any problem is listed, the call does nothing at all.
    if (problems.isEmpty()) {
        // The design is handed to MadePlay before navigating, so the play route opened with
        // Mode.MADE and index 0 starts with this design.
        MadePlay.start(id, designDelegate.value)
        nav.navigate(Routes.play(Mode.MADE, 0))
    }
}

@Composable
private fun ToolChip(t: Tool, on: Boolean, onClick: () -> Unit) {
    // The chip is a fixed 84dp wide and at least 92dp tall. It is filled with the ribbon colour
    // when selected and cream otherwise.
    FabricPanel(
        modifier = Modifier
            .width(84.dp)
            .heightIn(min = 92.dp),
        color = if (on) Loom.ribbon else Loom.cream,
        onClick = onClick,
        padding = 16.dp
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Canvas(Modifier.size(34.dp)) { drawToolIcon(t) }
            // With maxLines set to 1, a long tool name stays on one line instead of making the
            // chip taller.
            Text(
                toolName(t),
                modifier = Modifier.padding(top = 4.dp),
                color = Loom.ink,
                textAlign = TextAlign.Center,
                maxLines = 1,
                style = MaterialTheme.typography.titleMedium
            )
        }
    }
}
