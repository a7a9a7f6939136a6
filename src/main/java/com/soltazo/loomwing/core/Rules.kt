/*
 * Fixed tuning values for scoring, lives, timers and spool effects, gathered in one object.
 */
package com.soltazo.loomwing.core

object Rules {
  const val KNOT_AREA = 64
  const val CELL_POINTS = 10
  const val KNOT_BONUS = 2500
  const val FLAWLESS_BONUS = 1000
  const val TIME_BONUS_PER_SEC = 50
  const val OVERFILL_PER_PCT = 400
  const val STAR_OVERFILL = 7
  const val GOLD_POINTS = 1500
  const val KITE_SPEED = 15f
  const val MAX_LIVES = 9
  const val CHAIN_MAX = 5
  /**
   * Names ending in MS hold milliseconds as floats; names ending in SECONDS hold whole seconds.
   */
  const val CHAIN_WINDOW_MS = 5000f
  /**
   * Spool uses this as both its default life and its max.
   */
  const val SPOOL_LIFE_MS = 9000f
  const val GRAND_FRACTION = 0.15f
  const val GRAND_BONUS = 2000
  const val FROST_SECONDS = 6
  const val GUST_SECONDS = 8
  const val WAX_SECONDS = 6
  const val FROST_FACTOR = 0.35f
  const val GUST_SPEED = 23f
  const val TIME_SECONDS = 15
  const val INVULN_MS = 1700f
  const val NIBBLE_COOLDOWN_MS = 650f
  const val WARN_MS = 10000f
  /**
   * Each Run starts with this many rethreads.
   */
  const val RETHREADS = 3
  const val FINALE_KITE_BONUS = 5000
}
