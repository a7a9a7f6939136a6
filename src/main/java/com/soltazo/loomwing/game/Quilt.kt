/*
 * Keeps a 56×56 grid of cell ids that mirrors a byte board, and paints that grid as cloth. reset
 * and sync turn the board into ids, with a two-cell wood border forced all round, and sew gives a
 * set of cells a fresh region id. image returns a cached ImageBitmap and rebakes only when the
 * caller's version or the cell size changes, so callers must bump the version after changing
 * patch. bake draws layers over a cleared bitmap: basket shadows, per-cell cloth and prints, fold
 * shading, stitched and seamed outlines, then the pegged frame.
 */
package com.soltazo.loomwing.game

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.toArgb
import com.soltazo.loomwing.core.COLS
import com.soltazo.loomwing.core.ROWS
import com.soltazo.loomwing.ui.theme.ChapterLook
import com.soltazo.loomwing.ui.theme.Loom

// ─── PATCHWORK ─────────────────────────────────────────────────────

/**
 * The quilt, one id per cell.
 *
 *   0 basket  · 1 wood (borders)  · 2 calico (fresh yarn)
 *   3…  each realised region owns one id.
 *
 * New yarn stays calico until it is sewn into a region.
 *
 * The fabric is baked once into a single ImageBitmap and swept in each
 * frame, so geometry and per-cell texture are paid for once. It re-bakes
 * only when the quilt actually changes, or the cell size does.
 */
class Quilt(private val look: ChapterLook) {
    /**
     * Row-major, index = y * 56 + x, holding ids as in the class doc. It is public, so any write
     * made outside reset, sew or sync also needs a version bump before image shows it.
     */
    val patch = IntArray(COLS * ROWS)
    /**
     * Next id that sew hands out; it only grows until reset, and colorOf and printOf wrap it with
     * modulo.
     */
    private var nextId = 3

    private var bitmap: Bitmap? = null
    private var image: ImageBitmap? = null
    /**
     * Version and cell size of the last bake; -1 means never baked, or invalidated by reset.
     */
    private var bakedFor = -1
    private var bakedCs = -1

    fun reset(board: ByteArray) {
        nextId = 3
        for (i in board.indices) patch[i] = when {
            // The two outermost rows and columns on each side are wood whatever the board holds;
            // for example, index 113 is x 1, y 2, so it is wood.
            i % COLS < 2 || i / COLS < 2 || i % COLS >= 54 || i / COLS >= 54 -> 1
            board[i].toInt() == 1 -> 2
            else -> 0
        }
        // Forces the next image call to rebake even if the caller passes its old version, unless
        // that version is -1.
        bakedFor = -1
    }

    fun sew(cells: IntArray) {
        // Takes a fresh id on every call, even for an empty array. Wood cells are never
        // overwritten, but basket, calico and other regions' cells are.
        val id = nextId++
        for (p in cells) if (patch[p] != 1) patch[p] = id
    }

    /** Bring the quilt back in line with the board. */
    fun sync(board: ByteArray) {
        for (i in board.indices)
            // Filled board cells that are basket become calico, and any region id already sewn is
            // kept; empty board cells drop back to basket. Bake state is left alone.
            if (board[i].toInt() == 1) { if (patch[i] == 0) patch[i] = 2 }
            else if (patch[i] != 1) patch[i] = 0
    }

    /**
     * Region ids cycle through look.patches, so with five colours ids 3 and 8 share a colour.
     */
    fun colorOf(id: Int): Color = when {
        id == 1 -> Loom.wood
        id == 2 -> look.calico
        else -> look.patches[(id - 3) % look.patches.size]
    }

    /** What print a region wears — pure function of its id, so it's free. */
    private fun printOf(id: Int): Int =
        if (id < 3) -1 else ((id - 3) / look.patches.size + (id - 3)) % 4

    /**
     * The whole quilt as one bitmap at [cs] px per cell. Re-bakes only
     * when [version] changes or the cell size does — every other frame
     * this is a single cached draw.
     */
    fun image(version: Int, cs: Int): ImageBitmap {
        // The null check covers the first call; after that only a version or size change triggers
        // a rebake.
        if (version != bakedFor || cs != bakedCs || image == null) {
            bake(cs); bakedFor = version; bakedCs = cs
        }
        // image is set by now, because the first bake creates the bitmap and its ImageBitmap
        // together.
        return image!!
    }

