/*
 * Caches SoltazoLocales.detectDeviceLocale() and reruns it only when LocalConfiguration supplies a
 * different configuration.
 */
package com.soltazo.design

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration

@Composable
fun rememberSoltazoDeviceLocale(): SoltazoLocale {
    val configuration = LocalConfiguration.current
    return remember(configuration) { SoltazoLocales.detectDeviceLocale() }
}
