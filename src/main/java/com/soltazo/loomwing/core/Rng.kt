/*
 * Seeded generator producing floats from zero to one and bounded integers.
 */
package com.soltazo.loomwing.core

class Rng(seed: Long) {
  /**
   * Only the low 32 bits of the seed are kept; zero is swapped for a fixed nonzero start.
   */
  private var state = (seed.toInt()).let { if (it == 0) -0x61c88647 else it }
  fun next(): Float {
    var t = state.let { state = it + 0x6D2B79F5; state }
    t = (t xor (t ushr 15)) * (t or 1)
    t = t xor (t + (t xor (t ushr 7)) * (t or 61))
    return ((t xor (t ushr 14)).toLong() and 0xFFFFFFFFL).toFloat() / 4294967296f
  }
  /**
   * minOf guards against float rounding making next() times n equal n.
   */
  fun int(n: Int): Int = minOf(n - 1, (next() * n).toInt())
}
