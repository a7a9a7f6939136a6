/*
 * Runs one level of a grid capture game on a 56×56 byte board, where 0 is open sky, 1 is cloth and
 * 2 is thread being laid. The caller constructs the level, which places creatures, then calls
 * start, then calls update once per frame with elapsed time and input, then drains the queued
 * events. Each update ages the effect timers and the countdown. It then moves the kite cell by
 * cell, moves creatures in short substeps, and ages spools. Reaching cloth with a thread out
 * closes the weave, which fills regions, scores and may clear the level. A snap undoes the thread
 * and costs a life; running out of lives or time ends the game.
 */
package com.soltazo.loomwing.core

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign
import kotlin.math.sin

/**
 * THE GAME CORE — pure Kotlin, no Android types, fully deterministic given a seed.
 * All timers in milliseconds. Coordinates in cell units (cell centre = index+0.5).
 *
 * Drive it with (dt, input) per frame. Every effect you shouldn't compute yourself
 * (a weave filling, a spool appearing, a snap) is delivered as an Event — drain them
 * with [drain] once per frame to drive rendering, sound and haptics.
 */
class Loom(
    val level: Level,
    val difficulty: Difficulty = Difficulty.STANDARD,
    seed: Long = 1L,
    score: Int = 0,
    lives: Int? = null,
    val finale: Boolean = false,
) {
    /**
     * Every random draw goes through this one generator in call order, so reordering draws in
     * spawn or spawnSpool changes every later position for the same seed.
     */
    val rand = Rng(seed)

    /** Owned copy of the starting board (see buildBoard). */
    val board = buildBoard(level)
    /**
     * Incremented only by closeWeave and nibble; laying or cutting thread leaves it unchanged, so
     * thread cells have to be followed through thread.
     */
    var version = 1
        private set

    /** Cloth present at the start; everything else on the 56×56 board is claimable. */
    val initialCloth = count(board, CLOTH)
    /**
     * COLS × ROWS is 56×56 = 3136, so claimable counts every cell that did not start as cloth, and
     * progress percentages are taken against it.
     */
    val claimable = COLS * ROWS - initialCloth
    val target = level.target
    var score = score
        private set
    /**
     * A null lives argument falls back to the difficulty's default.
     */
    var lives: Int = lives ?: difficulty.lives
    /**
     * Kept so Result reports only the points earned during this level.
     */
    val startScore = score
    /**
     * Level seconds are scaled by difficulty and rounded to whole seconds before conversion to ms;
     * for example, 90 × 1.1 gives 99000 ms.
     */
    val timeMax = kotlin.math.round(level.time * difficulty.time) * 1000f
    var time = timeMax

    val kite = Kite(27, 55)
    /**
     * Board indices of the cells set to 2, in the order they were laid; a non-empty list is what
     * makes the kite count as in the sky.
     */
    val thread = ArrayList<Int>()
    /**
     * The cloth cell the kite left from when the first thread cell was laid; snap moves the kite
     * back here.
     */
    var threadStart: Pair<Int, Int>? = null
        private set
    val creatures = ArrayList<Creature>()
    val spools = ArrayList<Spool>()
    /**
     * The first spool attempt comes 6000 ms plus a random share of 3000 ms after construction.
     */
    private var spoolTimer = rand.next() * 3000f + 6000f
    /**
     * Starts far in the past so the first capture can never fall inside the 5 s chain window.
     */
    var lastCapture = -1e9f
        private set
    /**
     * The capture multiplier, from 1 to 5, reset to 0 by snap.
     */
    var chain = 0
        private set

    /** Active effects (ms). */
    var frost = 0f
    var wax = 0f
    var gust = 0f
    var invuln = 0f

    /**
     * Play time in ms, advancing only while PLAYING; closeWeave measures the chain window with it.
     */
    var clock = 0f
        private set
    var state: State = State.READY
    var result: Result? = null
        private set
    private val masteryAttempt = MasteryAttempt()
    var lostKites = 0
        private set
    var knots = 0
        private set
    var progress = 0
        private set
    var captures = 0
        private set
    var biggest = 0
        private set
    var spoolsTaken = 0
        private set

    private val events = ArrayList<Event>()

    /**
     * Recomputed on every read from the attempt record, the cleared state and the kite losses so
     * far.
     */
    val masteryMarks: Set<MasteryMark>
        get() = masteryAttempt.completed(state == State.CLEARED, lostKites)

    /**
     * Must stay below the declarations of board, kite, rand and creatures, because spawn reads all
     * of them.
     */
    init {
        spawn()
    }

    // ── observable queries ─────────────────────────────────────────────────

    val inSky: Boolean get() = thread.isNotEmpty()

    /** Everything that happened since the last call, in order. */
    fun drain(): List<Event> {
        // Skips the copy when nothing is queued.
        if (events.isEmpty()) return emptyList()
        // Copies before clearing, so the list the caller gets is not emptied afterwards.
        val out = events.toList()
        events.clear()
        return out
    }

    private fun emit(e: Event) {
        events.add(e)
    }

    /** Total-function cell read — out of bounds reads as 1. */
    fun cell(x: Int, y: Int): Byte = if (x in 0 until COLS && y in 0 until ROWS) board[idx(x, y)] else CLOTH

    // ── control ────────────────────────────────────────────────────────────

    fun start() {
        // Resumes from READY or PAUSED only; OVER and CLEARED stay final.
        if (state == State.READY || state == State.PAUSED) state = State.PLAYING
    }

    fun pause() {
        if (state == State.PLAYING) state = State.PAUSED
    }

    // ── spawning ───────────────────────────────────────────────────────────

    private fun spawn() {
        val spd = level.speed * difficulty.enemy
        // Creatures are placed only in the largest region found, which is chosen by the loop
        // below.
        val comp = components(board)
        var main = 0
        for (i in comp.sizes.indices) if (comp.sizes[i] > comp.sizes[main]) main = i
        val taken = ArrayList<Pair<Int, Int>>()

        // Register a roaming creature on a picked spot with a random starting spin.
        fun place(kind: Kind, x: Float, y: Float, vx: Float, vy: Float) {
            // The starting spin is a random value scaled by 6.
            creatures.add(Creature(kind, x, y, vx, vy, rand.next() * 6))
        }

        repeat(level.snags) {
            val (x, y) = spawnPick(comp, main, taken)
            val (vx, vy) = spawnDiag(spd)
            place(Kind.SNAG, x, y, vx, vy)
        }
        repeat(level.moths) {
            val (x, y) = spawnPick(comp, main, taken)
            // Moths move at 85 % of snag speed.
            val (vx, vy) = spawnDiag(spd * 0.85f)
            place(Kind.MOTH, x, y, vx, vy)
        }

        // Shears start on fixed corner cells, cycling through the list.
        val corners = listOf(1 to 1, 54 to 1, 1 to 47, 54 to 47, 28 to 1)
        // Shears move at 70 % speed, and the index wraps modulo 5, so a sixth shears shares the
        // first corner.
        repeat(level.shears) {
            val (kx, ky) = corners[it % corners.size]
            val (vx, vy) = spawnDiag(spd * 0.7f)
            creatures.add(Creature(Kind.SHEARS, kx + 0.5f, ky + 0.5f, vx, vy))
        }

        repeat(level.spindles) {
            // Homes go 28, 38, 18, 38, 18… along x for indices 0, 1, 2, 3, 4, and 10, 16, 22, 28…
            // along y. Grace holds each spindle still for 2500 ms before it may chase.
            val hx = (if (it > 0) 10.0f else 0.0f) * (if (it % 2 == 1) 1 else -1) + 28.0f
            val hy = 10.0f + it * 6
            creatures.add(
                Creature(
                    kind = Kind.SPINDLE, x = hx, y = hy, hx = hx, hy = hy, speed = spd * 0.42f, grace = 2.5e3f
                )
            )
        }
    }

    /**
     * A spot qualifies only if it lies in the main region, the whole 5×5 block around it is open
     * sky, it is at least 14 cells from the kite, and it is more than 6 cells from every spot
     * already taken. Out-of-bounds reads count as cloth, so spots next to the edge fail.
     */
    private fun spawnOkSky(comp: Components, main: Int, taken: ArrayList<Pair<Int, Int>>, x: Int, y: Int): Boolean {
        if (comp.label[idx(x, y)] != main) return false
        for (dx in -2..2) for (dy in -2..2) if (cell(x + dx, y + dy) != SKY) return false
        if (hypot((x - kite.x).toFloat(), (y - kite.y).toFloat()) < 14f) return false
        return taken.all { (tx, ty) -> hypot((x - tx).toFloat(), (y - ty).toFloat()) > 6f }
    }

    private fun spawnPick(comp: Components, main: Int, taken: ArrayList<Pair<Int, Int>>): Pair<Float, Float> {
        // Up to 3000 random tries. The fallbacks below do not record their spot in taken, so
        // several creatures can share it.
        repeat(3000) {
            val x = 2 + rand.int(52)
            val y = 2 + rand.int(52)
            if (spawnOkSky(comp, main, taken, x, y)) {
                taken.add(x to y)
                return x + 0.5f to y + 0.5f
            }
        }
        // The first fallback is the first cell of the main region in row-major order; the last is
        // the board centre.
        for (i in comp.label.indices) if (comp.label[i] == main) return i % COLS + 0.5f to i / COLS + 0.5f
        return 28f to 28f
    }

    private fun spawnDiag(s: Float): Pair<Float, Float> {
        // For rand.int(4) values of 0 to 3, the base angle is 45°, 135°, 225° or 315°, plus a
        // jitter of (rand.next() − 0.5) × 0.5 rad.
        val a = ((1 + rand.int(4) * 2) * (PI / 4) + (rand.next() - 0.5) * 0.5).toFloat()
        return cos(a) * s to sin(a) * s
    }

    // ── frame ──────────────────────────────────────────────────────────────

    fun update(dtIn: Float, dir: Dir?) {
        if (state != State.PLAYING) return
        // Clamp so a backgrounding/GC stall doesn't teleport everything across the field.
        val dt = dtIn.coerceIn(0f, 60f)
        clock += dt

        // Effect timers always tick.
        frost = max(0f, frost - dt)
        gust = max(0f, gust - dt)
        wax = max(0f, wax - dt)
        invuln = max(0f, invuln - dt)

        val before = time
        time -= dt
        // Warns once each time the countdown crosses a whole second within the last 10 s. For
        // example, going from 9005 to 8988 ms changes ceil from 10 to 9 and emits Warn(9).
        if (time <= Rules.WARN_MS && ceil(before / 1e3f) != ceil(time / 1e3f) && time > 0) {
            emit(Event.Warn(ceil(time / 1e3f).toInt()))
        }
        if (time <= 0) {
            time = 0f
            // The forced snap costs a life even under wax or invuln. If that takes the last life,
            // snap has already set OVER, so the check below does not emit Over twice.
            snap(Cause.TIME, true)
            if (state == State.PLAYING) {
                state = State.OVER
                emit(Event.Over(score))
            }
            return
        }

        // The kite moves before the creatures, so a weave closed this frame fills regions and
        // knots snags before anything else moves.
        updateKite(dt, dir)
        if (state != State.PLAYING) return

        // Creatures move in substeps of at most 8 ms.
        val steps = ceil(dt / 8f).toInt().coerceAtLeast(1)
        val h = (dt / steps) / 1e3f
        for (s in 0 until steps) {
            if (state != State.PLAYING) return
            val slow = if (frost > 0f) Rules.FROST_FACTOR else 1.0f
            // Iterates over a copy, so the loop is unaffected if the list changes during a move.
            for (e in creatures.toList()) {
                // Spin advances 6 units per second, and frost does not slow it.
                e.spin += 6.0f * h
                when (e.kind) {
                    Kind.SNAG, Kind.MOTH -> moveBouncer(e, h * slow)
                    Kind.SHEARS -> moveShears(e, h * slow)
                    Kind.SPINDLE -> moveSpindle(e, h * slow)
                }
                // A creature may have ended the game through snap, so no further creature moves
                // after that.
                if (state != State.PLAYING) return
            }
            // Nibble cooldowns tick once per substep, after every creature has moved.
            for (e in creatures) if (e.nibble > 0) e.nibble = max(0f, e.nibble - 1000f * h)
        }

        // Spools age by the whole frame time after all substeps.
        updateSpools(dt)
    }

    // ── kite ───────────────────────────────────────────────────────────────

    private fun updateKite(dt: Float, dir: Dir?) {
        val k = kite
        // Once launched, no reversing into your own thread — you'd snap yourself.
        val effective = if (inSky && dir != null && k.heading != null && dir == k.heading?.opposite) null else dir
        // In the sky, no input keeps the current heading, so the kite keeps flying. On cloth, the
        // input replaces the heading, and no input stops the kite.
        if (!inSky || effective != null) k.heading = effective
        if (k.heading == null) {
            k.clock = 0f
            return
        }
        // Speed is 15 cells per second, or 23 under gust. Fractions carry over: at 15, two 60 ms
        // frames accumulate 0.9 and then 1.8, which gives one step with 0.8 left.
        val speed = if (gust > 0f) Rules.GUST_SPEED else Rules.KITE_SPEED
        k.clock += dt * speed / 1e3f
        while (k.clock >= 1f) {
            k.clock -= 1f
            stepKite()
            // The leftover fraction is dropped when a step snaps, closes a weave or hits the edge.
            if (state != State.PLAYING || k.heading == null) {
                k.clock = 0f
                break
            }
        }
    }

    fun stepKite() {
        val k = kite
        val d = k.heading ?: return
        val nx = k.x + d.dx
        val ny = k.y + d.dy
        if (nx !in 0 until COLS || ny !in 0 until ROWS) {
            k.heading = null // board edge — stop
            return
        }
        val i = idx(nx, ny)
        val c = board[i]
        // The facing updates even when this step then tangles.
        k.face = d
        // Flying into the kite's own thread is a forced snap.
        if (c == THREAD) {
            snap(Cause.TANGLE, true)
            return
        }
        if (c == SKY) {
            if (thread.isEmpty()) {
                // Records the cell being left, which is cloth, as the launch point.
                threadStart = k.x to k.y
                emit(Event.Launch)
            }
            // The cell becomes thread immediately, so creatures see it in the same frame.
            board[i] = THREAD
            thread.add(i)
            k.x = nx
            k.y = ny
        } else { // cloth → back home
            k.x = nx
            k.y = ny
            if (thread.isNotEmpty()) {
                closeWeave()
                k.heading = null
                return
            }
        }
        // Spools within one cell of the new position are picked up on every step.
        collectNear(k.x, k.y)
    }

    // ── the weave ──────────────────────────────────────────────────────────

    private fun closeWeave() {
        // Lay the thread down as cloth, then fill every region holding no snag or moth, and
        // every region of at most 64 cells holding only snags — those snags are knotted.
        val filled = ArrayList<Int>()
        for (i in thread) {
            board[i] = CLOTH
            filled.add(i)
        }
        val threadLen = thread.size
        thread.clear()
        threadStart = null

        val comp = components(board)
        val members = HashMap<Int, ArrayList<Creature>>()
        for (e in creatures) {
            if (e.kind != Kind.SNAG && e.kind != Kind.MOTH) continue
            // A creature's region comes from its floored position, clamped onto the board;
            // creatures whose label is negative belong to no region.
            val c = comp.label[idx(floor(e.x).toInt().coerceIn(0, 55), floor(e.y).toInt().coerceIn(0, 55))]
            if (c < 0) continue
            members.getOrPut(c) { ArrayList() }.add(e)
        }
        val fill = BooleanArray(comp.sizes.size)
        val knotted = ArrayList<Creature>()
        // A region with no snag or moth is filled. A larger region holding any creature is left
        // alone. A small region of only snags is filled and its snags knotted. A small region
        // holding a moth matches no branch and stays open.
        for (c in comp.sizes.indices) {
            val es = members[c]
            when {
                es == null -> fill[c] = true
                comp.sizes[c] > Rules.KNOT_AREA -> { /* too large to trap anything */
                }
                es.all { it.kind == Kind.SNAG } -> {
                    fill[c] = true
                    knotted.addAll(es)
                }
            }
        }
        for (i in board.indices) {
            val l = comp.label[i]
            if (l >= 0 && fill[l]) {
                board[i] = CLOTH
                filled.add(i)
            }
        }
        if (knotted.isNotEmpty()) {
            creatures.removeAll(knotted.toSet())
            knots += knotted.size
        }
        version++

        val gained = filled.size
        // A capture within 5000 ms of the previous one raises chain, up to 5; otherwise chain
        // restarts at 1. Captures at 1000, 4000 and 12000 ms give chains of 1, 2 and 1.
        chain = if (clock - lastCapture <= Rules.CHAIN_WINDOW_MS) min(Rules.CHAIN_MAX, chain + 1) else 1
        lastCapture = clock
        // With claimable 3000, at least 450 filled cells count as grand.
        val grand = gained >= claimable * Rules.GRAND_FRACTION
        masteryAttempt.capture(gained, threadLen, grand, knotted.size)
        // For example, 200 cells at chain 2 give 4000 points, and each knot adds 2500. The
        // reported points are the difficulty-scaled value from addScore.
        var points = gained * Rules.CELL_POINTS * chain + (if (grand) Rules.GRAND_BONUS else 0)
        points += knotted.size * Rules.KNOT_BONUS
        points = addScore(points)
        captures++
        biggest = max(biggest, gained)

        // A spool covered by the new cloth is collected.
        for (s in spools.toList()) if (board[idx(s.x, s.y)] == CLOTH) takeSpool(s)

        collectNear(kite.x, kite.y)
        val cells = filled.toIntArray()
        val list = knotted.map { Point(it.x, it.y) }
        emit(Event.Capture(cells, gained, threadLen, chain, grand, points, list, kite.x, kite.y))
        // Runs last, so Capture is queued before any Cleared event.
        recount()
    }

    fun addScore(n: Int): Int {
        // The delta is scaled and rounded; for example, 1500 × 1.2 gives 1800. The total never
        // drops below 0, but the unclamped scaled delta is what gets returned.
        val v = kotlin.math.round(n * difficulty.score).toInt()
        score = max(0, score + v)
        return v
    }

    fun recount() {
        // Integer percent of claimable turned to cloth; for example, 1650 new cloth cells out of
        // 3000 gives 55.
        progress = max(0, count(board, CLOTH) - initialCloth) * 100 / claimable
        // A level never clears while a thread is out.
        if (progress >= target && thread.isEmpty() && state == State.PLAYING) clear()
    }

    private fun clear() {
        state = State.CLEARED
        // Remaining whole seconds are worth 50 each, each percent over target is worth 400, no
        // lost kites is worth 1000, and a finale pays 5000 per life. Each bonus passes through
        // addScore, and the Result total includes them because it is taken afterwards.
        val secs = (time / 1e3f).toInt()
        val timeBonus = addScore(secs * Rules.TIME_BONUS_PER_SEC)
        val overfill = addScore(max(0, progress - target) * Rules.OVERFILL_PER_PCT)
        val flawless = if (lostKites == 0) addScore(Rules.FLAWLESS_BONUS) else 0
        val fin = if (finale) addScore(lives * Rules.FINALE_KITE_BONUS) else 0
        val stars = starsFor(lostKites, progress, target)
        val r = Result(timeBonus, overfill, flawless, fin, stars, secs, progress, score - startScore)
        result = r
        emit(Event.Cleared(r))
    }

    // ── damage ─────────────────────────────────────────────────────────────

    /** Cuts the thread, returns the kite to its launch point and costs a life; false if nothing happened. */
    fun snap(cause: Cause, force: Boolean = false): Boolean {
        if (state != State.PLAYING) return false
        // Only a forced snap gets past invuln or wax.
        if (!force && (invuln > 0f || wax > 0f)) return false
        val lost = thread.toIntArray()
        // Thread cells revert to open sky.
        for (i in thread) board[i] = SKY
        thread.clear()
        val atX = kite.x
        val atY = kite.y
        // With no launch point, as when shears reach the kite on cloth or time runs out, the kite
        // stays where it is.
        threadStart?.let { (sx, sy) ->
            kite.x = sx
            kite.y = sy
        }
        threadStart = null
        kite.heading = null
        kite.clock = 0f
        lives--
        lostKites++
        chain = 0
        // Grants 1700 ms of protection against further unforced snaps.
        invuln = Rules.INVULN_MS
        for (e in creatures) { // spindles go back home
            if (e.kind == Kind.SPINDLE) {
                e.x = e.hx
                e.y = e.hy
                e.grace = 3e3f
                e.active = false
            }
        }
        emit(Event.Snap(cause, atX, atY, lost, lives))
        // Lives are clamped at 0, and OVER is set here before update's own time-out check runs.
        if (lives <= 0) {
            lives = 0
            state = State.OVER
            emit(Event.Over(score))
        }
        return true
    }

    private fun kiteHit(e: Creature, r: Float): Boolean {
        // Kite coordinates are cell indices, so the comparison uses the cell centre.
        val dx = e.x - (kite.x + 0.5f)
        val dy = e.y - (kite.y + 0.5f)
        return dx * dx + dy * dy < r * r
    }

    /**
     * Returns true only when a snap actually happened. The caller then stops moving that creature,
     * while a protected creature instead bounces off the thread as off a wall.
     */
    private fun threadStruck(): Boolean = if (invuln > 0f || wax > 0f) false else snap(Cause.CUT)

    // ── creature AI ────────────────────────────────────────────────────────

    private fun moveBouncer(e: Creature, h: Float) {
        // Movement is tested one axis at a time, x before y, probing the cell at the leading edge
        // 0.42 cells ahead.
        val r = 0.42f
        val nx = e.x + e.vx * h
        val cx = floor(nx + sign(e.vx) * r).toInt()
        val cyy = floor(e.y).toInt()
        val v = cell(cx, cyy)
        if (v == SKY) {
            e.x = nx
        } else {
            if (v == THREAD && threadStruck()) return
            e.vx = -e.vx
            // A moth bouncing off cloth tries to eat that cell.
            if (e.kind == Kind.MOTH && v == CLOTH) nibble(e, cx, cyy)
        }
        val ny = e.y + e.vy * h
        val cxx = floor(e.x).toInt()
        val cy = floor(ny + sign(e.vy) * r).toInt()
        val w = cell(cxx, cy)
        if (w == SKY) {
            e.y = ny
        } else {
            if (w == THREAD && threadStruck()) return
            e.vy = -e.vy
            if (e.kind == Kind.MOTH && w == CLOTH) nibble(e, cxx, cy)
        }
        // Diagonal corner blocked with both sides open — bounce straight back.
        val qx = floor(e.x + sign(e.vx) * r).toInt()
        val qy = floor(e.y + sign(e.vy) * r).toInt()
        val q = cell(qx, qy)
        if (q == THREAD && threadStruck()) return
        if (q != SKY) {
            if (cell(qx, floor(e.y).toInt()) == SKY && cell(floor(e.x).toInt(), qy) == SKY) {
                e.vx = -e.vx
                e.vy = -e.vy
            }
        }
        // Snags and moths can hit the kite only while it is in the sky.
        if (inSky && invuln <= 0f && wax <= 0f && kiteHit(e, 0.95f)) {
            snap(if (e.kind == Kind.MOTH) Cause.MOTH else Cause.SNAG)
        }
    }

    private fun nibble(e: Creature, x: Int, y: Int) {
        // The 650 ms cooldown set below is counted down per substep in update.
        if (e.nibble > 0f) return
        if (x <= 0 || y <= 0 || x >= 55 || y >= 55) return // border never eaten
        // Never eat the cell under the kite or the thread's launch point.
        if (x == kite.x && y == kite.y) return
        threadStart?.let { (sx, sy) -> if (sx == x && sy == y) return }
        e.nibble = Rules.NIBBLE_COOLDOWN_MS
        // An eaten cell becomes open sky and claimable again.
        board[idx(x, y)] = SKY
        version++
        emit(Event.Nibble(x, y))
        // Progress is recomputed without recount, so a nibble never triggers a clear.
        progress = max(0, count(board, CLOTH) - initialCloth) * 100 / claimable
    }

    /**
     * Shears lying on the outer ring (coordinate 0.5 or 55.5) travel along it. Any others roam in
     * a straight line and bounce.
     */
    private fun moveShears(e: Creature, h: Float) {
        val right = 55.5f
        val bottom = 55.5f
        val w = right - 0.5f
        val height = bottom - 0.5f
        val perimeter = 2f * (w + height)
        val onFrame = e.x <= 0.5f || e.x >= right || e.y <= 0.5f || e.y >= bottom
        if (onFrame) {
            // Distance around the ring runs clockwise from the top-left corner. The top edge
            // covers 0–55, the right edge 55–110, the bottom edge 110–165 and the left edge
            // 165–220.
            val position = when {
                e.y <= 0.5f -> e.x - 0.5f
                e.x >= right -> w + e.y - 0.5f
                e.y >= bottom -> w + height + right - e.x
                else -> 2f * w + height + bottom - e.y
            }
            val speed = hypot(e.vx, e.vy).coerceAtLeast(1f)
            val direction = when {
                // Once a ring direction is set it is kept; the first time, it comes from the sign
                // of the velocity along the current edge.
                e.shearsDirection != 0f -> e.shearsDirection
                e.y <= 0.5f && e.x < right && e.vx != 0f -> sign(e.vx)
                e.x >= right && e.y < bottom && e.vy != 0f -> sign(e.vy)
                e.y >= bottom && e.x > 0.5f && e.vx != 0f -> -sign(e.vx)
                e.x <= 0.5f && e.y > 0.5f && e.vy != 0f -> -sign(e.vy)
                else -> 1f
            }
            e.shearsDirection = direction
            // Adding perimeter keeps p non-negative when moving backwards. For example, position
            // 0.02 moving −0.08 becomes 219.94, on the left edge near the top.
            val p = (position + direction * speed * h + perimeter) % perimeter
            if (p < w) {
                e.x = p + 0.5f
                e.y = 0.5f
                e.vx = direction * speed
                e.vy = 0f
            } else if (p < w + height) {
                e.x = right
                e.y = 0.5f + p - w
                e.vx = 0f
                e.vy = direction * speed
            } else if (p < 2f * w + height) {
                e.x = right - (p - w - height)
                e.y = bottom
                e.vx = -direction * speed
                e.vy = 0f
            } else {
                e.x = 0.5f
                e.y = bottom - (p - 2f * w - height)
                e.vx = 0f
                e.vy = -direction * speed
            }
            // Shears hit the kite whether or not it is in the sky.
            if (invuln <= 0f && wax <= 0f && kiteHit(e, 0.9f)) snap(Cause.SHEARS)
            return
        }
        val r = 0.4f
        val onCloth = cell(floor(e.x).toInt(), floor(e.y).toInt()) == CLOTH
        // Shears on cloth must stay on cloth. In the sky, only the board bounds limit them, so a
        // roaming pair passes over thread without cutting it.
        fun ok(x: Int, y: Int): Boolean = if (onCloth) cell(x, y) == CLOTH else x in 0 until COLS && y in 0 until ROWS

        var nx = e.x + e.vx * h
        if (ok(floor(nx + sign(e.vx) * r).toInt(), floor(e.y).toInt())) e.x = nx else e.vx = -e.vx
        nx = e.y + e.vy * h
        if (ok(floor(e.x).toInt(), floor(nx + sign(e.vy) * r).toInt())) e.y = nx else e.vy = -e.vy
        // A roamer pushed to the border is clamped onto the ring, and it runs the ring from then
        // on.
        e.x = e.x.coerceIn(0.5f, 55.5f)
        e.y = e.y.coerceIn(0.5f, 55.5f)
        if (invuln <= 0f && wax <= 0f && kiteHit(e, 0.9f)) snap(Cause.SHEARS)
    }

    private fun moveSpindle(e: Creature, h: Float) {
        e.grace = max(0f, e.grace - 1000f * h)
        // A spindle chases only while the kite is in the sky and its grace has run out; otherwise
        // it returns home at 70 % speed.
        e.active = inSky && e.grace <= 0f
        val tx = if (e.active) kite.x + 0.5f else e.hx
        val ty = if (e.active) kite.y + 0.5f else e.hy
        val dx = tx - e.x
        val dy = ty - e.y
        val d = hypot(dx, dy)
        if (d > 0.01f) {
            // Capping the step at d prevents overshooting the target.
            val s = min(d, e.speed * (if (e.active) 1.0f else 0.7f) * h)
            e.x += dx / d * s
            e.y += dy / d * s
        }
        // d is measured before the step, so the snap uses the distance at the start of the
        // substep.
        if (e.active && invuln <= 0f && wax <= 0f && d < 0.8f) snap(Cause.SPINDLE)
    }

    // ── spools ─────────────────────────────────────────────────────────────

    private fun updateSpools(dt: Float) {
        // Lives are in ms, and expired spools vanish without an event.
        for (spool in spools) spool.life -= dt
        spools.removeAll { it.life <= 0f }
        spoolTimer -= dt
        if (spoolTimer <= 0f) {
            // The timer resets even when two spools are already out, so the next attempt waits
            // another 7000 ms plus a random share of 6000 ms.
            spoolTimer = 7e3f + rand.next() * 6e3f
            if (spools.size < 2) spawnSpool()
        }
    }

    fun spawnSpool(kind: SpoolKind? = null): Spool? {
        val k = kind ?: run {
            // LIFE is offered only while lives is below 5.
            val pool = SpoolKind.entries.filter { it != SpoolKind.LIFE || lives < 5 }
            // weighted pick
            var r = rand.next() * pool.sumOf { it.weight }
            // Each weight is subtracted until r goes negative. For example, with weights 5, 3, 2
            // and r = 6.5, r is 1.5 after the first weight and −1.5 after the second, so the
            // second kind is picked. GOLD covers rounding leftovers.
            pool.firstOrNull { r -= it.weight; r < 0 } ?: SpoolKind.GOLD
        }
        // Tries 400 random cells, each of which must be open sky and at least 4 from every
        // creature; returns null if none qualifies.
        repeat(400) {
            val x = 3 + rand.int(50)
            val y = 3 + rand.int(50)
            if (board[idx(x, y)] != SKY) return@repeat
            if (creatures.any { hypot(it.x - x, it.y - y) < 4f }) return@repeat
            val s = Spool(k, x, y)
            spools.add(s)
            emit(Event.SpoolAppear(k, x, y))
            return s
        }
        return null
    }

    private fun collectNear(x: Int, y: Int) {
        // Collects every spool in the 3×3 block around the given cell.
        for (s in spools.toList()) if (abs(s.x - x) <= 1 && abs(s.y - y) <= 1) takeSpool(s)
    }

    private fun takeSpool(s: Spool) {
        spools.remove(s)
        spoolsTaken++
        emit(Event.SpoolTaken(s.kind, applySpool(s.kind), s.x, s.y))
    }

    /** Returns what was actually granted (MYSTERY resolves to GOLD, TIME, FROST, GUST or WAX). */
    fun applySpool(kind: SpoolKind): SpoolKind {
        // MYSTERY picks one of five kinds, so it never grants LIFE.
        val k = if (kind == SpoolKind.MYSTERY) listOf(SpoolKind.GOLD, SpoolKind.TIME, SpoolKind.FROST, SpoolKind.GUST, SpoolKind.WAX)[rand.int(5)]
        else kind
        when (k) {
            SpoolKind.GOLD -> addScore(Rules.GOLD_POINTS)
            // Added time can push the countdown past timeMax.
            SpoolKind.TIME -> time += 15e3f
            // Lives are capped at 9, although LIFE spools appear only below 5.
            SpoolKind.LIFE -> lives = min(Rules.MAX_LIVES, lives + 1)
            // Effect timers are reset to their full length, not stacked.
            SpoolKind.FROST -> frost = 6e3f
            SpoolKind.GUST -> gust = 8e3f
            SpoolKind.WAX -> wax = 6e3f
            SpoolKind.MYSTERY -> {}
        }
        return k
    }

    /** Sets the game clock directly. */
    internal fun forceClock(v: Float) {
        // Moving the clock also shifts the 5 s chain window that closeWeave measures.
        clock = v
    }
}
