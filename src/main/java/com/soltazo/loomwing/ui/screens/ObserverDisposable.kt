/*
 * Lets a Compose DisposableEffect detach a lifecycle observer: dispose removes that observer from
 * the owner's lifecycle.
 */
package com.soltazo.loomwing.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() = owner.lifecycle.removeObserver(observer)
}
