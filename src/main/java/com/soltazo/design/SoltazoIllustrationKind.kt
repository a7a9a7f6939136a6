/*
 * Names the four tiles of the playful sheet by their column x and row y in its 2x2 grid.
 */
package com.soltazo.design

enum class SoltazoIllustrationKind(val x: Int, val y: Int) {
    TopLeft(0, 0),
    TopRight(1, 0),
    BottomLeft(0, 1),
    BottomRight(1, 1),
}
