/*
 * Builds every playable loom: four hand-authored campaign chapters and seeded generated looms for
 * free play and endless mode. Each chapter entry passes through levelOf into a Blueprint; CAMPAIGN
 * then flattens the chapters in order and gives each Blueprint an id, a chapter number, a level
 * number and a campaign-wide position. Shapes are placed on a 56-unit square using the small
 * builders and mirror helpers at the bottom. Generated looms derive an Rng from the seed and
 * depth, so the same seed and depth always give the same loom. Their difficulty rises with depth
 * until each value hits its cap.
 */
package com.soltazo.loomwing.core

/**
 * freeLevel wraps generated looms' chapter numbers with this value, which also matches the four
 * entries of CHAPTER_IDS and the four chapter lists.
 */
const val CHAPTER_COUNT = 4
/**
 * CAMPAIGN computes each loom's campaign-wide position as chapter × 10 + i, so every chapter list
 * must hold exactly this many looms; a longer list would produce numbers that overlap the next
 * chapter's.
 */
const val LOOMS_PER_CHAPTER = 10

/** Chapter 1: ten hand-authored looms. */
private val LINEN = listOf(
    levelOf(emptyList(), 1, 0, 0, 0, 5.5, 120, 65),
    levelOf(emptyList(), 2, 0, 0, 0, 6.0, 120, 68),
    levelOf(disc(28, 28, 7).e(), 2, 0, 0, 0, 6.5, 120, 70),
    levelOf(rect(12, 17, 32, 3).e() + rect(12, 36, 32, 3).e(), 3, 0, 0, 0, 6.5, 120, 70),
    levelOf(rect(11, 11, 7, 7).quad(), 3, 0, 0, 0, 7.0, 115, 72),
    levelOf(diamond(28, 28, 9).e() + disc(2, 2, 7).quad(), 3, 0, 0, 0, 7.0, 115, 72),
    levelOf(emptyList(), 2, 1, 0, 0, 7.0, 115, 70),
    levelOf(lattice(8, 48, 10, 2.2f), 2, 1, 0, 0, 7.5, 115, 72),
    levelOf(plus(28, 28, 28, 3).e(), 3, 1, 0, 0, 7.5, 110, 72),
    levelOf(ring(28, 28, 13, 3, listOf(45f, 225f), 30f).e(), 3, 2, 0, 0, 8.0, 110, 75),
)

/** Chapter 2: ten hand-authored looms. */
private val INDIGO = listOf(
    levelOf(emptyList(), 2, 0, 1, 0, 7.5, 115, 72),
    levelOf(
        listOf(
            disc(14, 16, 4), disc(40, 12, 3), disc(22, 38, 5),
            disc(44, 40, 4), disc(32, 26, 2.5f), disc(10, 44, 2.5f),
        ).flatMap { it.e() }, 3, 0, 1, 0, 7.5, 115, 72,
    ),
    levelOf(
        rect(13, 2, 3, 22).e() + rect(13, 2, 3, 22).mirrorX().e() +
            rect(13, 32, 3, 22).e() + rect(13, 32, 3, 22).mirrorX().e() + rect(26, 20, 4, 16).e(),
        3, 1, 1, 0, 8.0, 110, 73,
    ),
    levelOf(disc(28, 28, 10).e(), 3, 0, 2, 0, 8.0, 110, 73),
    levelOf(rect(2, 14, 30, 3).e() + rect(24, 26, 30, 3).e() + rect(2, 38, 30, 3).e(),
        3, 1, 1, 0, 8.0, 110, 74),
    levelOf(ring(28, 28, 15, 2, listOf(0f, 90f, 180f, 270f), 16f).e() + disc(28, 28, 4).e(),
        4, 0, 1, 0, 8.0, 110, 74),
    levelOf(
        rect(11, 2, 2, 30).e() + rect(11, 2, 2, 30).mirrorX().e() +
            rect(20, 24, 2, 30).e() + rect(20, 24, 2, 30).mirrorX().e(),
        3, 2, 1, 0, 8.5, 110, 74,
    ),
    // Diagonal line of diamonds, alternating radius 5 and 4.
    levelOf((0 until 5).map { diamond(12 + it * 8, 12 + it * 8, if (it % 2 == 0) 5f else 4f).e() }.flatten(),
        4, 1, 2, 0, 8.5, 105, 75,
    ),
    levelOf(lattice(8, 48, 8, 1.8f), 4, 2, 1, 0, 8.5, 105, 75),
    levelOf(ring(16, 16, 7, 2, listOf(45f), 50f).quad(),
        4, 2, 2, 0, 9.0, 105, 76,
    ),
)

