/*
 * Holds a prize's title, optional body and optional suspend claim action.
 */
package co.soltazo.id.compose

internal data class Prize(
    val title: String,
    val body: String?,
    val claim: (suspend () -> Unit)?,
)
