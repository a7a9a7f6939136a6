package co.soltazo.id

import java.util.Date

/** Pedido de entrada num clube. */
data class JoinRequest(
    val uid: String,
    val displayName: String,
    val tag: String,
    val createdAt: Date?,
)
