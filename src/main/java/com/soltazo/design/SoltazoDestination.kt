/*
 * Describes one navigation target by id, label and icon, not prominent by default.
 */
package com.soltazo.design

data class SoltazoDestination(
    val id: String,
    val label: String,
    val icon: SoltazoIconName,
    val prominent: Boolean = false,
)