/** Chapter 3: ten hand-authored looms. */
private val SAFFRON = listOf(
    levelOf(emptyList(), 2, 3, 0, 0, 8.5, 110, 72),
    levelOf(disc(16, 0, 10).e() + disc(40, 56, 10).e() + disc(0, 32, 8).e() + disc(56, 24, 8).e(),
        3, 2, 1, 0, 8.5, 110, 74,
    ),
    levelOf(ring(28, 28, 10, 2, listOf(90f), 40f).e() + disc(28, 28, 3).e(),
        3, 2, 1, 0, 8.5, 110, 74,
    ),
    levelOf(emptyList(), 2, 1, 0, 1, 8.0, 110, 72),
    levelOf(diamond(28, 0, 16).e() + diamond(28, 56, 16).e(), 3, 2, 0, 1, 8.5, 105, 75),
    levelOf(rect(9, 9, 10, 6).quad() + rect(24, 24, 8, 8).e(), 3, 3, 1, 0, 9.0, 105, 75),
    levelOf((listOf(10, 22, 34, 46).map { rect(it, 2, 2, 18) } +
        listOf(16, 28, 40).map { rect(it, 36, 2, 18) }).map { it.e() }.flatten(),
        4, 2, 1, 1, 9.0, 105, 75,
    ),
    levelOf(lattice(10, 46, 9, 2.6f), 3, 3, 0, 1, 9.0, 105, 76),
    levelOf(
        plus(28, 28, 36, 4).e() + ring(28, 28, 10, 2, listOf(45f, 135f, 225f, 315f), 20f).e(),
        4, 2, 2, 0, 9.5, 105, 76,
    ),
    levelOf(
        ring(28, 28, 17, 2, listOf(0f, 90f, 180f, 270f), 14f).e() +
            ring(28, 28, 9, 2, listOf(45f, 225f), 24f).e(),
        4, 3, 1, 1, 9.5, 105, 77,
    ),
)

