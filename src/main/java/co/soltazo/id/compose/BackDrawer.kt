/*
 * Binds the busy flag, work and the closing and page states so DrawerSteps.back runs as a
 * no-argument function.
 */
package co.soltazo.id.compose

import androidx.compose.runtime.MutableState

/** Named back action for the drawer scaffold. */
internal class BackDrawer(
    private val busy: Boolean,
    private val work: DrawerWork,
    private val closing: MutableState<Boolean>,
    private val page: MutableState<DrawerPage>,
) : () -> Unit {
    override fun invoke() = DrawerSteps.back(busy, work, closing, page)
}
