/*
 * Describes one icon animation: timing, property, keyframes, part and pivot point.
 */
package com.soltazo.design

data class IconMotion(
    val duration: Int,
    val property: String,
    val values: List<Float>,
    val part: String = "body",
    val pivotX: Float = 12f,
    val pivotY: Float = 12f
)
