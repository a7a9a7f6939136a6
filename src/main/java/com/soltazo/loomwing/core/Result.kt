package com.soltazo.loomwing.core

/**
 * Immutable bundle of eight integer tallies, with data-class equality and copy.
 */
data class Result(
  val timeBonus: Int,
  val overfill: Int,
  val flawless: Int,
  val finale: Int,
  val stars: Int,
  val seconds: Int,
  val progress: Int,
  val earned: Int,
)
