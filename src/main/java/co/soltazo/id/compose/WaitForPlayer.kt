/*
 * Suspends until the player is ready or twelve seconds pass, holding waiting true throughout.
 */
package co.soltazo.id.compose

import androidx.compose.runtime.MutableState
import co.soltazo.id.SoltazoId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

/** Waits up to 12 seconds for [SoltazoId.ready], flagging [waiting] meanwhile. */
internal suspend fun waitForPlayer(
    waiting: MutableState<Boolean>,
    id: SoltazoId,
) {
    waiting.value = true
    try {
        // A timeout yields null, which is discarded, so the caller resumes either way.
        withTimeoutOrNull(12_000L) { id.ready() }
    } catch (e: CancellationException) {
        // Cancellation still propagates to the caller.
        throw e
    } catch (e: Exception) {
        // Failures are ignored here.
    } finally {
        waiting.value = false
    }
}
