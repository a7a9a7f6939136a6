/*
 * Shares one pointer handler whose tap callback does nothing, so taps are detected and consumed
 * without any action.
 */
package co.soltazo.id.compose

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/** Pointer handler that consumes taps. */
internal object TapHandler {
    val handler: suspend PointerInputScope.() -> Unit = {
        detectTapGestures(onTap = {})
    }
}
