/*
 * Describes one level's setup with defaults. creatureCount sums the four creature counts on each
 * read, so the default is 2.
 */
package com.soltazo.loomwing.core

data class Design(
    val name: String = "",
    val look: Int = 0,
    val shapes: List<Shape> = emptyList(),
    val snags: Int = 2,
    val moths: Int = 0,
    val shears: Int = 0,
    val spindles: Int = 0,
    val pace: Int = 1,
    val time: Int = 110,
    val target: Int = 70,
) {
    val creatureCount: Int get() = snags + moths + shears + spindles
}
