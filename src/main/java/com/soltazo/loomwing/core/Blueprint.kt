/*
 * An internal bundle of shapes, creature counts, speed, time and target.
 */
package com.soltazo.loomwing.core

internal class Blueprint(
    val shapes: List<Shape>,
    val snags: Int,
    val moths: Int,
    val shears: Int,
    val spindles: Int,
    val speed: Float,
    val time: Int,
    val target: Int,
)
