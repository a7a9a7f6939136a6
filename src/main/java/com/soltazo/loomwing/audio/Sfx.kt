/*
 * Lists every one-shot effect with its base volume, retrigger cooldown and pitch jitter, which
 * Sound.play reads on each call.
 */
package com.soltazo.loomwing.audio

import com.soltazo.loomwing.R

/**
 * One-shot effects. [res] points at a raw sound resource.
 */
enum class Sfx(
    val res: Int,
    val volume: Float = 1f,
    val minGapMs: Long = 0,      // retrigger cooldown
    val jitter: Float = 0.1f,    // ±10% pitch
) {
    /**
     * The positional arguments are volume then minGapMs. Jitter defaults to 0.1, so TAP plays at
     * 0.9–1.1 times the requested rate, at most once per 40ms.
     */
    TAP(R.raw.tap, 0.45f, 40),
    WARN(R.raw.warn, 0.45f, 200, jitter = 0f),
    LAUNCH(R.raw.launch, 0.40f, 120),
    NIBBLE(R.raw.nibble, 0.35f, 160),
    /**
     * A cooldown of 0 turns the gate off, so KNOT can retrigger on every call.
     */
    KNOT(R.raw.knot, 0.85f),
    SPOOL(R.raw.spool, 0.75f),
    GILT(R.raw.gilt, 0.70f),
    APPEAR(R.raw.appear, 0.45f, 300),

    STAMP(R.raw.stamp, 0.80f, 0, jitter = 0.05f),
    /**
     * Zero jitter keeps each star at its exact pitch.
     */
    STAR1(R.raw.star1, 0.70f, 0, jitter = 0f),
    STAR2(R.raw.star2, 0.70f, 0, jitter = 0f),
    STAR3(R.raw.star3, 0.75f, 0, jitter = 0f),
    RISE(R.raw.rise, 0.60f),

    WEAVE(R.raw.weave, 0.85f, 60),
    WEAVE_GRAND(R.raw.weave_grand, 0.90f),
    SNAP(R.raw.snap, 0.90f, 100),
    WOVEN(R.raw.woven, 0.90f, 0, jitter = 0f),
    LOST(R.raw.lost, 0.85f, 0, jitter = 0f),
}
