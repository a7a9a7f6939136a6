/*
 * Sends the entered code to id and puts a result string in work.message.
 */
package co.soltazo.id.compose

import android.content.Context
import androidx.compose.runtime.MutableState
import co.soltazo.id.ClaimCodeResult

/** Claim a reward code and report whether it worked. */
private suspend fun DrawerUi.claimRewardCode(context: Context, code: MutableState<String>) {
    // Only Claimed reports success; every other result shows lid_error, and refresh is not bumped.
    work.message =
        when (id.claimCode(code.value)) {
            is ClaimCodeResult.Claimed -> context.getString(R.string.lid_claimed)
            else -> context.getString(R.string.lid_error)
        }
}
