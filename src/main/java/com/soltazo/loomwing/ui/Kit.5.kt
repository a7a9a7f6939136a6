/*
 * Sizes a popup's action buttons to one shared height, so every stacked button is as tall as the
 * button needed for its longest label.
 */
package com.soltazo.loomwing.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import kotlin.math.max

// Draws a popup's action list: measures the labels so every button gets the same
// height, then stacks one candy button per action.
@Composable
fun PopupActions(actions: List<PopupAction>) {
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val labelStyle = MaterialTheme.typography.labelLarge.copy(textAlign = TextAlign.Center)
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // At density 1 with a 300 px maximum width, the label width below is 300 - 40 - 22 - 10 =
        // 228 px; it is never below 1 px.
        val maxWidthPx = constraints.maxWidth
        // Width left for the label after horizontal padding, icon and gap.
        val labelWidthPx = with(density) {
            (maxWidthPx - 20.dp.roundToPx() * 2 - 22.dp.roundToPx() - 10.dp.roundToPx()).coerceAtLeast(1)
        }
        // Measuring at a fixed width counts every wrapped line, so a multi-line label sets the
        // height; an empty list gives 0.
        val textHeightPx = actions.maxOfOrNull { action ->
            measurer.measure(
                text = action.label,
                style = labelStyle,
                constraints = Constraints.fixedWidth(labelWidthPx),
            ).size.height
        } ?: 0
        // The content height is at least 22 dp, plus 10 dp above and below and 5 dp extra; a 30 px
        // text height at density 1 gives 55 dp.
        val buttonHeight = with(density) {
            (max(textHeightPx, 22.dp.roundToPx()) + 10.dp.roundToPx() * 2 + 5.dp.roundToPx()).toDp()
        }
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
            // heightIn only sets a minimum, so a button whose content needs more room can still
            // grow past the shared height.
            actions.forEach { action ->
                CandyButton(
                    text = action.label,
                    onClick = action.onClick,
                    color = action.color,
                    textColor = action.textColor,
                    icon = action.icon,
                    modifier = Modifier.fillMaxWidth().heightIn(min = buttonHeight),
                    wrapLabel = true,
                )
            }
        }
    }
}
