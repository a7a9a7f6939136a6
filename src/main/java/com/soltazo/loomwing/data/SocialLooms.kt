/*
 * Picks a duel's other party for uid; null when blank or unrelated.
 */
package com.soltazo.loomwing.data

fun SharedDuel.opponent(uid: String): String? = when {
    uid == owner -> recipient.takeIf { it.isNotBlank() }
    uid == recipient -> owner.takeIf { it.isNotBlank() }
    else -> null
}
