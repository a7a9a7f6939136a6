/*
 * Declares twelve constants; their ordinals follow the order listed.
 */
package co.soltazo.id.compose

enum class Mark {
    FRIENDS,
    REWARDS,
    CLOUD,
    ACCOUNT,
    GAMES,
    ADD,
    INVITE,
    COPY,
    REMOVE,
    CONFIRM,
    CANCEL,
    LINK,
}
