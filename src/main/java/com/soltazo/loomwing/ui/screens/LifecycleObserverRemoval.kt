/*
 * When Compose disposes the effect that returned it, this removes the given observer from the
 * owner's lifecycle, so the observer gets no further events.
 */
package com.soltazo.loomwing.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** 释放时从生命周期中移除观察者。 */
class LifecycleObserverRemoval(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