/** Chapter 4: ten hand-authored looms. */
private val MIDNIGHT = listOf(
    levelOf(emptyList(), 3, 2, 2, 0, 9.0, 110, 74),
    levelOf((listOf(
        10 to 12, 18 to 8, 27 to 14, 37 to 9, 46 to 15,
        13 to 24, 24 to 26, 33 to 22, 44 to 28, 9 to 37,
        19 to 42, 30 to 36, 40 to 44, 47 to 38, 26 to 47,
    )).map { (x, y) -> disc(x, y, 1.7f).e() }.flatten(), 4, 2, 1, 1, 9.5, 105, 75),
    levelOf(disc(28, 28, 5).e() + ring(28, 28, 12, 1.5f, listOf(30f, 150f, 270f), 30f).e(),
        2, 4, 1, 0, 9.5, 105, 75,
    ),
    levelOf(disc(18, 20, 6).e() + disc(38, 36, 6).e(), 4, 2, 2, 1, 9.5, 105, 76),
    levelOf(listOf(
        diamond(14, 42, 5), diamond(22, 34, 4), diamond(28, 28, 4), diamond(34, 22, 4),
        diamond(42, 14, 5), diamond(14, 14, 3), diamond(42, 42, 3),
    ), 4, 3, 2, 0, 10.0, 100, 76),
    levelOf((listOf(
        rect(8, 12, 18, 2), rect(30, 12, 18, 2), rect(14, 20, 2, 12), rect(40, 22, 2, 12),
        rect(20, 28, 16, 2), rect(8, 42, 18, 2), rect(30, 42, 18, 2),
    )).map { it.e() }.flatten(), 4, 2, 2, 1, 10.0, 100, 76),
    levelOf(ring(19, 22, 7, 2).e() + ring(37, 22, 7, 2).e() + diamond(28, 34, 4).e(),
        5, 2, 2, 1, 10.0, 100, 77),
    levelOf((rect(12, 22, 3, 32).e() + rect(12, 22, 3, 32).mirrorX().e()) + rect(26, 32, 4, 22).e() +
        ring(28, 22, 16, 3, listOf(90f), 70f).e(), 5, 3, 2, 0, 10.0, 100, 77),
    levelOf((listOf(4 to 14, 14 to 18, 24 to 22, 34 to 18, 44 to 14)).map { (x, y) ->
        rect(x, y, 10, 2).e() + rect(x, y, 10, 2).mirrorY().e()
    }.flatten(), 5, 3, 2, 1, 10.5, 100, 77),
    levelOf((listOf(
        ring(28, 28, 20, 2, listOf(300f), 30f),
        ring(28, 28, 14, 2, listOf(120f), 30f),
        ring(28, 28, 8, 2, listOf(300f), 40f),
    )).map { it.e() }.flatten() + disc(28, 28, 2).e(), 5, 3, 3, 2, 11.0, 100, 78),
)

/**
 * This list is indexed by chapter position, so its order must follow listOf(LINEN, INDIGO,
 * SAFFRON, MIDNIGHT); it yields ids such as "saffron-4".
 */
private val CHAPTER_IDS = listOf("linen", "indigo", "saffron", "midnight")

/** All campaign looms in play order, chapter by chapter. */
val CAMPAIGN: List<Level> = listOf(LINEN, INDIGO, SAFFRON, MIDNIGHT)
    .flatMapIndexed { ci, list ->
        list.mapIndexed { i, d ->
            Level(
                "${CHAPTER_IDS[ci]}-${i + 1}", ci, i + 1, ci * LOOMS_PER_CHAPTER + i,
                d.shapes, d.snags, d.moths, d.shears, d.spindles,
                d.speed, d.time, d.target,
            )
        }
    }

/** Index of the first campaign level containing [kind], or -1 if none does. */
fun introducedAt(kind: Kind): Int = CAMPAIGN.indexOfFirst {
    /**
     * The when has one branch for each Kind, so a new Kind needs its own branch here. With the
     * shown tables, SNAG returns 0, MOTH returns 6 (linen-7), SHEARS returns 10 (indigo-1) and
     * SPINDLE returns 23 (saffron-4).
     */
    when (kind) {
        Kind.SNAG -> it.snags > 0

        Kind.MOTH -> it.moths > 0

        Kind.SHEARS -> it.shears > 0

        Kind.SPINDLE -> it.spindles > 0
    }
}

/** Motif generators for generated looms; index 0 is the empty motif. */
private val MOTIFS: List<(Rng) -> List<Shape>> = listOf(
    { emptyList<Shape>() },
    { r -> disc(28, 28, 5 + r.next() * 6).e() },
    { r -> rect(8 + r.int(6), 8 + r.int(6), 5 + r.int(5), 5 + r.int(5)).quad() },
    { r -> lattice(8 + r.int(3), 48, 9 + r.int(3), 1.6f + r.next()) },
    { r -> ring(28, 28, 10 + r.next() * 8, 2, listOf(r.next() * 360f, r.next() * 360f), 30).e() },
    { r -> plus(28, 28, 20 + r.int(16), 3).e() },
    { r ->
        val y = 12 + r.int(8)
        (rect(10, y, 36, 2).e() + rect(10, y, 36, 2).mirrorY().e())
    },
    { r -> (0 until 4 + r.int(3)).map { diamond(8 + r.next() * 40, 8 + r.next() * 40, 2.5f + r.next() * 3).e() }.flatten() },
    { _ -> ring(15, 15, 6, 2, listOf(45f), 60f).quad() },
)

