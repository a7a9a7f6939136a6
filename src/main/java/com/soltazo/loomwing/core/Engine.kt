/*
 * Builds a 56 by 56 byte grid of sky, cloth and thread cells for a level, labels its connected sky
 * regions and scores stars. buildBoard lays a two-cell cloth frame, then paints each level shape
 * in list order through paint. All shape writes go through paintCell, which drops off-board cells
 * and only ever sets cloth. components then flood-fills the remaining sky into numbered regions
 * with their sizes.
 */
package com.soltazo.loomwing.core

import kotlin.math.absoluteValue
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.round

const val COLS = 56
const val ROWS = 56
const val SKY: Byte = 0; const val CLOTH: Byte = 1; const val THREAD: Byte = 2
/**
 * Row-major index, so (3, 2) maps to 2 * 56 + 3 = 115; callers keep x and y on the board.
 */
fun idx(x: Int, y: Int) = y * COLS + x

private fun paintCell(b: ByteArray, x: Int, y: Int) { if (x in 0 until COLS && y in 0 until ROWS) b[idx(x, y)] = CLOTH }

fun paint(board: ByteArray, s: Shape) {
    when (s) {
        is Shape.Rect -> for (y in s.y until s.y + s.h) for (x in s.x until s.x + s.w) paintCell(board, x, y)
        is Shape.Disc -> for (y in 0 until ROWS) for (x in 0 until COLS) {
            // Tests each cell centre with a strict less-than, so a centre lying exactly on the
            // radius stays unpainted.
            val dx = x + 0.5f - s.cx; val dy = y + 0.5f - s.cy; if (dx * dx + dy * dy < s.r * s.r) paintCell(board, x, y)
        }
        is Shape.Ring -> for (y in 0 until ROWS) for (x in 0 until COLS) {
            val dx = x + 0.5f - s.cx; val dy = y + 0.5f - s.cy
            val d = hypot(dx.toDouble(), dy.toDouble()).toFloat()
            // Keeps only the band r - w <= d < r.
            if (d >= s.r || d < s.r - s.w) continue
            val ang = Math.toDegrees(atan2(dy, dx).toDouble()).toFloat()
            // Wraps the angle difference into -180..180: ang 170, gap -170 gives (340 + 540) % 360
            // - 180 = -20, so the cell is skipped when gapDeg / 2 exceeds 20.
            val gapped = s.gaps.any { g -> ((ang - g + 540f) % 360f - 180f).absoluteValue < s.gapDeg / 2 }
            if (!gapped) paintCell(board, x, y)
        }
        is Shape.Diamond -> for (y in 0 until ROWS) for (x in 0 until COLS) {
            val dx = x + 0.5f - s.cx; val dy = y + 0.5f - s.cy
            if (dx.absoluteValue + dy.absoluteValue < s.r) paintCell(board, x, y)
        }
        is Shape.Plus -> {
            // 横竖两笔几何居中于 (cx,cy)。
            paint(board, Shape.Rect(round(s.cx - s.len / 2f).toInt(), round(s.cy - s.w / 2f).toInt(), s.len, s.w))
            // Kotlin round breaks ties to even, so cx 10 with len 5 starts the horizontal stroke
            // at round(7.5) = 8.
            paint(board, Shape.Rect(round(s.cx - s.w / 2f).toInt(), round(s.cy - s.len / 2f).toInt(), s.w, s.len)) // 十字
        }
    }
}

fun buildBoard(level: Level): ByteArray {
    val b = ByteArray(COLS * ROWS)
    // Paint never writes sky, so this frame survives every shape.
    for (y in 0 until ROWS) for (x in 0 until COLS) if (x < 2 || y < 2 || x >= COLS - 2 || y >= ROWS - 2) b[idx(x, y)] = CLOTH
    level.shapes.forEach { paint(b, it) }
    return b
}

fun components(board: ByteArray): Components {
    // -1 marks a cell that is unvisited or not sky.
    val label = IntArray(board.size) { -1 }; val sizes = ArrayList<Int>()
    // Each cell is queued at most once, when labelled, so a board-sized queue cannot overflow.
    val q = IntArray(board.size)
    for (s in board.indices) {
        if (board[s] != SKY || label[s] != -1) continue
        // Region ids run from 0 in discovery order and index into sizes.
        val id = sizes.size; var h = 0; var t = 0; q[t++] = s; label[s] = id
        while (h < t) {
            val i = q[h++]; val x = i % COLS; val y = i / COLS
            if (x > 0 && board[i - 1] == SKY && label[i - 1] == -1) { label[i - 1] = id; q[t++] = i - 1 }
            if (x < COLS - 1 && board[i + 1] == SKY && label[i + 1] == -1) { label[i + 1] = id; q[t++] = i + 1 }
            if (y > 0 && board[i - COLS] == SKY && label[i - COLS] == -1) { label[i - COLS] = id; q[t++] = i - COLS }
            if (y < ROWS - 1 && board[i + COLS] == SKY && label[i + COLS] == -1) { label[i + COLS] = id; q[t++] = i + COLS }
        }
        // The tail count equals the number of cells labelled in this region.
        sizes.add(t)
    }
    return Components(label, sizes.toIntArray())
}
fun count(board: ByteArray, v: Byte) = board.count { it == v }
fun starTarget(target: Int) = target + Rules.STAR_OVERFILL
fun starsFor(lostKites: Int, progress: Int, target: Int): Int {
    // Base one star, one more for no lost kites, one more for reaching target + 7; target 75,
    // progress 82 and one lost kite give 2.
    var s = 1; if (lostKites == 0) s++; if (progress >= starTarget(target)) s++; return s
}
