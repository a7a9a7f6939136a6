package com.soltazo.loomwing.ui

/** Frame time in nanoseconds to milliseconds. */
private val FrameToMillis: (Long) -> Long = { it / 1_000_000L }
