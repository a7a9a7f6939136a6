/*
 * Enumerates seven page values, whose ordinals follow declaration order with MAIN first.
 */
package com.soltazo.loomwing.ui.screens

internal enum class SocialPage {
    MAIN,
    JOIN,
    ADD_FRIEND,
    SHARE,
    RECORDS,
    MANAGE,
    DATA,
}
