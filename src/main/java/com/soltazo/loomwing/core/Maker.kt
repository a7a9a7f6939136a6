package com.soltazo.loomwing.core

import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.zip.CRC32
import java.util.zip.Deflater
import java.util.zip.Inflater
import kotlin.math.roundToInt

// The Creator's "rules card": a design becomes a real `Level` here, is checked against the
// limits below, and is written to and read back from a share code.

object Maker {
    // ---- limits -------------------------------------------------------------------------------

    const val MAX_SHAPES = 32
    const val MAX_CREATURES = 10
    const val MAX_NAME = 24

    // The largest connected region must cover more than this share of the board.
    const val MIN_MAIN_PCT = 40
    const val MAX_CLOTH_PCT = 42     // a loom mostly woven is not a loom

    val TIMES = 60..180
    val TARGETS = 55..85
    val PACES = floatArrayOf(6.5f, 8.0f, 9.5f)
    const val TIME_STEP = 5

    // ---- the design becomes a real Level -------------------------------------------------------

    /** A fresh, not-yet-cleared local level built from the design.  The default id is `made-`
     *  followed by the design's [key]. */
    fun level(d: Design, id: String = "made-${key(d)}"): Level = Level(
        id = id,
        chapter = d.look.coerceIn(0, 3),
        number = 1, global = -1, title = d.name.trim(),
        shapes = d.shapes,
        snags = d.snags, moths = d.moths, shears = d.shears, spindles = d.spindles,
        speed = PACES[d.pace.coerceIn(0, PACES.lastIndex)],
        time = d.time, target = d.target,
        made = true,
    )

    // ---- the rules card -----------------------------------------------------------------------

    /** Empty = the design passes.  Each entry is one reason it does not. */
    fun problems(d: Design): List<Problem> {
        val out = mutableListOf<Problem>()
        if (d.creatureCount == 0) out += Problem.NO_CREATURES
        if (d.creatureCount > MAX_CREATURES) out += Problem.TOO_MANY_CREATURES
        if (d.shapes.size > MAX_SHAPES) out += Problem.TOO_MANY_SHAPES

        val board = buildBoard(level(d, id = "check"))
        if (count(board, CLOTH) * 100 >= board.size * MAX_CLOTH_PCT) out += Problem.TOO_WOVEN

        // Main sky: the largest connected region, compared as a share of the whole board.
        val sky = components(board)
        if ((sky.sizes.maxOrNull() ?: 0) * 100 <= board.size * MIN_MAIN_PCT) out += Problem.SKY_SPLIT
        else if (d.creatureCount in 1..MAX_CREATURES) {
            val loom = Loom(level(d, id = "check"), seed = 7L)
            val stuck = loom.creatures.any { (it.kind == Kind.SNAG || it.kind == Kind.MOTH) &&
                loom.board[idx(it.x.toInt(), it.y.toInt())] != SKY }
            if (stuck) out += Problem.NO_ROOM
        }
        return out
    }

    /** Live "how much is woven" readout for the form. */
    fun clothPct(d: Design): Int {
        val board = buildBoard(level(d, id = "check"))
        return count(board, CLOTH) * 100 / board.size
    }

    // ---- strokes --------------------------------------------------------------------------------

    /** One tool placement as the shapes it leaves: centre + size step + mirror.  Mirrored copies
     *  that come out identical to another are collapsed into one. */
    fun stamp(tool: Tool, step: Int, x: Int, y: Int, mirror: Mirror): List<Shape> {
        val s = tool.sizes[step.coerceIn(0, tool.sizes.lastIndex)]
        val base: Shape = when (tool) {
            Tool.BLOCK -> Shape.Rect(x - s / 2, y - s / 2, s, s)
            Tool.BAR -> Shape.Rect(x - s / 2, y - 1, s, 3)
            Tool.POST -> Shape.Rect(x - 1, y - s / 2, 3, s)
            Tool.DISC -> Shape.Disc(x.toFloat(), y.toFloat(), s.toFloat())
            Tool.DIAMOND -> Shape.Diamond(x.toFloat(), y.toFloat(), s.toFloat())
            Tool.RING -> Shape.Ring(x.toFloat(), y.toFloat(), s.toFloat(), w = 2f,
                gaps = listOf(90f), gapDeg = 40f)
            Tool.CROSS -> Shape.Plus(x.toFloat(), y.toFloat(), len = s, w = 3)
        }
        val outs = when (mirror) {
            Mirror.NONE -> listOf(base)
            Mirror.SIDES -> listOf(base, flipX(base))
            Mirror.ENDS -> listOf(base, flipY(base))
            Mirror.FOUR -> listOf(base, flipX(base), flipY(base), flipY(flipX(base)))
        }
        return outs.distinct()
    }

