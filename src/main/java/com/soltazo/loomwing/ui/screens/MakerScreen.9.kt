/*
 * Draws one round size-picker button whose inner disc scales with its size index, and hands the
 * click straight to FabricPanel.
 */
package com.soltazo.loomwing.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.soltazo.loomwing.ui.FabricPanel
import com.soltazo.loomwing.ui.theme.Loom

// Round size button: the panel turns ribbon-coloured when on, and the outlined
// disc drawn on it grows with the size index i.

@Composable private fun SizeDot(i: Int, on: Boolean, onClick: () -> Unit) {
    FabricPanel(Modifier.size(56.dp), if (on) Loom.ribbon else Loom.cream, onClick, 28.dp) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Canvas(Modifier.size(34.dp)) {
                // The radius fraction of the 34.dp canvas is 0.14 + 0.085·i, so i = 0 gives about
                // 4.8dp and i = 3 about 13.4dp; just past i = 4 it reaches 0.5, the canvas edge.
                val r = size.minDimension * (0.14f + i * 0.085f)
                // Fill goes first so the ink stroke is painted on top of it.
                drawCircle(Loom.wood, radius = r); drawCircle(Loom.ink, radius = r, style = Stroke(2.dp.toPx()))
            }
        }
    }
}
