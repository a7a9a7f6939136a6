/*
 * Holds Compose state for drawer actions and runs them one at a time on the given scope, setting
 * message to the fixed error text when a block fails.
 */
package co.soltazo.id.compose

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Busy flag plus error text for the host's async actions. While busy, [run]
 * ignores new calls; failures are shown as [error] instead of thrown.
 */
class DrawerWork(
    private val scope: CoroutineScope,
    private val error: String,
) {
    var busy by mutableStateOf(false)
    var message by mutableStateOf<String?>(null)
    var confirm by mutableStateOf<Prompt?>(null)
    var refresh by mutableIntStateOf(0)

    /** Runs [block] unless busy; surfaces any failure as the error text. */
    fun run(block: suspend () -> Unit) {
        // Extra calls while a block is running are dropped, not queued.
        if (busy) return
        message = null
        busy = true
        scope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the scope can stop the block.
                throw e
            } catch (e: Exception) {
                message = error
            } finally {
                // Runs on every outcome, so run is accepted again afterwards.
                busy = false
            }
        }
    }
}
