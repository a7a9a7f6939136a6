/*
 * Checks the account before sending the band to id, then bumps refresh.
 */
package co.soltazo.id.compose

import co.soltazo.id.AgeBand

/** Set the account's age band. */
internal suspend fun DrawerUi.setAgeBand(band: AgeBand) {
    checkAccount()
    id.setAgeBand(band)
    work.refresh++
}
