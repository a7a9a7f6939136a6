package com.soltazo.loomwing.ui

/** Names of the app's icons. */
enum class Glyph { BACK, PAUSE, PLAY, SETTINGS, STATS, HELP, LOCK, CLOSE, HOME, RETRY, KITE, CLOCK, LOOM, INFINITY, STAR, NEEDLE, SHARE, UNDO, PLUS, MINUS, PENCIL, COPY, LETTER, MORE }
