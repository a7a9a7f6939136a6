/*
 * Pairs one SVG path-data string with the part tag it belongs to.
 */
package com.soltazo.design

data class IconPath(val d: String, val part: String)
