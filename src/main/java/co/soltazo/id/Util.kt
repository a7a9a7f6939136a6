/*
 * Achievement identifiers shared by code within this module.
 */
package co.soltazo.id

internal val SOLTAZO_ACHIEVEMENTS = listOf(
    "linked-id", "first-friend", "two-games", "three-games",
)
