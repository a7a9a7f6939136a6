/*
 * Immutable chat message; clubId and sentAt are nullable.
 */
package co.soltazo.id

import java.util.Date

data class ChatMessage(
    val id: String,
    val uid: String,
    val text: String,
    val sentAt: Date?,
    val clubId: String?,
)
