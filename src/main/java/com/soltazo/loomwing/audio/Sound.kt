/*
 * Plays short effects through a shared SoundPool and one looping bed through a MediaPlayer. Every
 * effect is loaded at construction. bed, onForeground and the ambienceOn setter only change wanted
 * state, then call refresh to reconcile the player with it. foreground starts false, so no bed
 * plays until onForeground(true).
 */
package com.soltazo.loomwing.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.SoundPool
import android.os.SystemClock
import kotlin.random.Random

/**
 * Two layers: quiet looping beds carry each mode; cooldown-gated,
 * pitch-jittered one-shots ride on top. Beds play only in the foreground
 * and while ambience is on.
 */
class Sound(private val context: Context) {

    private val pool = SoundPool.Builder()
        .setMaxStreams(10)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        )
        .build()

    private val ids = Sfx.entries.associateWith { pool.load(context, it.res, 1) }
    private val last = LongArray(Sfx.entries.size) // per-sound retrigger clock

    var sfxOn = true
    var ambienceOn = true
        set(v) { field = v; refresh() }

    fun play(s: Sfx, rate: Float = 1f, volume: Float = 1f) {
        if (!sfxOn) return
        val now = SystemClock.uptimeMillis()
        // With TAP's 40ms gap, calls at 1000 and 1030 play only the first. Only a call that passes
        // the gate resets the clock.
        if (s.minGapMs > 0 && now - last[s.ordinal] < s.minGapMs) return
        last[s.ordinal] = now
        // This maps a draw in [0,1) to [-1,1) and scales it by jitter, so a jitter of 0.1 gives a
        // factor in [0.9,1.1).
        val jit = 1f + (Random.nextFloat() * 2f - 1f) * s.jitter
        val vol = (s.volume * volume).coerceIn(0f, 1f)
        // The combined rate is clamped to 0.5–2; the call uses priority 1 and no looping.
        ids[s]?.let { pool.play(it, vol, vol, 1, 0, (rate * jit).coerceIn(0.5f, 2f)) }
    }

    // beds
    private var wanted = Bed.MENU
    private var playing: Bed? = null
    private var player: MediaPlayer? = null
    private var foreground = false

    fun bed(b: Bed) {
        if (wanted != b) { wanted = b; refresh() }
    }

    /** App foreground/background; beds pause in the background. */
    fun onForeground(v: Boolean) { foreground = v; refresh() }

    private fun refresh() {
        // Switching beds releases the old player rather than pausing it.
        if (playing != wanted) {
            player?.release()
            player = null
            playing = null
        }
        if (ambienceOn && foreground) {
            // A paused player is reused. If create returns null, playing stays null and the next
            // refresh tries again.
            val mp = player ?: MediaPlayer.create(context, wanted.res)?.also {
                it.isLooping = true
                it.setVolume(wanted.volume, wanted.volume)
                player = it
                playing = wanted
            }
            if (mp != null && !mp.isPlaying) mp.start()
        } else {
            // Pausing keeps the player and its position, so returning to the foreground resumes
            // it.
            player?.takeIf { it.isPlaying }?.pause()
        }
    }
}
