/*
 * The message and refresh happen only if the claim returns normally.
 */
package co.soltazo.id.compose

import android.content.Context

/** Run the prize's claim, report it and re-read the list. */
internal suspend fun DrawerUi.claimPrize(prize: Prize, context: Context) {
    // Needs a non-null claim; null makes !! throw.
    prize.claim!!()
    work.message = context.getString(R.string.lid_claimed)
    work.refresh++
}
