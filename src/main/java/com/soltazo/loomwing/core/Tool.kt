package com.soltazo.loomwing.core

/**
 * Each tool lists five ascending sizes; BAR and POST share identical size tables.
 */
enum class Tool(val sizes: IntArray) {
  BLOCK(intArrayOf(3, 5, 8, 12, 16)),
  BAR(intArrayOf(8, 14, 20, 28, 36)),
  POST(intArrayOf(8, 14, 20, 28, 36)),
  DISC(intArrayOf(2, 4, 6, 8, 11)),
  DIAMOND(intArrayOf(3, 5, 7, 10, 13)),
  RING(intArrayOf(6, 9, 12, 16, 20)),
  CROSS(intArrayOf(10, 16, 22, 30, 40)),
}
