/*
 * Sends the entered code to id and puts a result string in work.message.
 */
package co.soltazo.id.compose

import android.content.Context
import co.soltazo.id.ClaimCodeResult

/** Claim a reward code and report whether it worked. */
internal suspend fun DrawerUi.claimRewardCode(context: Context, code: String) {
    // Only Claimed reports success; every other result shows lid_error, and refresh is not bumped.
    work.message =
        when (id.claimCode(code)) {
            is ClaimCodeResult.Claimed -> context.getString(R.string.lid_claimed)
            else -> context.getString(R.string.lid_error)
        }
}
