/*
 * Wraps starLesson() as a no-argument function object returning a Loom.
 */
package com.soltazo.loomwing.ui.screens

import com.soltazo.loomwing.core.Loom

// Reference to starLesson used as a how-to page builder.
internal object StarLessonSetup : Function0<Loom> {
  override fun invoke(): Loom = starLesson()
}
