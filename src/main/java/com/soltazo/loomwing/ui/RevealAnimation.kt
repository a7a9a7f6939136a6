/*
 * Drives one item's staggered reveal toward 1.
 */
package com.soltazo.loomwing.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

/** Animates [a] to 1 with a delay staggered by [index], unless [reduce] is set. */
internal suspend fun revealAnimate(reduce: Boolean, a: Animatable<Float, AnimationVector1D>, index: Int) {
    // Item 3 starts after 60 + 3 × 70 = 270 ms and runs 520 ms. With reduce set, the value stays
    // where it is.
    if (!reduce) a.animateTo(1f, tween(520, 60 + index * 70, FastOutSlowInEasing))
}
