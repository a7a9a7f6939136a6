/*
 * Declares what a theme supplies to the drawer: three colors and composables for the corner
 * toggle, the player portrait, marked buttons and text input.
 */
package co.soltazo.id.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import co.soltazo.id.Player

/** Оформление ящика: цвета и составные элементы, которые рисует тема. */
interface DrawerSkin {
    val paper: Color
    val ink: Color
    val accent: Color

    /** Угловая кнопка, открывающая ящик. */
    @Composable fun Corner(close: Boolean, label: String, onClick: () -> Unit)

    /** Портрет игрока размера [size]. */
    @Composable fun Portrait(player: Player, level: String, xp: String, progress: Float)

    /** Кнопка с меткой [label] и знаком [mark]. */
    @Composable fun Button(label: String, mark: Mark, enabled: Boolean, onClick: () -> Unit)

    /** Поле ввода. */
    @Composable fun Input(value: String, label: String, onChange: (String) -> Unit)
}
