package com.soltazo.loomwing.core

/**
 * Pickup at integer x,y whose mutable life counts against a fixed max.
 */
class Spool(
  val kind: SpoolKind,
  val x: Int,
  val y: Int,
  var life: Float = Rules.SPOOL_LIFE_MS,
  val max: Float = Rules.SPOOL_LIFE_MS,
)
