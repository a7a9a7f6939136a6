/*
 * Immutable choice with an id, a shown label and a disabled flag.
 */
package com.soltazo.design

data class SoltazoOption(val id: String, val label: String, val disabled: Boolean = false)
