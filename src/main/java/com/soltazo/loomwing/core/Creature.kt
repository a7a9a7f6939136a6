/*
 * Holds one creature's state. Position, velocity, spin, nibble, grace and active change freely,
 * while kind, hx, hy and speed stay fixed.
 */
package com.soltazo.loomwing.core

class Creature(
    val kind: Kind,
    var x: Float,
    var y: Float,
    var vx: Float = 0f,
    var vy: Float = 0f,
    var spin: Float = 0f,
    var nibble: Float = 0f,
    val hx: Float = 0f,
    val hy: Float = 0f,
    val speed: Float = 0f,
    var grace: Float = 0f,
    var active: Boolean = false,
) {
    /**
     * This is not a constructor parameter, so it always starts at 0.
     */
    var shearsDirection = 0f
}
