/*
 * Enumerates six visual tones, with Neutral first so its ordinal is 0.
 */
package com.soltazo.design

enum class SoltazoTone {
    Neutral,
    Success,
    Warning,
    Danger,
    Info,
    Purple,
}
