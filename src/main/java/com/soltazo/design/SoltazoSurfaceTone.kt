/*
 * Enumerates four surface tones, declared Plain, Tint, Muted, then Dark.
 */
package com.soltazo.design

enum class SoltazoSurfaceTone { Plain, Tint, Muted, Dark }
