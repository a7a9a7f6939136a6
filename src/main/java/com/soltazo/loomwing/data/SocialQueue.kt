/*
 * Computes new SaveData for pending social work with no side effects: a completed run lands in
 * pendingSocial and leaves activeSocialDuel, and entries can be erased per uid.
 */
package com.soltazo.loomwing.data

/** Pure save transitions for pending social work. */
object SocialQueue {
    fun complete(state: SaveData, item: PendingSocialRun): SaveData {
        fun PendingSocialRun.sameSocialRun() =
            kind == item.kind && code == item.code && uid == item.uid

        // A duel already queued keeps its existing entry and position; any other kind replaces its
        // match, with the new item moved to the end.
        val queue = if (item.kind == "duel" && state.pendingSocial.any { it.sameSocialRun() }) {
            state.pendingSocial
        } else state.pendingSocial.filterNot { it.sameSocialRun() } + item
        val active = state.activeSocialDuel?.takeUnless { it.sameSocialRun() }
        return state.copy(pendingSocial = queue, activeSocialDuel = active)
    }

    fun recover(state: SaveData): SaveData =
        state.activeSocialDuel?.let { active -> complete(state, active) } ?: state

    fun erase(state: SaveData, uid: String, kind: String? = null, code: String? = null): SaveData {
        // A null kind or code acts as a wildcard, so erase(state, uid) clears every entry for that
        // uid.
        fun PendingSocialRun.matches() =
            this.uid == uid && (kind == null || this.kind == kind) && (code == null || this.code == code)

        val queue = state.pendingSocial.filterNot { it.matches() }
        val active = state.activeSocialDuel?.takeUnless { it.matches() }
        return state.copy(pendingSocial = queue, activeSocialDuel = active)
    }
}