    /** Index of the topmost shape covering the cell (x, y), or -1 when none does or the cell is
     *  off the board.  Shapes are painted one at a time, last first. */
    fun shapeAt(shapes: List<Shape>, x: Int, y: Int): Int {
        if (x !in 0 until COLS || y !in 0 until ROWS) return -1
        val b = ByteArray(COLS * ROWS)
        for (i in shapes.indices.reversed()) {
            b.fill(SKY)
            paint(b, shapes[i])
            if (b[idx(x, y)] == CLOTH) return i
        }
        return -1
    }

    /** Mirrors a shape across the vertical centre line; ring gap angles are mirrored with it and
     *  the gap span stays `gapDeg`. */
    fun flipX(s: Shape): Shape = when (s) {
        is Shape.Rect -> s.copy(x = COLS - s.x - s.w)
        is Shape.Disc -> s.copy(cx = COLS - s.cx)
        is Shape.Diamond -> s.copy(cx = COLS - s.cx)
        is Shape.Plus -> s.copy(cx = COLS - s.cx)
        is Shape.Ring -> s.copy(cx = COLS - s.cx, gaps = s.gaps.map { norm(180f - it) })
    }

    /** Mirrors a shape across the horizontal centre line. */
    fun flipY(s: Shape): Shape = when (s) {
        is Shape.Rect -> s.copy(y = ROWS - s.y - s.h)
        is Shape.Disc -> s.copy(cy = ROWS - s.cy)
        is Shape.Diamond -> s.copy(cy = ROWS - s.cy)
        is Shape.Plus -> s.copy(cy = ROWS - s.cy)
        is Shape.Ring -> s.copy(cy = ROWS - s.cy, gaps = s.gaps.map { norm(-it) })
    }

    private fun norm(a: Float) = ((a % 360f) + 360f) % 360f

    // ---- names ----------------------------------------------------------------------------------

    /** Keeps letters, digits, spaces and the marks ' - ! . only, trims the start and cuts the
     *  result to [MAX_NAME] characters. */
    fun cleanName(raw: String): String =
        raw.filter { it.isLetterOrDigit() || it == ' ' || it == '\'' || it == '-' || it == '!' || it == '.' }
            .replace(Regex(" {2,}"), " ").trimStart().take(MAX_NAME)

    // ---- the stable key -------------------------------------------------------------------------

    /** Id for everything a Creator level needs to remember (solved, stars, replays): a CRC32 of the
     *  design's body with the name left out. */
    fun key(d: Design): String {
        val sum = CRC32().apply { update(body(d.copy(name = "")).encodeToByteArray()) }.value
        return "%08x".format(sum)
    }

    // ---- the share code -------------------------------------------------------------------------

    private const val PREFIX = "LWM1"

    /** The one line a builder copies to a friend: prefix + raw-deflate + base64url + CRC32 check. */
    fun encode(d: Design): String {
        val raw = body(d).encodeToByteArray()
        val def = Deflater(Deflater.BEST_COMPRESSION, true)
        def.setInput(raw); def.finish()
        val out = ByteArray(raw.size + 64)
        val n = def.deflate(out); def.end()
        val b64 = Base64.getUrlEncoder().withoutPadding().encodeToString(out.copyOf(n))
        return PREFIX + b64 + "-" + check(b64)
    }

    /** A design that parses and has an empty rules card — the only thing the importer may accept. */
    fun decode(code: String): Design? = read(code)?.takeIf { problems(it).isEmpty() }

    /** Lenient half of [decode]: the design itself, without the rules card.  Malformed input of any
     *  kind gives null; the inflated body is capped at 16 KB. */
    fun read(code: String): Design? = try {
        val t = code.filterNot { it.isWhitespace() }
        if (!t.startsWith(PREFIX, ignoreCase = true)) null else {
            val rest = t.substring(4)
            val dash = rest.lastIndexOf('-')
            if (dash <= 0) null else {
                val b64 = rest.substring(0, dash); val crc = rest.substring(dash + 1)
                // A code whose check value does not match is silently refused.
                if (!crc.equals(check(b64), ignoreCase = true)) null else {
                    val packed = Base64.getUrlDecoder().decode(b64)
                    if (packed.size > 4096) null else {
                        val inf = Inflater(true); inf.setInput(packed)
                        val buf = ByteArrayOutputStream(); val tmp = ByteArray(1024)
                        while (!inf.finished()) {
                            val k = inf.inflate(tmp)
                            if (k == 0 && (inf.needsInput() || inf.needsDictionary())) break
                            buf.write(tmp, 0, k)
                            if (buf.size() > 16384) return null   // more than 16 KB inflated
                        }
                        inf.end()
                        parse(buf.toByteArray().decodeToString())
                    }
                }
            }
        }
    } catch (_: Throwable) { null }

