/*
 * A placed callout box: its top-left corner and size.
 */
package com.soltazo.loomwing.core

data class CalloutBounds(val left: Float, val top: Float, val width: Float, val height: Float)
