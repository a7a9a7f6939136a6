/*
 * Builds the settings screen's cloud confirmation body and runs the chosen cloud action in the
 * background. Three shared MutableState holders connect the pieces: removing picks the button
 * label and colour, preview holds the save awaiting confirmation, and status holds a string
 * resource id. While an action runs, that id is the busy string, so status also works as the lock
 * against a second action.
 */
package com.soltazo.loomwing.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.soltazo.loomwing.R
import com.soltazo.loomwing.data.SaveData
import com.soltazo.loomwing.data.SocialLooms
import com.soltazo.loomwing.ui.Actions
import com.soltazo.loomwing.ui.CandyButton
import com.soltazo.loomwing.ui.theme.Loom
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch

internal fun previewValue(preview: MutableState<SaveData?>): SaveData? = preview.value

internal fun setPreview(preview: MutableState<SaveData?>, data: SaveData?) {
    preview.value = data
}

private fun isRemoving(removing: MutableState<Boolean>): Boolean = removing.value

private fun setRemoving(removing: MutableState<Boolean>, value: Boolean) {
    removing.value = value
}

// Runs a cloud action unless one is already running or the signed-in account is not [uid];
// the action's result is a string resource shown as the status.
private fun runCloud(
    uid: String, onBusy: (Boolean) -> Unit, scope: CoroutineScope,
    status: MutableState<Int>, action: suspend () -> Int
) {
    // A status equal to the busy string means an action is already running, so the call returns
    // without doing anything.
    if (statusValue(status) == R.string.cloud_busy || SocialLooms.uid() != uid) return
    onBusy(true)
    setStatus(status, R.string.cloud_busy)
    scope.launch {
        val result = try {
            action()
        } catch (_: TimeoutCancellationException) {
            R.string.cloud_failed
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (e.message == "Full shelf") R.string.cloud_full else R.string.cloud_failed
        } finally {
            // Clearing busy in finally means it runs on every path, including the rethrown
            // cancellation.
            onBusy(false)
        }
        setStatus(status, result)
    }
}

@Composable
private fun CloudBody(
    candidate: SaveData?,
    uid: String,
    onBusy: (Boolean) -> Unit,
    scope: CoroutineScope,
    actions: Actions,
    removing: MutableState<Boolean>,
    preview: MutableState<SaveData?>,
    status: MutableState<Int>
) {
    // A null candidate means the removal path, so the body text uses the remove message.
    val body = candidate?.let {
        stringResource(R.string.cloud_preview, it.totalStars, it.made.size)
    } ?: stringResource(R.string.cloud_remove_body)
    Text(body, color = Loom.ink)
    val label =
        if (isRemoving(removing)) R.string.cloud_remove else R.string.cloud_confirm
    // The holders are MutableState objects, so the lambda reads their current values without being
    // keyed on them.
    val confirm = remember(candidate, uid, onBusy, scope, actions) {
        {
            // Both flags are cleared before the action starts, which dismisses the pending
            // confirmation.
            setRemoving(removing, false)
            setPreview(preview, null)
            if (candidate == null) {
                runCloud(uid, onBusy, scope, status) { SocialLooms.deleteCloud(uid) }
            } else {
                runCloud(uid, onBusy, scope, status) { actions.replace(uid, candidate) }
            }
        }
    }
    CandyButton(stringResource(label), confirm, Modifier.fillMaxWidth(),
        if (isRemoving(removing)) Loom.kiteDeep else Loom.kite, wide = true)
}
