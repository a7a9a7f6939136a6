/*
 * Holds two composable lambdas, each drawing a 30 dp glyph in the ink colour. As object fields,
 * each is created once and reused by the maker screen.
 */
package com.soltazo.loomwing.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.soltazo.loomwing.ui.Glyph
import com.soltazo.loomwing.ui.GlyphIcon
import com.soltazo.loomwing.ui.theme.Loom

// Shared icon lambdas used by the maker screen.
internal object MakerIcons {
  val clockIcon: @Composable () -> Unit = {
    GlyphIcon(Glyph.CLOCK, Loom.ink, Modifier.size(30.dp))
  }

  val starIcon: @Composable () -> Unit = {
    GlyphIcon(Glyph.STAR, Loom.ink, Modifier.size(30.dp))
  }
}
