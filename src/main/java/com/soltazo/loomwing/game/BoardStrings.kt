package com.soltazo.loomwing.game

import com.soltazo.loomwing.core.Cause
import com.soltazo.loomwing.core.SpoolKind

/** Player-facing strings the board renderer draws; callers pass in their own table. */
class BoardStrings(
    val banner: String,
    val bannerSub: String,
    val woven: String,
    val grand: String,
    val knot: String,
    val chains: List<String>,
    val causes: Map<Cause, String>,
    val spools: Map<SpoolKind, String>,
)
