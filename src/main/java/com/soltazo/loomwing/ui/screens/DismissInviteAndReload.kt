/*
 * Removes the invitation by its id through SocialLooms, then increments the reload counter so its
 * readers see a change.
 */
package com.soltazo.loomwing.ui.screens

import androidx.compose.runtime.MutableIntState
import com.soltazo.loomwing.data.SocialInvite
import com.soltazo.loomwing.data.SocialLooms

/** Отклоняет приглашение и перезагружает список. */
suspend fun dismissInviteAndReload(invite: SocialInvite, reload: MutableIntState) {
    SocialLooms.dismissInvite(invite.id)
    reload.intValue++
}
