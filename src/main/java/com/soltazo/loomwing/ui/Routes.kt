/*
 * Holds navigation route patterns whose brace segments are placeholders, plus builder functions
 * that fill those placeholders to give concrete routes. Each builder must keep its pattern's
 * segment order and count, or the route will not match its pattern.
 */
package com.soltazo.loomwing.ui

import com.soltazo.loomwing.core.Mode
import com.soltazo.loomwing.core.WeaveResult

object Routes {
    const val HOME = "home"
    const val TITLE = "title"
    /**
     * The mode segment takes the enum constant's name, so play(mode, 3) gives "play/" plus that
     * name plus "/3".
     */
    const val PLAY = "play/{mode}/{i}"
    const val SETTINGS = "settings"
    const val HOWTO = "howto"
    const val MAKER  = "maker"
    const val MAKER_EDIT = "maker/{id}"     // edit a saved level (id)
    const val CHAPTER = "chapter/{c}"      // lesson screen for chapter c
    const val WEEKLY = "weekly"            // weekly screen
    /** Weekly invite: the replay index plus the result (ms, score, progress) to beat. */
    const val WEEKLY_INVITE = "weekly-invite/{index}/{ms}/{score}/{progress}"
    const val STATS = "stats"              // stats screen
    const val SOCIAL = "social/{tab}"
    const val SOCIAL_DRAFT = "social-draft/{id}"

    /**
     * With no argument this gives "social/community".
     */
    fun social(tab: String = "community"): String = "social/$tab"
    fun socialDraft(id: String): String = "social-draft/$id"
    /**
     * Fills index, ms, score and progress in pattern order; index 2 and ms 5000 give
     * "weekly-invite/2/5000/…".
     */
    fun weeklyInvite(index: Int, r: WeaveResult): String =
        "weekly-invite/${index}/${r.ms}/${r.score}/${r.progress}"
    fun makerEdit(id: String): String = "maker/$id"
    fun chapter(c: Int): String = "chapter/$c"
    fun play(mode: Mode, i: Int): String = "play/${mode.name}/$i"
}