    private fun bake(cs: Int) {
        // Bitmap side in pixels; cs 12 gives 672 × 672.
        val px = COLS * cs
        var bmp = bitmap
        // The bitmap is reused while the size holds and reallocated only when cs changes; image
        // wraps this same bitmap, so later bakes repaint it in place.
        if (bmp == null || bmp.width != px) {
            bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
            bitmap = bmp; image = bmp.asImageBitmap()
        }
        // Clears to transparent, so basket cells stay see-through apart from their shadows.
        bmp.eraseColor(0)
        val c = Canvas(bmp)
        val fill = Paint(Paint.ANTI_ALIAS_FLAG)
        val ink = Loom.ink.toArgb()
        val s = cs.toFloat()

        // 0 · basket fill + soft inner-edge shadow
        fill.color = Loom.ink.copy(alpha = 0.12f).toArgb()
        for (y in 0 until ROWS) for (x in 0 until COLS) {
            // Only basket cells take shadow, along the sides that face a non-basket neighbour
            // above (38% of the cell) or to the left (30%).
            if (at(x, y) != 0) continue
            if (at(x, y - 1) != 0) c.drawRect(x * s, y * s, x * s + s, y * s + s * 0.38f, fill)
            if (at(x - 1, y) != 0) c.drawRect(x * s, y * s, x * s + s * 0.3f, y * s + s, fill)
        }

        // 1 · every cell's own cloth
        for (y in 0 until ROWS) for (x in 0 until COLS) {
            val id = at(x, y)
            if (id == 0) continue
            val l = x * s; val t = y * s
            val base = colorOf(id)
            fill.color = base.toArgb()
            c.drawRect(l, t, l + s, t + s, fill)
            when (id) {
                1 -> {
                    fill.color = Loom.woodDark.copy(alpha = 0.35f).toArgb()
                    // Top and bottom wood rows get horizontal grain in alternating five-column
                    // runs; at y 0, columns 0–4 are striped and 5–9 are not. Side columns
                    // alternate in five-row runs instead.
                    if (y < 2 || y >= 54) { if ((x / 5 + y) % 2 == 0) c.drawRect(l, t + s * 0.55f, l + s, t + s * 0.65f, fill) }
                    else if ((x + y / 5) % 2 == 0) c.drawRect(l + s * 0.55f, t, l + s * 0.65f, t + s, fill)
                }
                2 -> {
                    // Calico motifs come from fixed arithmetic on x and y, so a given cell always
                    // looks the same. This reads patches[0] and patches[2], so look.patches needs
                    // at least three colours.
                    if ((x * 7 + y * 3) % 11 == 0) {
                        fill.color = lerp(base, look.patches[0], 0.7f).toArgb()
                        c.drawCircle(l + s * 0.5f, t + s * 0.5f, s * 0.2f, fill)
                    } else if ((x * 5 + y * 9) % 13 == 0) {
                        fill.color = lerp(base, look.patches[2], 0.6f).toArgb()
                        c.drawOval(l + s * 0.3f, t + s * 0.4f, l + s * 0.7f, t + s * 0.6f, fill)
                    }
                }
                else -> {
                    val light = lerp(base, Color.White, 0.35f).toArgb()
                    val dark = lerp(base, Loom.ink, 0.18f).toArgb()
                    // printOf moves the print on by one for each full cycle of colours; with five
                    // colours, id 3 gets print 0 and id 8 gets print 2, so same-coloured regions
                    // differ.
                    when (printOf(id)) {
                        0 -> { fill.color = light
                               if (x % 2 == 0) c.drawRect(l, t, l + s * 0.5f, t + s, fill)
                               if (y % 2 == 0) c.drawRect(l, t, l + s, t + s * 0.5f, fill) }
                        1 -> { fill.color = light; fill.strokeWidth = s * 0.3f
                               if ((x + y) % 2 == 0) c.drawLine(l, t + s, l + s, t, fill) }
                        2 -> { fill.color = light
                               if ((x + y * 2) % 3 == 0) c.drawCircle(l + s * 0.5f, t + s * 0.5f, s * 0.24f, fill) }
                        else -> { fill.color = dark; fill.strokeWidth = s * 0.1f
                               c.drawLine(l + s * 0.15f, t + s * 0.85f, l + s * 0.55f, t + s * 0.45f, fill) }
                    }
                }
            }
        }

        // 1b · fold: where the surface stands up toward the light
        for (y in 0 until ROWS) for (x in 0 until COLS) {
            // Light strips go on the top and left sides and shade on the bottom and right,
            // wherever the neighbour's id differs. Off-grid neighbours read as wood, so the outer
            // border gets no fold.
            val id = at(x, y); if (id == 0) continue
            val l = x * s; val t = y * s
            fill.color = Color.White.copy(alpha = 0.38f).toArgb()
            if (at(x, y - 1) != id) c.drawRect(l, t, l + s, t + s * 0.16f, fill)
            if (at(x - 1, y) != id) c.drawRect(l, t, l + s * 0.12f, t + s, fill)
            fill.color = Loom.ink.copy(alpha = 0.2f).toArgb()
            if (at(x, y + 1) != id) c.drawRect(l, t + s * 0.84f, l + s, t + s, fill)
            if (at(x + 1, y) != id) c.drawRect(l + s * 0.88f, t, l + s, t + s, fill)
        }

        // 2 · seams and folded hems, coalesced into one path per role
        val stitch = Path(); val seam = Path(); val hem = Path()
        val k = s * 0.3f
        for (y in 0 until ROWS) for (x in 0 until COLS) {
            val id = at(x, y); if (id == 0) continue
            val l = x * s; val t = y * s; val r = l + s; val b = t + s
            // The last two arguments point inward from each edge: down from the top, up from the
            // bottom, right from the left side, and left from the right side.
            edge(id, stitch, hem, seam, at(x, y - 1), l, t, r, t, 0f, k)
            edge(id, stitch, hem, seam, at(x, y + 1), l, b, r, b, 0f, -k)
            edge(id, stitch, hem, seam, at(x - 1, y), l, t, l, b, k, 0f)
            edge(id, stitch, hem, seam, at(x + 1, y), r, t, r, b, -k, 0f)
        }
        val line = Paint(Paint.ANTI_ALIAS_FLAG)
        line.style = Paint.Style.STROKE
        line.strokeCap = Paint.Cap.ROUND
        line.strokeJoin = Paint.Join.ROUND
        line.color = Color.White.copy(alpha = 0.85f).toArgb()
        line.strokeWidth = s * 0.11f
        // Dashes of 0.42 cells with gaps of 0.3 cells.
        line.pathEffect = DashPathEffect(floatArrayOf(s * 0.42f, s * 0.3f), 0f)
        c.drawPath(stitch, line)
        line.pathEffect = null
        line.color = Loom.ink.copy(alpha = 0.55f).toArgb()
        line.strokeWidth = s * 0.09f
        c.drawPath(seam, line)
        // The hem is drawn last and widest, at 0.2 cells.
        line.color = ink; line.strokeWidth = s * 0.2f
        c.drawPath(hem, line)

        // 3 · the board's own edging — a spine of pegs and the wood frame
        fill.color = Loom.woodDark.toArgb()
        val peg = Paint(Paint.ANTI_ALIAS_FLAG)
        peg.color = Loom.woodLit.toArgb()
        // Thirteen pegs per edge, at columns 2, 6, … 50, each centred on the line between column x
        // and x+1, in wood row 1 at the top and row 54 at the bottom.
        for (x in 2 until 54 step 4) for (yy in intArrayOf(1, 54)) {
            c.drawCircle(x * s + s * 1.0f, yy * s + s * 0.5f, s * 0.42f, fill)
            // A smaller light circle, offset up and left, gives each dark peg a highlight.
            c.drawCircle(x * s + s * 1.0f - s * 0.1f, yy * s + s * 0.4f, s * 0.2f, peg)
        }
        line.color = ink; line.strokeWidth = s * 0.35f
        // Outer frame, inset 0.17 cells, stroked 0.35 cells wide, with a corner radius of 0.9
        // cells.
        c.drawRoundRect(s * 0.17f, s * 0.17f, px - s * 0.17f, px - s * 0.17f, s * 0.9f, s * 0.9f, line)
    }

    /**
     * Coordinates off the grid read as wood, so edge cells see a wood neighbour instead of
     * indexing out of range.
     */
    private fun at(x: Int, y: Int): Int =
        if (x in 0 until COLS && y in 0 until ROWS) patch[y * COLS + x] else 1

    private fun edge(
        id: Int, stitch: Path, hem: Path, seam: Path, n: Int,
        sx: Float, sy: Float, ex: Float, ey: Float, ix: Float, iy: Float,
    ) {
        // Edges between cells of one id draw nothing, so only region outlines are traced; an edge
        // shared by two regions is added once from each side.
        if (n == id) return
        // Calico and patches get a stitched line just inside the edge; the
        // edge itself is a hem against the basket and a seam otherwise.
        if (id >= 2) { stitch.moveTo(sx + ix, sy + iy); stitch.lineTo(ex + ix, ey + iy) }
        // bake never calls edge for basket cells, so a hem appears only on the filled side of a
        // basket boundary.
        val path = if (n == 0) hem else seam
        path.moveTo(sx, sy); path.lineTo(ex, ey)
    }
}
