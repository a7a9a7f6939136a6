/*
 * Feeds touches into SwipeHeading through a Compose pointer-input modifier. Each touch-down
 * creates a fresh tracker anchored at the down point. Every later event for that same pointer is
 * passed to it until the finger lifts or the event is consumed.
 */
package com.soltazo.loomwing.ui.screens

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.soltazo.loomwing.core.Dir

// The swipe-on-canvas grabber — one finger, one event stream. A drag past the threshold steers
// to the swipe's dominant axis (re-anchoring on commit); a release that committed no heading
// reports null. [onStart] fires on touch-down; the handler restarts when [owner] or [enabled]
// changes and listens to nothing while [enabled] is false. Steering is [onHeading]`(dir)`.
fun Modifier.swipeHeading(
    owner: Any,
    enabled: Boolean,
    onStart: () -> Unit = {},
    onHeading: (Dir?) -> Unit,
): Modifier = pointerInput(owner, enabled) {
  if (!enabled) return@pointerInput
  // A drag past this distance commits a heading change.
  val threshold = 16.dp.toPx()
  awaitEachGesture {
    // Downs already consumed by another handler are skipped, so no tracker starts for them.
    val touch = awaitFirstDown(requireUnconsumed = true)
    onStart()
    // A new tracker per gesture is needed because its swiped flag is never cleared.
    val drag = SwipeHeading(touch.position, threshold)
    while (true) {
      val ev = awaitPointerEvent()
      // Matching by id ignores any other fingers on the screen.
      val hit = ev.changes.firstOrNull { it.id == touch.id }
      // The finger is gone or another consumer claimed it — end this drag.
      if (hit == null || hit.isConsumed) break
      // Sampling before the lift check lets the final position still commit a heading, and lets a
      // swipe-less release report null.
      drag.sample(hit.position, hit.pressed, onHeading)
      // Finger lifted — the gesture ends.
      if (!hit.pressed) break
    }
  }
}
