/*
 * Pairs a list of prizes with a codes flag.
 */
package co.soltazo.id.compose

internal data class Inbox(
    val prizes: List<Prize>,
    val codes: Boolean,
)
