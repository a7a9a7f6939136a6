/*
 * Turns a Haptic kind into one haptic feedback call on a given view. A global switch silences
 * every kind. TICK is rate-limited by timestamp state shared across all calls. SNAP and SUCCESS
 * use newer constants on API 30 and above and older ones below.
 */
package com.soltazo.loomwing.audio

import android.os.Build
import android.os.SystemClock
import android.view.HapticFeedbackConstants
import android.view.View

object Haptics {
    var enabled: Boolean = true

    /**
     * This is a singleton field, so rapid ticks on different views also throttle each other.
     */
    private var lastTick: Long = 0

    fun perform(view: View, kind: Haptic) {
        if (!enabled) return
        // Ticks are throttled to one every 70ms.
        if (kind == Haptic.TICK) {
            val now = SystemClock.uptimeMillis()
            // The monotonic uptime clock drives the throttle. A tick at 1000 then one at 1050
            // drops the second, and lastTick stays 1000 until a tick at 1070 or later passes.
            if (now - lastTick < 70) return
            lastTick = now
        }
        val code = when (kind) {
            Haptic.TICK -> HapticFeedbackConstants.CLOCK_TICK
            Haptic.TAP -> HapticFeedbackConstants.VIRTUAL_KEY
            Haptic.CAPTURE -> HapticFeedbackConstants.KEYBOARD_TAP
            Haptic.BIG -> HapticFeedbackConstants.LONG_PRESS
            Haptic.SNAP ->
                if (Build.VERSION.SDK_INT >= 30) HapticFeedbackConstants.REJECT else HapticFeedbackConstants.LONG_PRESS
            Haptic.SUCCESS ->
                if (Build.VERSION.SDK_INT >= 30) HapticFeedbackConstants.CONFIRM else HapticFeedbackConstants.KEYBOARD_TAP
        }
        view.performHapticFeedback(code)
        // The follow-up tick is posted on the view's queue and bypasses both the throttle and the
        // enabled check.
        if (kind == Haptic.SUCCESS) view.postDelayed(
            { view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK) }, 120
        )
    }
}
