/*
 * Holds a mutable grid position, a clock, a heading that may be null, and a facing direction.
 */
package com.soltazo.loomwing.core

class Kite(var x: Int, var y: Int) {
    var clock: Float = 0f
    var heading: Dir? = null

    /** UP until set otherwise. */
    var face: Dir = Dir.UP
}
