package com.soltazo.loomwing.game

/** Running counts of what the bird earned in one run. */
data class Tally(
    var captures: Int = 0,
    var cells: Int = 0,
    var knots: Int = 0,
    var bestChain: Int = 0,
    var snaps: Int = 0,
    var grand: Int = 0,
    var spools: Int = 0,
)
