/*
 * Sealed set of shape descriptions: round shapes and Plus use float centres, while Rect uses
 * integer position and size.
 */
package com.soltazo.loomwing.core

sealed interface Shape {
  data class Ring(val cx: Float, val cy: Float, val r: Float, val w: Float, val gaps: List<Float> = emptyList(), val gapDeg: Float = 20f) : Shape
  data class Diamond(val cx: Float, val cy: Float, val r: Float) : Shape
  /**
   * Plus mixes a float centre with integer length and width.
   */
  data class Plus(val cx: Float, val cy: Float, val len: Int, val w: Int) : Shape
  data class Disc(val cx: Float, val cy: Float, val r: Float) : Shape
  data class Rect(val x: Int, val y: Int, val w: Int, val h: Int) : Shape
}
