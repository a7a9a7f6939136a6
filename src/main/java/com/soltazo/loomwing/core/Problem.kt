/*
 * Enumerates problem kinds, each with an optional number n defaulting to zero.
 */
package com.soltazo.loomwing.core

enum class Problem(val n: Int = 0) {
  NO_CREATURES,
  TOO_MANY_CREATURES(10),
  TOO_MANY_SHAPES(32),
  TOO_WOVEN(42),
  SKY_SPLIT(40),
  NO_ROOM,
}
