/*
 * Holds a Weave duel with its share code, owner and recipient; status defaults to "pending".
 */
package com.soltazo.loomwing.data

import com.soltazo.loomwing.core.Weave

data class SharedDuel(
    val code: String,
    val owner: String,
    val recipient: String,
    val duel: Weave,
    val status: String = "pending",
)
