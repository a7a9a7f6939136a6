/*
 * Lets drawer screens run actions and load data only while the signed-in user is the given player.
 * Action hands taps to work and is disabled while work is busy. Load fetches again whenever
 * work.refresh changes, showing waiting text, the result, or a retry button that bumps refresh.
 * Both call checkAccount first.
 */
package co.soltazo.id.compose

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import co.soltazo.id.SoltazoId
import co.soltazo.id.SoltazoIdKit
import co.soltazo.id.Player
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

/** Помощник для экранов ящика: кнопки-действия и загрузка данных с проверкой аккаунта. */
class DrawerUi(val kit: SoltazoIdKit, val player: Player, val skin: DrawerSkin, val work: DrawerWork) {
    val id: SoltazoId get() = kit.id

    /** Кнопка, выполняющая [run] через [work] после проверки аккаунта; неактивна, пока [work] занят. */
    @Composable fun Action(label: String, mark: Mark, enabled: Boolean = true, run: suspend () -> Unit) {
        // Remembered per this and run; the block calls checkAccount before run, so run never
        // starts for a different signed-in user.
        val f = remember(this, run) { { work.run { checkAccount(); run() } } }
        skin.Button(label, mark, enabled && !work.busy, f)
    }

    /** Загружает данные через [fetch] (не дольше 18 с) при каждом изменении work.refresh;
     *  при сбое показывает кнопку повтора, пока идёт загрузка — текст ожидания. */
    @Composable fun <T : Any> Load(fetch: suspend () -> T, show: @Composable (T) -> Unit) {
        var v by remember { mutableStateOf<T?>(null) }; var err by remember { mutableStateOf(false) }
        // Keyed on work.refresh, so bumping it cancels a running fetch and starts a new one.
        LaunchedEffect(work.refresh) {
            // Reset so each reload shows the waiting text, not stale data or the retry button.
            err = false; v = null
            try {
                // A mismatch throws IllegalStateException and is caught below as an error.
                checkAccount()
                // A null result can only mean the 18000 ms timeout passed, since T is non-null, so
                // it counts as an error.
                v = withTimeoutOrNull(18000L) { fetch() }; err = v == null
            } catch (e: CancellationException) { throw e } catch (_: Exception) { err = true }
        }
        when {
            v != null -> show(v!!)
            err -> {
                // Incrementing refresh re-keys the LaunchedEffect above, which retries the fetch.
                val onRetry: () -> Unit = remember(this) { { work.refresh++ } }
                skin.Button(stringResource(R.string.lid_retry), Mark.CONFIRM, true, onRetry)
            }
            else -> Text(stringResource(R.string.lid_busy))
        }
    }

    /** Проверяет, что вошедший пользователь — это [player]. */
    fun checkAccount() {
        // Without a signed-in user the left side is null, which fails unless player.uid is also
        // null.
        check(id.auth.currentUser?.uid == player.uid) { "Check failed." }
    }
}
