/*
 * Enumerates the cause kinds; four share names with Design's creature counts.
 */
package com.soltazo.loomwing.core

enum class Cause {
    CUT,
    TANGLE,
    SHEARS,
    SPINDLE,
    SNAG,
    MOTH,
    TIME,
}
