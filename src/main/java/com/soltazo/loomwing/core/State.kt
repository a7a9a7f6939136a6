package com.soltazo.loomwing.core

/**
 * Lifecycle states: ready, playing, paused, cleared and over.
 */
enum class State { READY, PLAYING, PAUSED, CLEARED, OVER }
