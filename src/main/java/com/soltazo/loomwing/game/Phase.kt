/*
 * Declares the six-constant Phase enum; no transitions between the constants are defined here.
 */
package com.soltazo.loomwing.game

enum class Phase { INTRO, PLAY, CEREMONY, RESULT, FAILING, FAIL }
