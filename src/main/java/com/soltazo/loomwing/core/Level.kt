/*
 * An immutable level record. Copies with new values are made through data-class copy.
 */
package com.soltazo.loomwing.core

/**
 * One level: its shapes, creature counts, speed, time and thread target.
 */
data class Level(
    val id: String,
    val chapter: Int,
    val number: Int,
    val global: Int,
    val shapes: List<Shape>,
    val snags: Int,
    val moths: Int,
    val shears: Int,
    val spindles: Int,
    val speed: Float,
    val time: Int,
    val target: Int,
    val free: Boolean = false,
    /** The display name; empty by default. */
    val title: String = "",
    val made: Boolean = false,
    val duel: Boolean = false,
    val weekly: Boolean = false,
) {
    /**
     * This is the sum of all four creature counts, computed on each read.
     */
    val creatureCount: Int get() = snags + moths + shears + spindles
}
