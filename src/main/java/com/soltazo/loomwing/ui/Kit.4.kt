/*
 * Provides one composable overlay built from two layers: a full-size Box that draws the dim
 * backdrop and turns unconsumed taps into onDismiss, and a full-size scrolling Column inside it
 * that lays out the caller's content.
 */
package com.soltazo.loomwing.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.soltazo.loomwing.ui.theme.Loom

/**
 * Full-viewport overlay for popups. Dims the screen,
 * dismisses on outside tap, and vertically centers the popup's [content] —
 * scrolling it when the content is taller than the viewport instead of
 * clipping it off-screen.
 */
@Composable
fun PopupViewport(onDismiss: () -> Unit = {}, content: @Composable () -> Unit) {
    // Remembered so the same source survives recomposition; together with indication = null, the
    // backdrop shows no ripple when tapped.
    val dismissSource = remember { MutableInteractionSource() }
    // The scrim is the theme's ink colour at 60% opacity.
    Box(
        Modifier.fillMaxSize().background(Loom.ink.copy(alpha = 0.6f))
            .clickable(interactionSource = dismissSource, indication = null, onClick = onDismiss),
        contentAlignment = Alignment.TopStart,
    ) {
        // Inset padding comes before verticalScroll, so the scroll viewport stays clear of the
        // system bars. The 12dp padding comes after it, so it pads the scrolled content top and
        // bottom.
        Column(
            Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()
                .verticalScroll(rememberScrollState()).padding(vertical = 12.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) { content() }
    }
}
