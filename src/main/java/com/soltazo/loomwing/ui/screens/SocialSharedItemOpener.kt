/*
 * Opens a shared duel or level by its code, then shows the main social page. The tab picks the
 * lookup: on "duels" it uses SocialLooms.duel, and on any other tab SocialLooms.level. A code with
 * no match throws an IllegalStateException that carries the localized not-found text, so nothing
 * is opened and the page stays as it was.
 */
package com.soltazo.loomwing.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.soltazo.loomwing.R
import com.soltazo.loomwing.data.SharedDuel
import com.soltazo.loomwing.data.SharedLevel
import com.soltazo.loomwing.data.SocialLooms
import com.soltazo.loomwing.data.SocialRun

/** 按分享码打开对应的对决或关卡，然后回到主页。 */
internal suspend fun openSharedItem(
    code: String, tab: MutableState<String>, ctx: Context, uid: String?,
    selectedDuel: MutableState<SharedDuel?>, records: MutableState<List<SocialRun>>,
    selectedLevel: MutableState<SharedLevel?>, needsFriend: MutableState<Boolean>,
    returnCode: MutableState<String>, returnKind: MutableState<String>,
    moreRecords: MutableState<Boolean>, confirmRetire: MutableState<Boolean>,
    names: MutableState<Map<String, String>>, page: MutableState<SocialPage>,
) {
    if (tab.value == "duels") {
        val duel = SocialLooms.duel(code)
            ?: error(ctx.getString(R.string.social_not_found))
        openDuel(
            uid,
            selectedDuel,
            records,
            selectedLevel,
            needsFriend,
            returnCode,
            returnKind,
            moreRecords,
            confirmRetire,
            ctx,
            names,
            duel,
        )
        // Assigned only after openDuel returns, so a throw inside openDuel leaves the page
        // unchanged.
        page.value = SocialPage.MAIN
    } else {
        val level = SocialLooms.level(code) ?: error(ctx.getString(R.string.social_not_found))
        openLevel(
            selectedLevel,
            records,
            selectedDuel,
            returnCode,
            returnKind,
            moreRecords,
            confirmRetire,
            uid,
            ctx,
            names,
            page,
            level,
        )
        // openLevel also receives page, and MAIN is still assigned here after it returns.
        page.value = SocialPage.MAIN
    }
}