/**
 * Motif index for an endless loom: non-empty motifs are dealt from shuffled bags,
 * and a bag never starts with the motif the previous bag ended on.
 */
fun endlessMotifIndex(depth: Int, seed: Long): Int {
    // A negative depth throws IllegalArgumentException.
    require(depth >= 0)
    if (depth == 0) return 0 // depth 0 always gets the empty motif
    // Index 0 is the empty motif and is excluded from bags, so with the nine MOTIFS entries each
    // bag holds the 8 indices 1..8.
    val size = MOTIFS.size - 1
    // Depths 1..8 fall in bag 0 and depths 9..16 in bag 1; for example, depth 10 gives cycle 1 and
    // slot 1.
    val cycle = (depth - 1) / size
    val slot = (depth - 1) % size
    // No state is kept between calls: each call rebuilds the bag from seed and cycle, so results
    // depend only on the arguments.
    val order = bag(seed, size, cycle)
    // The previous bag's last entry is read from the unswapped bag. With 8 entries that is index
    // 7, which this swap never moves, so the comparison stays consistent from one bag to the next.
    // Because a bag holds distinct values, the swap always puts a different motif first.
    if (cycle > 0 && order[0] == bag(seed, size, cycle - 1).last()) {
        val t = order[0]; order[0] = order[1]; order[1] = t
    }
    // The result is always in 1..size for depth > 0.
    return order[slot]
}

/** The [n]-th shuffled bag of motif indices 1..[size]. */
private fun bag(seed: Long, size: Int, n: Int): IntArray {
    // Each bag number gets its own Rng seed, so successive bags are shuffled independently.
    val mixed = seed xor (n * 2654435761L)
    // The high 32 bits are folded into the low bits before seeding.
    val r = Rng(mixed xor (mixed ushr 32))
    val o = IntArray(size) { it + 1 }
    // Shuffles from the last position down, swapping each position i with the index j drawn by
    // r.int(i + 1).
    for (i in size - 1 downTo 1) { val j = r.int(i + 1); val t = o[i]; o[i] = o[j]; o[j] = t }
    return o
}

/** A generated free-play loom for [depth]; difficulty grows with depth up to fixed caps. */
fun freeLevel(depth: Int, seed: Long): Level {
    // The order of draws from r matters: the motif index is drawn first, then the chosen generator
    // draws from the same r.
    val r = Rng(seed xor (depth * 2654435761L))
    // At depth 0 the empty motif is chosen without drawing from r. Otherwise the index is 1 +
    // r.int(8), which skips the empty motif.
    val motif = MOTIFS[if (depth == 0) 0 else 1 + r.int(MOTIFS.size - 1)](r)
    // Worked example for depth 10: chapter 3, snags 6, moths 3, shears 2, spindles 1, speed 9.5,
    // time 95, target 78. The caps take effect at these depths: snags at 10, target at 12, second
    // spindle at 12, speed at 18, time at 20. The chapter advances every 3 depths and repeats
    // every 12.
    return Level(
        id = "free-${depth + 1}",
        chapter = depth / 3 % CHAPTER_COUNT,
        number = depth + 1,
        global = -1,
        shapes = motif,
        snags = minOf(6, depth / 2 + 1),
        moths = if (depth >= 2) minOf(4, (depth - 2) / 3 + 1) else 0,
        shears = if (depth >= 3) minOf(3, (depth - 3) / 4 + 1) else 0,
        spindles = if (depth >= 5) (if (depth >= 12) 2 else 1) else 0,
        speed = minOf(12f, 6f + depth * 0.35f),
        time = maxOf(75, 115 - depth * 2),
        target = minOf(80, 68 + depth),
        free = true,
    )
}