    private fun check(b64: String): String {
        val sum = CRC32().apply { update(b64.encodeToByteArray()) }.value and 0xffffL
        return "%04x".format(sum)
    }

    // ---- body format ------------------------------------------------------------------------------
    // name|look|snags,moths,shears,spindles|paceIdx|time|target|shape;shape;...
    // Shape values, after their letter R / D / M / P / O: x,y,w,h  /  cx,cy,r  /  cx,cy,r  /  cx,cy,len,w  /  cx,cy,r,w,gapDeg,gap*...
    // All integers.  Rect values and the Plus len/w are written as they are; the other lengths and
    // centres are doubled (half-cells), angles are rounded to whole degrees.

    private fun Float.r(): Int = roundToInt()

    private fun body(d: Design): String = listOf(
        cleanName(d.name), d.look,
        "${d.snags},${d.moths},${d.shears},${d.spindles}",
        d.pace, d.time, d.target,
        d.shapes.joinToString(";") { s -> when (s) {
            is Shape.Rect -> "R${s.x},${s.y},${s.w},${s.h}"
            is Shape.Disc -> "D${(s.cx * 2f).r()},${(s.cy * 2f).r()},${(s.r * 2f).r()}"
            is Shape.Diamond -> "M${(s.cx * 2f).r()},${(s.cy * 2f).r()},${(s.r * 2f).r()}"
            is Shape.Plus -> "P${(s.cx * 2f).r()},${(s.cy * 2f).r()},${s.len},${s.w}"
            is Shape.Ring -> "O${(s.cx * 2f).r()},${(s.cy * 2f).r()},${(s.r * 2f).r()}," +
                "${(s.w * 2f).r()},${s.gapDeg.r()}" + s.gaps.joinToString("") { ",${it.r()}" }
        }},
    ).joinToString("|")

    private fun parse(text: String): Design? {
        val p = text.split('|')
        if (p.size != 7) return null
        val name = cleanName(p[0]); if (name != p[0]) return null   // non-canonical name = not ours
        val look = p[1].toIntOrNull()?.takeIf { it in 0..3 } ?: return null
        val cr = p[2].split(',').map { it.toIntOrNull()?.takeIf { v -> v in 0..MAX_CREATURES } ?: return null }
        if (cr.size != 4) return null
        val pace = p[3].toIntOrNull()?.takeIf { it in PACES.indices } ?: return null
        val time = p[4].toIntOrNull()?.takeIf { it in TIMES } ?: return null
        val target = p[5].toIntOrNull()?.takeIf { it in TARGETS } ?: return null
        val shapes = if (p[6].isEmpty()) emptyList() else p[6].split(';').map { readShape(it) ?: return null }
        if (shapes.size > MAX_SHAPES) return null
        return Design(name, look, shapes, cr[0], cr[1], cr[2], cr[3], pace, time, target)
    }

    private fun readShape(t: String): Shape? {
        if (t.length < 2) return null
        val n = t.substring(1).split(',').map { it.toIntOrNull() ?: return null }
        val any = -56..112
        return when (t[0]) {
            'R' -> if (n.size == 4 && n[0] in any && n[1] in any && n[2] in 1..56 && n[3] in 1..56)
                Shape.Rect(n[0], n[1], n[2], n[3]) else null
            'D' -> if (n.size == 3 && n[0] in any && n[1] in any && n[2] in 2..60)
                Shape.Disc(n[0] / 2f, n[1] / 2f, n[2] / 2f) else null
            'M' -> if (n.size == 3 && n[0] in any && n[1] in any && n[2] in 2..60)
                Shape.Diamond(n[0] / 2f, n[1] / 2f, n[2] / 2f) else null
            'P' -> if (n.size == 4 && n[0] in any && n[1] in any && n[2] in 2..56 && n[3] in 1..8)
                Shape.Plus(n[0] / 2f, n[1] / 2f, n[2], n[3]) else null
            'O' -> if (n.size in 5..9 && n[0] in any && n[1] in any && n[2] in 4..60 &&
                    n[3] in 2..12 && n[4] in 0..120 && n.drop(5).all { it in 0..359 })
                Shape.Ring(n[0] / 2f, n[1] / 2f, n[2] / 2f, n[3] / 2f, n.drop(5).map { it.toFloat() }, n[4].toFloat()) else null
            else -> null
        }
    }
}
