package com.soltazo.loomwing.core

/** Creature kinds. */
enum class Kind { SNAG, MOTH, SHEARS, SPINDLE }
