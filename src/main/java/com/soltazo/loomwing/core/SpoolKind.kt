package com.soltazo.loomwing.core

/**
 * Spool kinds, each with an integer weight; the seven weights sum to 102.
 */
enum class SpoolKind(val weight: Int) {
  GOLD(26), TIME(18), LIFE(6), FROST(16), GUST(14), WAX(12), MYSTERY(10),
}