/** A free loom whose motif comes from the endless bag order instead of a random pick. */
fun endlessLevel(depth: Int, seed: Long): Level {
    // The difficulty values, id and chapter all come from freeLevel; only the shapes are replaced
    // below.
    val base = freeLevel(depth, seed)
    val mixed = seed xor (depth * 2654435761L)
    // The generator gets a fresh Rng mixed the same way as in bag, but with depth in place of the
    // bag number; only the motif index follows the bag order.
    return base.copy(shapes = MOTIFS[endlessMotifIndex(depth, seed)](Rng(mixed xor (mixed ushr 32))))
}

/**
 * speed accepts any Number, so the tables can write 5.5 or 8 alike; it is stored as Float.
 */
private fun levelOf(
    shapes: List<Shape>, snags: Int, moths: Int, shears: Int, spindles: Int,
    speed: Number, time: Int, target: Int,
) = Blueprint(shapes, snags, moths, shears, spindles, speed.toFloat(), time, target)

/** Wraps a single shape in a list. */
private fun Shape.e(): List<Shape> = listOf(this)

/** The shape and its mirror images across both axes of the 56-unit loom. */
private fun Shape.quad(): List<Shape> = listOf(this, mirrorX(), mirrorY(), mirrorX().mirrorY())
/**
 * Makes a square grid of discs covering from..to inclusive on both axes; lattice(8, 48, 10, 2.2f)
 * gives rows and columns at 8, 18, 28, 38 and 48, which is 25 discs of radius 2.2.
 */
private fun lattice(from: Int, to: Int, step: Int, r: Float): List<Shape> =
    (from..to step step).flatMap { y ->
        (from..to step step).map { x -> Shape.Disc(x.toFloat(), y.toFloat(), r) }
    }

/**
 * Rect and Plus keep integer fields; the other builders convert every Number to Float.
 */
private fun rect(x: Int, y: Int, w: Int, h: Int) = Shape.Rect(x, y, w, h)
private fun disc(x: Number, y: Number, r: Number) = Shape.Disc(x.toFloat(), y.toFloat(), r.toFloat())
/**
 * A ring with no gap angles given has no gaps, and gapDeg defaults to 20.
 */
private fun ring(x: Number, y: Number, r: Number, w: Number, gaps: List<Number> = emptyList(), gapDeg: Number = 20) =
    Shape.Ring(x.toFloat(), y.toFloat(), r.toFloat(), w.toFloat(), gaps.map { it.toFloat() }, gapDeg.toFloat())
private fun diamond(x: Number, y: Number, r: Number) = Shape.Diamond(x.toFloat(), y.toFloat(), r.toFloat())
private fun plus(x: Number, y: Number, len: Int, w: Int) = Shape.Plus(x.toFloat(), y.toFloat(), len, w)

/**
 * Mirrors across the vertical centre line x = 28. A Rect uses COLS − x − w so its far edge lands
 * where the near edge was; for example, rect(13, 2, 3, 22) moves to x = 40. Ring gap angles map a
 * to 180 − a, so 45 becomes 135.
 */
private fun Shape.mirrorX(): Shape = when (this) {
    is Shape.Rect -> copy(x = COLS - x - w)
    is Shape.Ring -> copy(cx = COLS - cx).let { s -> s.copy(gaps = s.gaps.map { 180f - it }) }
    is Shape.Disc -> copy(cx = COLS - cx)
    is Shape.Diamond -> copy(cx = COLS - cx)
    is Shape.Plus -> copy(cx = COLS - cx)
}

/**
 * Mirrors across the horizontal centre line. rect(4, 14, 10, 2) moves to y = 40, and ring gap
 * angles are negated, so 45 becomes −45.
 */
private fun Shape.mirrorY(): Shape = when (this) {
    is Shape.Rect -> copy(y = ROWS - y - h)
    is Shape.Ring -> copy(cy = ROWS - cy).let { s -> s.copy(gaps = s.gaps.map { -it }) }
    is Shape.Disc -> copy(cy = ROWS - cy)
    is Shape.Diamond -> copy(cy = ROWS - cy)
    is Shape.Plus -> copy(cy = ROWS - cy)
}
