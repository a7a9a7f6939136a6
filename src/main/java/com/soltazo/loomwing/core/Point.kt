/*
 * A position on the board in cell units.
 */
package com.soltazo.loomwing.core

data class Point(val x: Float, val y: Float)
