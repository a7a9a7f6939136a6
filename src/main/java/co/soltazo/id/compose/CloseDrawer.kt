/*
 * Binds the busy flag and closing state so DrawerSteps.close can be passed as a no-argument
 * function.
 */
package co.soltazo.id.compose

import androidx.compose.runtime.MutableState

/** Named close action for the drawer scaffold. */
internal class CloseDrawer(
    private val busy: Boolean,
    private val closing: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = DrawerSteps.close(busy, closing)
}
