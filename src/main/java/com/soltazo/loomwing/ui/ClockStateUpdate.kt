package com.soltazo.loomwing.ui

import androidx.compose.runtime.MutableLongState

/** Stores the milliseconds elapsed since [start] for a frame time given in nanoseconds. */
private fun ClockStateUpdate(t: MutableLongState, start: Long): (Long) -> Unit = { t.longValue = it / 1_000_000L - start }
