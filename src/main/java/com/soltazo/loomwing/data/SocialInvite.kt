/*
 * An immutable record of an invite, holding the id, from, to, kind and code strings.
 */
package com.soltazo.loomwing.data

data class SocialInvite(
    val id: String,
    val from: String,
    val to: String,
    val kind: String,
    val code: String,
)
