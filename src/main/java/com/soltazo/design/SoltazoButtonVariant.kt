/*
 * Names the five visual styles a button can be given.
 */
package com.soltazo.design

enum class SoltazoButtonVariant {
    Primary,
    Secondary,
    Outline,
    Text,
    Danger,
}
