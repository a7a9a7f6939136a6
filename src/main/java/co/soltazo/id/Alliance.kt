/*
 * Immutable record of an alliance between clubs across games, with a nullable creation date.
 */
package co.soltazo.id

import java.util.Date

data class Alliance(
    val id: String,
    val clubs: List<String>,
    val gameIds: List<String>,
    val from: String,
    val to: String,
    val active: Boolean,
    val createdAt: Date?,
)
