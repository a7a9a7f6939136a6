/*
 * Lifetime play totals kept in the save.
 */
package com.soltazo.loomwing.data

import kotlinx.serialization.Serializable

@Serializable
data class Stats(
    val captures: Int = 0,
    val cells: Int = 0,
    val knots: Int = 0,
    val bestChain: Int = 0,
    val snaps: Int = 0,
    val looms: Int = 0,
    val spools: Int = 0,
    val grand: Int = 0,
)
