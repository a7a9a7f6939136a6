/*
 * Enumerates problem kinds, each with an optional number n defaulting to zero.
 */
package com.soltazo.loomwing.core

enum class Problem(val n: Int = 0) {
  NO_CREATURES,
  TOO_MANY_CREATURES(Maker.MAX_CREATURES),
  TOO_MANY_SHAPES(Maker.MAX_SHAPES),
  TOO_WOVEN(Maker.MAX_CLOTH_PCT),
  SKY_SPLIT(Maker.MIN_MAIN_PCT),
  NO_ROOM,
}
