/*
 * Carries score, lives and rethreads across a run's levels; loom() snapshots score and lives
 * before building each Loom, settle copies the results back, and rethread restores that snapshot.
 */
package com.soltazo.loomwing.core

class Run(
  val mode: Mode,
  val difficulty: Difficulty,
  var index: Int,
  val seed: Long,
  private val made: Level? = null,
) {
  /**
   * A supplied made level wins; otherwise STORY indexes CAMPAIGN and other modes generate from
   * index and seed.
   */
  val level: Level get() = made ?: if (mode == Mode.STORY) CAMPAIGN[index] else endlessLevel(index, seed)
  var score = 0
  var attempt = 0
  var lives = difficulty.lives

  /** Rethreads remaining. */
  var rethreads = Rules.RETHREADS
  var startScore = 0
  var startLives = lives
  val isFinal get() = mode == Mode.STORY && index == CAMPAIGN.size - 1
  fun loom(): Loom {
    startScore = score; startLives = lives
    // Seed offset example: index 2 and attempt 1 add 15838 plus 104729.
    return Loom(level, difficulty, seed + index * 7919L + attempt * 104729L, score, lives, isFinal)
  }
  fun settle(loom: Loom) { score = loom.score; lives = loom.lives }
  fun advance() { index++; attempt = 0 }
  /** Cast again: a fresh seed, your score and lives drawn back to where the level began. Null once none remain. */
  fun rethread(): Loom? {
    if (rethreads <= 0) return null
    rethreads--; attempt++; score = startScore; lives = startLives
    return loom()
  }
}
