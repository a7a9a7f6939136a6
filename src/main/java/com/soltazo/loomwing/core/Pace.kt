package com.soltazo.loomwing.core

/** Weave paces. [depth] is passed to the free level generator. */
enum class Pace(val depth: Int) { GENTLE(2), BRISK(6), GALE(11) }
