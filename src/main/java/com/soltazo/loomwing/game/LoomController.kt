/*
 * Runs one round of the weaving game and draws it in an angled view. Each frame, `step` advances
 * the controller clock, the intro timer and the simulation. It then turns the simulation's drained
 * events into sound, haptics, effects and tally counts, and copies the results into Compose state
 * for the UI. `draw` rebuilds the square-to-trapezoid projection from the canvas size and paints
 * the scene from far to near. The projection fields `bake` and `proj` are set only inside `draw`,
 * so `mapToScreen` and `scaleAt` give board-accurate results only after a first `draw` call. The
 * kite's smoothed position `kp` is also advanced during drawing, not in `step`.
 */
package com.soltazo.loomwing.game

import android.graphics.LightingColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.view.View
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.soltazo.loomwing.audio.Haptic
import com.soltazo.loomwing.audio.Haptics
import com.soltazo.loomwing.audio.Sfx
import com.soltazo.loomwing.audio.Sound
import com.soltazo.loomwing.core.COLS
import com.soltazo.loomwing.core.CalloutLayout
import com.soltazo.loomwing.core.Cause
import com.soltazo.loomwing.core.Dir
import com.soltazo.loomwing.core.Event
import com.soltazo.loomwing.core.Kind
import com.soltazo.loomwing.core.Loom
import com.soltazo.loomwing.core.ROWS
import com.soltazo.loomwing.core.Rules
import com.soltazo.loomwing.core.SpoolKind
import com.soltazo.loomwing.core.State
import com.soltazo.loomwing.ui.theme.ChapterLook
import com.soltazo.loomwing.ui.theme.Fredoka
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random

/**
 * 一局织布的控制器：推进模拟，把模拟事件转成音效、震感与特效，
 * 并把棋盘按斜视角（梯形透视）画出来。
 */
class LoomController(
    val sim: Loom,
    val look: ChapterLook,
    private val sound: Sound?,
    private val strings: BoardStrings,
    skipIntro: Boolean,
    reduceMotion: Boolean,
    shake: Boolean,
) {
    companion object {
        /**
         * Intro timeline in milliseconds of controller time: the banner stamp sounds at 600, the
         * kite lands at 650, control passes to the player at 1250, and the intro timer stops
         * advancing at 1900.
         */
        const val INTRO_MS = 1900f
        const val LAND_MS = 650f
        const val CONTROL_MS = 1250f
        const val BANNER_MS = 600f
        /**
         * Ratio of the board's far (top) edge width to its near (bottom) edge width in the
         * trapezoid projection.
         */
        const val TAPER = 0.72f
    }

    /**
     * Screen shake is forced off whenever reduced motion is requested, even if `shake` is true.
     */
    val fx = Fx().also { it.reduceMotion = reduceMotion; it.shakeOn = shake && !reduceMotion }
    /**
     * The quilt starts in sync with the simulation board and is re-synced on Capture and Nibble
     * events.
     */
    val quilt = Quilt(look).apply { reset(sim.board) }
    val tally = Tally()

    /**
     * When the intro is skipped, play starts directly; otherwise `step` switches to PLAY once the
     * intro timer reaches CONTROL_MS.
     */
    var phase by mutableStateOf(if (skipIntro) Phase.PLAY else Phase.INTRO)
        private set
    var progress by mutableIntStateOf(0); private set
    var seconds by mutableIntStateOf(0); private set
    var lives by mutableIntStateOf(sim.lives); private set
    /**
     * Latches to true the first time the simulation reports a lost kite and never goes back to
     * false.
     */
    var lostKite by mutableStateOf(sim.lostKites > 0); private set
    var score by mutableIntStateOf(sim.score); private set
    /**
     * Holds the latest spool announcement. It is cleared after 2800 ms, or earlier when a spool is
     * taken at the same cell.
     */
    var spoolHint by mutableStateOf<Event.SpoolAppear?>(null); private set
    /** 教学阶段：0 无，1 等待起飞，2 已起飞待织入，3 已完成一次织入 */
    var coach by mutableIntStateOf(0)
    /**
     * Incremented once per `step` call.
     */
    var frame by mutableLongStateOf(0L); private set
    /**
     * Tutorial gesture mode read by `drawHand`: 0 shows nothing, 1 shows the launch swipe, 2 shows
     * the weave path.
     */
    var hint by mutableIntStateOf(0); private set
    /**
     * Cause of the most recent snap, written only by the Snap event.
     */
    var lastCause: Cause? = null; private set
    var duelDone = false
    /** 控制器自己的时钟（毫秒） */
    var time = 0f; private set
    /**
     * Clamped frame delta of the last `step`, reused by `drawKiteBillboard` so the heading turns
     * at a frame-rate-independent speed.
     */
    var lastDt = 16f; private set

    /**
     * Starting at INTRO_MS when skipping means the landing and banner thresholds are never
     * crossed, so those intro sounds never play.
     */
    private var introT = if (skipIntro) INTRO_MS else 0f
    /**
     * Time spent in CEREMONY or FAILING. Reset to 0 when the Cleared or Over event arrives.
     */
    private var endT = 0f
    /**
     * Counts only time in PLAY. It drives the fallback launch hint that appears after 2.5 s
     * without a launch.
     */
    private var playMs = 0f
    private var hintUntil = 0f
    /**
     * Kite squash-and-stretch amount. Set to +0.55 on landing and -0.35 on launch, then decays
     * exponentially in `step`.
     */
    private var squash = 0f
    /**
     * Set to 1 on a snap and decays toward 0. It is passed to `drawKite` as the flash strength.
     */
    private var kiteFlash = 0f
    /**
     * Set on the first Launch event and never cleared, so the launch hint disappears for the rest
     * of the round.
     */
    private var launched = false
    /**
     * Current on-screen rotation of the kite in radians, eased toward the facing direction in
     * `drawKiteBillboard`.
     */
    private var angle = 0f
    /**
     * Remembered from the last `step` call; haptics are silently skipped until a view has been
     * supplied.
     */
    private var view: View? = null
    /**
     * Steering direction passed to `sim.update`. It is cleared after every capture and snap, so
     * the player must steer again.
     */
    var input: Dir? = null

    /**
     * Smoothed kite position in board cells, starting at the centre of the kite's cell.
     */
    private var kp = Offset(sim.kite.x + 0.5f, sim.kite.y + 0.5f)
    /**
     * Recent kite positions with the newest first. It holds at most 12 points and is used to draw
     * the tail.
     */
    private val tail = ArrayDeque<Offset>()
    /** 风筝立绘中心的屏幕坐标，绘制时更新 */
    var kiteScreen = Offset.Zero; private set

    /**
     * Maps board pixels (cells × `bake`) onto the trapezoid. It is rebuilt on every `draw`.
     */
    private val proj = Matrix()
    /**
     * Scratch buffer reused by `mapToScreen` to avoid allocating per point.
     */
    private val pt = FloatArray(2)
    /** 每格的像素边长（见 [draw]） */
    private var bake = 8f
    /** 镜头横向偏移的平滑值 */
    private var camX = Float.NaN
    /** 画布面下方侧影用的压暗画笔 */
    private val darken = Paint().apply { colorFilter = LightingColorFilter(0xFF8C8296.toInt(), 0) }
    /**
     * Bitmap filtering smooths the quilt bitmap when it is stretched by the perspective matrix.
     */
    private val plain = Paint(Paint.FILTER_BITMAP_FLAG)
    /**
     * Shared base style for stamp text and callout pills; the size and colour are set per use.
     */
    private val calloutStyle = TextStyle(fontWeight = FontWeight(700), fontFamily = Fredoka)


    /**
     * With the intro skipped, the simulation starts at once; otherwise `step` starts it at
     * CONTROL_MS.
     */
    init { if (skipIntro) sim.start() }

    /**
     * Lets the player jump from the clear ceremony to the result screen, but only after the first
     * 300 ms of the ceremony.
     */
    fun skipCeremony() {
        if (phase == Phase.CEREMONY && endT > 300f) phase = Phase.RESULT
    }

    /**
     * Haptic feedback needs a View, so nothing happens before the first `step` call.
     */
    private fun haptic(h: Haptic) { view?.let { Haptics.perform(it, h) } }

    /**
     * Advances one frame. The delta is clamped to 0–50 ms, so a long pause counts as at most 50
     * ms; for example, a 200 ms hitch advances everything by only 50 ms. The order is intro timer
     * → simulation update → event handling → phase timers → hint → effect decay → Compose state
     * sync.
     */
    fun step(dtMs: Float, v: View) {
        view = v
        val dt = dtMs.coerceIn(0f, 50f)
        time += dt
        lastDt = dt

        // The previous timer value lets each intro threshold fire exactly once, on the frame where
        // it is crossed.
        val before = introT
        if (introT < INTRO_MS) introT += dt
        if (phase == Phase.INTRO) {
            if (before < LAND_MS && introT >= LAND_MS) {
                sound?.play(Sfx.STAMP, 0.8f)
                squash = 0.55f
                // Landing puff of ten fluff particles near the kite's cell.
                fx.emit(0.5f + sim.kite.x, 0.2f + sim.kite.y, 10, Color.White, 6f, ParticleKind.FLUFF, 0.3f)
                haptic(Haptic.TICK)
            }
            if (before < BANNER_MS && introT >= BANNER_MS) sound?.play(Sfx.STAMP, 1.15f)
            // The simulation starts only here, so no simulation time passes during the intro.
            if (introT >= CONTROL_MS) { phase = Phase.PLAY; sim.start() }
        } else {
            // During hit-stop the simulation is frozen while effects keep animating. The
            // simulation also stops updating once it leaves PLAYING.
            if (fx.hitStop > 0f) fx.hitStop -= dt else if (sim.state == State.PLAYING) sim.update(dt, input)
        }
        // Events are drained every frame, including during the intro, so none pile up.
        handle(sim.drain())

        if (spoolHint != null && time >= hintUntil) spoolHint = null

        if (phase == Phase.CEREMONY || phase == Phase.FAILING) {
            endT += dt
            // The ceremony turns into RESULT after 1.5 s by itself; failing turns into FAIL after
            // 1.1 s and plays the lost sound once.
            if (phase == Phase.CEREMONY && endT > 1500f) phase = Phase.RESULT
            if (phase == Phase.FAILING && endT > 1100f) { phase = Phase.FAIL; sound?.play(Sfx.LOST) }
        }

        if (phase == Phase.PLAY) playMs += dt
        // Chooses the tutorial hint. Mode 1 appears before the first launch while the kite is
        // grounded, either during coach stages 1–2 or after 2.5 s of play. Mode 2 appears in coach
        // stage 2 while the kite is airborne.
        val h = when {
            phase != Phase.PLAY -> 0
            !launched && !sim.inSky && (coach in 1..2 || playMs > 2500f) -> 1
            coach == 2 && sim.inSky -> 2
            else -> 0
        }
        if (h != hint) hint = h

        fx.update(dt)
        // Exponential decay independent of frame rate; at 16 ms, squash keeps about 82% of its
        // value and the flash about 85%.
        squash *= exp(-dt * 0.012f)
        kiteFlash *= exp(-dt * 0.01f)

        // Each state field is compared before writing, so Compose state is only written when the
        // value actually changes.
        if (sim.progress != progress) progress = sim.progress
        // Remaining time rounded up to whole seconds. For example, 9001 ms shows as 10 and 0 ms
        // shows as 0; negative times are clamped to 0.
        val s = ceil(sim.time / 1000f).toInt().coerceAtLeast(0)
        if (s != seconds) seconds = s
        if (sim.lives != lives) lives = sim.lives
        if (!lostKite && sim.lostKites > 0) lostKite = true
        if (sim.score != score) score = sim.score
        frame++
    }

    /**
     * Maps each simulation event to feedback, state changes and tally counts. Events are handled
     * in the order the simulation emitted them.
     */
    private fun handle(events: List<Event>) {
        for (e in events) when (e) {
            is Event.Launch -> {
                sound?.play(Sfx.LAUNCH)
                // A negative squash stretches the kite on take-off, the opposite of the landing
                // squash.
                squash = -0.35f
                launched = true
                fx.emit(0.5f + sim.kite.x, 0.5f + sim.kite.y, 5, Color.White, 5f, ParticleKind.FLUFF, 0.22f)
                if (coach == 1) coach = 2
            }
            is Event.Capture -> {
                // The quilt is sewn for the captured cells and then re-synced to the board, so its
                // image matches the simulation.
                quilt.sew(e.cells)
                quilt.sync(sim.board)
                val cx = e.x + 0.5f
                val cy = e.y + 0.5f
                fx.ripples.add(Ripple(e.cells, cx, cy, look.accent))
                // 碎布用刚织进的补丁的真实颜色
                val patchColor = quilt.colorOf(quilt.patch[e.cells.last()])
                // Scrap count grows with captured area and is capped at 34. For example, gained
                // 400 gives 8 + 10 = 18, and gained 1200 would give 38 but is capped at 34.
                fx.emit(cx, cy, minOf(34, 8 + e.gained / 40), patchColor, 13f, ParticleKind.SCRAP, 0.34f,
                    gravity = 14f, spin = 1.6f, flutter = 900f)
                fx.emit(cx, cy, 8, Color.White, 8f, ParticleKind.FLUFF, 0.25f)
                // Pitch rises 8% per chain step; for example, chain 3 plays at 1.16×.
                val pitch = 1f + (e.chain - 1) * 0.08f
                if (e.grand) {
                    sound?.play(Sfx.WEAVE_GRAND, pitch)
                    haptic(Haptic.BIG)
                    fx.kick(0.35f, 0.30f, look.accent, 0.05f, 90f)
                    fx.say(strings.grand, cx, cy - 3.2f, look.accent, scaleUp = 1.25f, holdMs = 1100f)
                    fx.ring(cx, cy, Color.White, 9f, 600f)
                    tally.grand++
                } else {
                    sound?.play(Sfx.WEAVE, pitch)
                    haptic(Haptic.CAPTURE)
                    // Only a capture of more than 150 cells gets screen shake, a slight zoom and a
                    // 45 ms hit-stop.
                    val big = e.gained > 150
                    fx.kick(if (big) 0.15f else 0f, zoom = if (big) 0.02f else 0f, hitStop = if (big) 45f else 0f)
                    fx.ring(cx, cy, Color.White, 3.5f)
                }
                fx.say("+%,d".format(e.points), cx, cy - 1f, Color.White,
                    scaleUp = if (e.chain >= 3) 1.25f else 1f)
                if (e.chain >= 2) {
                    // Chain label index is chain − 2, clamped to 0–3. Chain 2 uses the first label
                    // and any chain of 5 or more uses the fourth, so `strings.chains` needs at
                    // least four entries.
                    val label = strings.chains[(e.chain - 2).coerceIn(0, 3)]
                    // The chain callout is placed higher on a grand weave so it clears the grand
                    // banner at the same height.
                    fx.say("$label  ×${e.chain}", cx, cy - if (e.grand) 5.4f else 3.2f,
                        look.accent, scaleUp = 0.95f, holdMs = 1300f)
                }
                // Each knot in the capture gets its own sparks, thread, ring, callout, sound and
                // strong haptic, and is counted in the tally.
                for (k in e.knots) {
                    fx.emit(k.x, k.y, 26, com.soltazo.loomwing.ui.theme.Loom.snag, 15f, ParticleKind.SPARK, 0.30f)
                    fx.emit(k.x, k.y, 10, com.soltazo.loomwing.ui.theme.Loom.snagLit, 6f, ParticleKind.THREAD, 0.5f, gravity = 10f)
                    fx.ring(k.x, k.y, com.soltazo.loomwing.ui.theme.Loom.snag, 5f, 550f)
                    fx.say(strings.knot, k.x, k.y - 1.6f, com.soltazo.loomwing.ui.theme.Loom.snagLit,
                        scaleUp = 1.1f, holdMs = 1500f)
                    sound?.play(Sfx.KNOT)
                    haptic(Haptic.BIG)
                    tally.knots++
                }
                tally.captures++
                tally.cells += e.gained
                tally.bestChain = max(tally.bestChain, e.chain)
                input = null
                if (coach == 2) coach = 3
            }
            is Event.Snap -> {
                lastCause = e.cause
                // Lost thread cells are flat indices: column i % 56, row i / 56. For example,
                // index 171 drops a thread at (3.5, 3.5).
                for (i in e.lost) fx.dropThread(i % COLS + 0.5f, i / COLS + 0.5f, com.soltazo.loomwing.ui.theme.Loom.kite)
                fx.emit(e.x + 0.5f, e.y + 0.5f, 22, com.soltazo.loomwing.ui.theme.Loom.kite, 15f, ParticleKind.SPARK, 0.30f)
                fx.emit(e.x + 0.5f, e.y + 0.5f, 10, Color.White, 7f, ParticleKind.FLUFF, 0.3f)
                // Strongest shake, with a 120 ms hit-stop that also pauses the simulation in
                // `step`.
                fx.kick(1f, 0.28f, com.soltazo.loomwing.ui.theme.Loom.danger, hitStop = 120f)
                fx.say(strings.causes[e.cause].orEmpty(), e.x + 0.5f, e.y - 1.5f,
                    Color(0xFFFFB3B3), scaleUp = 1.25f, holdMs = 1400f)
                sound?.play(Sfx.SNAP)
                haptic(Haptic.SNAP)
                // The smoothed kite position and tail are reset to the kite's current cell, so the
                // kite does not glide back after a snap.
                kp = Offset(sim.kite.x + 0.5f, sim.kite.y + 0.5f)
                tail.clear()
                kiteFlash = 1f
                input = null
                tally.snaps++
            }
            is Event.Nibble -> {
                quilt.sync(sim.board)
                fx.emit(e.x + 0.5f, e.y + 0.5f, 5, look.calico, 4f, ParticleKind.FLUFF,
                    0.2f, gravity = 6f)
                sound?.play(Sfx.NIBBLE)
            }
            is Event.SpoolAppear -> {
                spoolHint = e
                // The spool hint stays up for 2.8 s of controller time.
                hintUntil = time + 2800f
                sound?.play(Sfx.APPEAR)
                fx.ring(0.5f + e.x, 0.5f + e.y, spoolColor(e.kind), 2.5f, 500f)
            }
            is Event.SpoolTaken -> {
                // Clears the hint only if the taken spool is the one being announced.
                if (spoolHint?.let { h -> h.x == e.x && h.y == e.y } == true) spoolHint = null
                val c = spoolColor(e.actual)
                fx.emit(e.x + 0.5f, e.y + 0.5f, 18, c, 12f, ParticleKind.SPARK, 0.28f)
                fx.ring(e.x + 0.5f, e.y + 0.5f, c, 3.5f)
                fx.say(strings.spools[e.actual].orEmpty(), e.x + 0.5f, e.y - 1.2f, c, scaleUp = 1f, holdMs = 1600f)
                // The sound and callout follow the spool's actual kind; a gold spool plays the
                // gilt sound.
                sound?.play(if (e.actual == SpoolKind.GOLD) Sfx.GILT else Sfx.SPOOL)
                haptic(Haptic.TICK)
                tally.spools++
            }
            is Event.Warn -> sound?.play(Sfx.WARN, 1f + (10 - e.seconds) * 0.03f)
            is Event.Cleared -> {
                // Starts the ceremony timer; `step` moves on to RESULT after 1.5 s.
                phase = Phase.CEREMONY
                endT = 0f
                fx.kick(flash = 0.45f, flashColor = Color.White, zoom = 0.06f, hitStop = 150f)
                fx.stamp(strings.woven, look.accent, 1500f)
                // Six scrap bursts at random cells between 4 and 52 on each axis, cycling through
                // the chapter's patch colours.
                for (i in 0 until 6) fx.emit(
                    4f + Random.nextFloat() * 48f, 4f + Random.nextFloat() * 48f, 12,
                    look.patches[i % look.patches.size], 16f, ParticleKind.SCRAP, 0.4f,
                    gravity = 18f, spin = 1.2f, flutter = 1300f,
                )
                sound?.play(Sfx.WOVEN)
                haptic(Haptic.SUCCESS)
            }
            is Event.Over -> { phase = Phase.FAILING; endT = 0f; fx.kick(flash = 0.35f, flashColor = com.soltazo.loomwing.ui.theme.Loom.danger, hitStop = 200f) }
        }
    }

    // ── 投影 ────────────────────────────────────────────────────────

    private fun mapToScreen(u: Float, v: Float): Offset {
        // Converts cells to board pixels with the current `bake`, then applies the perspective
        // matrix from the latest `draw`.
        pt[0] = bake * u; pt[1] = bake * v
        proj.mapPoints(pt)
        return Offset(pt[0], pt[1])
    }

    /** 第 v 行处一格对应的屏幕像素宽度，用于按透视缩放物件 */
    fun scaleAt(v: Float): Float {
        // Measures the screen width of the whole row at v and divides by 56. Because the matrix
        // maps the top edge to TAPER of the bottom width, `scaleAt(0)` is 0.72 × bake and
        // `scaleAt(56)` is bake.
        val a = mapToScreen(56f, v); val b = mapToScreen(0f, v)
        return (a.x - b.x) / 56f
    }

    /** 风筝的目标位置（格中心）。游戏进行中按航向与步进进度向前插值，下一格越界时不插值 */
    private fun kiteTarget(): Offset {
        val k = sim.kite
        // Without a heading, or when not playing, the target is simply the kite's cell centre.
        var x = k.x + 0.5f; var y = k.y + 0.5f
        val h = k.heading
        if (h != null && sim.state == State.PLAYING) {
            val nx = k.x + h.dx; val ny = k.y + h.dy
            if (nx in 0 until COLS && ny in 0 until ROWS) {
                // The step clock is capped at 1, so the target never runs past the next cell; for
                // example, clock 0.4 heading right puts x 0.4 cells ahead.
                val f = min(1f, k.clock)
                x += h.dx * f; y += h.dy * f
            }
        }
        return Offset(x, y)
    }

    // ── 绘制，远处在前 ──────────────────────────────────────────────

    fun draw(
        d: DrawScope, tm: TextMeasurer, t: Float, dtMs: Float,
        zoom: Float = 1.5f, follow: Boolean = true, reserve: Float = 0f,
    ) {
        // Lays out and paints one frame. It must be called after `step` for the same frame,
        // because it reads the phase, the intro timer and the effects advanced there.
        val w = d.size.width; val h = d.size.height
        val n = COLS
        // 每格像素边长，取整且不小于 4
        bake = floor(w * zoom / n).coerceAtLeast(4f)
        // Height of the wooden front rail, passed to `drawQuiltSlab`.
        val depth = bake * 1.1f
        val boardSize = bake * n
        val topW = boardSize * TAPER
        val top = 2f
        // Screen y of the near edge: fills the height left after the rail and `reserve`, but never
        // exceeds 0.92 × the zoomed width.
        val back = top + min(h - depth - top - 2f - reserve, w * zoom * 0.92f)

        // 镜头只横向跟随风筝
        val maxCam = (boardSize - w).coerceAtLeast(0f)
        // The kite is smoothed here rather than in `step`, so `kp` follows the draw frame rate.
        updateKite(dtMs)
        // Maps the kite column linearly to the camera range: column 28 centres the board, and
        // column 56 would shift it by +244 px for the 488 px example.
        val target = if (follow) (kp.x / n - 0.5f) * maxCam else 0f
        // The first frame snaps straight to the target; after that it eases about 9% of the way
        // per 16 ms frame.
        camX = if (camX.isNaN()) target else camX + (target - camX) * (1f - exp(-dtMs * 0.006f))
        val cx = w / 2f - camX

        // 棋盘正方形映射到梯形：上边窄（远），下边宽（近）
        proj.setPolyToPoly(
            floatArrayOf(0f, 0f, boardSize, 0f, boardSize, boardSize, 0f, boardSize), 0,
            floatArrayOf(
                cx - topW / 2f, top, cx + topW / 2f, top,
                cx + boardSize / 2f, back, cx - boardSize / 2f, back,
            ), 0, 4
        )

        // Random offset of up to ±0.6 × shake × bake on each axis, redrawn every frame.
        val sx = if (fx.shake > 0.01f) (Random.nextFloat() - 0.5f) * fx.shake * bake * 1.2f else 0f
        val sy = if (fx.shake > 0.01f) (Random.nextFloat() - 0.5f) * fx.shake * bake * 1.2f else 0f
        // The shake translation is undone in `finally`, so later layers and the next frame are
        // never left offset.
        d.drawContext.transform.translate(sx, sy)
        try {
            // Effect zoom scales around the board's vertical middle. Layers are drawn in order:
            // sky, slab, flat overlays, particles, actors, edge markers.
            d.scale(fx.zoom + 1f, fx.zoom + 1f, Offset(w / 2f, (top + back) / 2f)) {
                drawWarp(d, t, top, back)
                drawQuiltSlab(d, depth)
                drawPlanar(d, t)
                // Particles are given in cells and lifted by 0.6 of the local cell size, so they
                // float above the cloth surface.
                fx.drawParticles(d, { u, v -> mapToScreen(u, v) - Offset(0f, scaleAt(v) * 0.6f) }, this@LoomController::scaleAt)
                drawActors(d, t)
                d.drawEdgeMarkers(w)
            }

            // A light tint over the whole view while the frost effect is active.
            if (sim.frost > 0f) d.drawRect(Color(0x33A9E6FF))
            // 最后十秒：边缘泛红的脉动暗角
            if (sim.time < Rules.WARN_MS && sim.state == State.PLAYING) {
                // Vignette alpha pulses between 0 and 0.22 about every 0.5 s.
                val u = (sin(t * 0.012f) * 0.5f + 0.5f) * 0.22f
                d.drawRect(Brush.radialGradient(
                    listOf(Color.Transparent, com.soltazo.loomwing.ui.theme.Loom.danger.copy(alpha = u)),
                    center = Offset(w / 2f, h / 2f), radius = max(w, h) * 0.7f
                ))
            }

            // Stamps and the intro banner are centred 45% of the way down the board area, using
            // the same height term as `back`.
            d.drawStamps(tm, Offset(w / 2f, top + min(h - depth - top - 2f - reserve, w * zoom * 0.92f) * 0.45f), w)
            d.drawHand(t)
            if (fx.flash > 0.01f) d.drawRect(fx.flashColor.copy(alpha = fx.flash))
        } finally {
            d.drawContext.transform.translate(-sx, -sy)
        }

        // 飘字在震动之外绘制
        d.drawCallouts(tm, (h - reserve).coerceAtLeast(1f))
        d.drawIntroBanner(tm, strings.banner, strings.bannerSub, Offset(w / 2f, top + min(h - depth - top - 2f - reserve, w * zoom * 0.92f) * 0.45f), (h - reserve).coerceAtLeast(1f), introT, fx.reduceMotion)
    }

    /**
     * Eases `kp` toward the kite target and records the tail. During the intro, the kite drops in
     * from 20 cells above with an ease-out over the first 650 ms.
     */
    private fun updateKite(dtMs: Float) {
        var target = kiteTarget()
        if (phase == Phase.INTRO) {
            val k = (introT / LAND_MS).coerceIn(0f, 1f)
            target = Offset(target.x, target.y - (1f - k * k) * 20f)
            // During the intro `kp` follows the drop exactly, with no smoothing.
            kp = target
        }
        // 跳得太远就直接到位，不做补间
        if (Offset(target.x - kp.x, target.y - kp.y).getDistance() > 2.5f) kp = target
        // At 16 ms this closes about 55% of the remaining gap each frame.
        val f = 1f - exp(-dtMs * 0.05f)
        kp = Offset(kp.x + (target.x - kp.x) * f, kp.y + (target.y - kp.y) * f)

        val last = tail.firstOrNull()
        // A point is added only after the kite has moved more than 0.3 cells. The tail is capped
        // at 12 points, and when the kite has no heading it shrinks by one point per frame down to
        // one.
        if (last == null || Offset(last.x - kp.x, last.y - kp.y).getDistance() > 0.3f) {
            tail.addFirst(kp)
            if (tail.size > 12) tail.removeLast()
        } else if (sim.kite.heading == null && tail.size > 1) {
            tail.removeLast()
        }
    }

    // ── 天空与经线 ──────────────────────────────────────────────────

    private fun drawWarp(scope: DrawScope, t: Float, topY: Float, bottomY: Float) {
        // Corners of the cloth trapezoid, shared by the fill, the clip and the star mapping.
        val tl = mapToScreen(0f, 0f); val tr = mapToScreen(56f, 0f)
        val br = mapToScreen(56f, 56f); val bl = mapToScreen(0f, 56f)
        fun trapPath() = Path().apply {
            moveTo(tl.x, tl.y); lineTo(tr.x, tr.y); lineTo(br.x, br.y); lineTo(bl.x, bl.y); close()
        }
        // 梯形底色：天空色调提亮后的竖向渐变
        val horizon = lerp(look.skyTop, Color.White, 0.30f)
        val near = lerp(look.skyBottom, Color.White, 0.45f)
        scope.drawPath(trapPath(), Brush.verticalGradient(listOf(horizon, near), topY, bottomY))

        // 斜向扫过布面的一道高光
        val sx = ((t * 0.004f) % 86f) - 15f
        val dc = scope.drawContext; val size0 = dc.size
        // The canvas is saved before clipping, and the canvas and draw size are restored in
        // `finally`, so the clip cannot leak into later layers.
        dc.canvas.save()
        try {
            dc.transform.clipPath(trapPath(), ClipOp.Intersect)
            val sweep = 6f
            val a = mapToScreen(sx - sweep, 0f); val b = mapToScreen(sx + sweep, 56f)
            scope.drawRect(Brush.linearGradient(
                listOf(Color.Transparent, Color.White.copy(alpha = 0.22f), Color.Transparent),
                a, b,
            ))
            // 夜间关卡的星星
            if (look.night) for (i in 0 until 40) {
                // Fixed star layout of 40 points spread over columns 2–54 and rows 3–52; only
                // their twinkle alpha changes over time.
                val u = (i * 97 % 53 + 2).toFloat()
                val v = (i * 61 % 50 + 3).toFloat()
                val p = mapToScreen(u, v)
                scope.drawCircle(Color.White.copy(alpha = 0.4f + sin(t * 0.002f + i) * 0.3f),
                    1f + scaleAt(v) * 0.14f, p)
            }
        } finally {
            dc.canvas.restore()
            dc.size = size0
        }

        // 经线，开场时自上而下长出
        val grow = if (introT < 500f) (introT / 500f).coerceIn(0f, 1f) else 1f
        // Threads at every other column from 2 to 52. They sway by up to 0.06 cells only while the
        // kite is airborne.
        for (x in 2 until 54 step 2) {
            val sway = if (sim.inSky) sin(t * 0.02f + x) * 0.06f else 0f
            val a = mapToScreen(x + 1f, 2f)
            val b = mapToScreen(x + 1f + sway, 52 * grow + 2f)
            scope.drawLine(Color.White.copy(alpha = 0.5f), a, b, strokeWidth = scaleAt(54f) * 0.09f)
        }

    }

    /**
     * Draws the cloth as a raised slab. A darkened copy of the quilt is drawn shifted down by 0.38
     * cell as the side shadow, then the wooden front face of height `rail` under the near edge,
     * then the quilt itself on top.
     */
    private fun drawQuiltSlab(scope: DrawScope, rail: Float) {
        // The quilt bitmap is requested for the current board version at one pixel block per cell
        // of size `bake`.
        val img = quilt.image(sim.version, bake.toInt())
        val bmp = img.asAndroidBitmap()
        val depth = bake * 0.38f
        val nc = scope.drawContext.canvas.nativeCanvas
        nc.save()
        // The shift is applied before the perspective matrix, so the shadow sits a fixed screen
        // distance below the top face.
        nc.translate(0f, depth); nc.concat(proj); nc.drawBitmap(bmp, 0f, 0f, darken); nc.restore()

        val bl = mapToScreen(0f, 56f); val br = mapToScreen(56f, 56f)
        val front = Path().apply {
            moveTo(bl.x, bl.y); lineTo(br.x, br.y)
            lineTo(br.x, br.y + rail); lineTo(bl.x, bl.y + rail); close()
        }
        scope.drawPath(front, Brush.verticalGradient(
            listOf(com.soltazo.loomwing.ui.theme.Loom.wood, com.soltazo.loomwing.ui.theme.Loom.woodDark),
            bl.y, bl.y + rail
        ))
        scope.drawLine(com.soltazo.loomwing.ui.theme.Loom.woodLit,
            Offset(bl.x, bl.y + rail * 0.18f), Offset(br.x, br.y + rail * 0.18f),
            strokeWidth = rail * 0.12f)
        scope.drawPath(front, com.soltazo.loomwing.ui.theme.Loom.ink,
            style = Stroke(width = bake * 0.20f, join = StrokeJoin.Round))

        // Drawn last so the undimmed top face covers everything of the shadow except the strip
        // that peeks out below it.
        nc.save(); nc.concat(proj); nc.drawBitmap(bmp, 0f, 0f, plain); nc.restore()
    }

    /** 布面平面上的内容（捕获水波、正在拉的线），经投影矩阵绘制 */
    private fun drawPlanar(scope: DrawScope, t: Float) {
        val nc = scope.drawContext.canvas.nativeCanvas
        // Everything in this method is drawn in board-pixel coordinates under the projection, so
        // rectangles follow the perspective.
        nc.save(); nc.concat(proj)
        val p = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)

        // 捕获后在布面上扩散的水波
        for (r in fx.ripples) {
            // The ripple front expands 0.055 cells per ms, and the whole ripple fades out over one
            // second.
            val front = r.t * 0.055f
            val fade = (1f - r.t / 1000f).coerceAtLeast(0f)
            for (i in r.cells) {
                val x = i % COLS; val y = i / COLS
                val d = Math.hypot(x + 0.5 - r.ox, y + 0.5 - r.oy).toFloat()
                // Cells within 3 cells of the front glow up to 0.75; cells the front has not
                // reached yet get an extra 0.35. For example, at 200 ms the front is at 11 cells
                // and fade is 0.8, so a cell 11 cells away gets alpha 0.6.
                val a = ((1f - abs(d - front) / 3f).coerceAtLeast(0f) * 0.75f +
                        if (d > front) 0.35f else 0f) * fade
                if (a > 0.02f) {
                    p.color = Color.White.copy(alpha = a.coerceAtMost(1f)).toArgb()
                    nc.drawRect(x * bake, y * bake, (x + 1) * bake, (y + 1) * bake, p)
                }
            }
        }

        val ts = sim.threadStart
        // The thread polyline runs from its start cell through each cell in order (flat index
        // column v % 56, row v / 56) and ends at the smoothed kite position.
        if (ts != null && sim.thread.isNotEmpty()) {
            val path = android.graphics.Path()
            path.moveTo((ts.first + 0.5f) * bake, (ts.second + 0.5f) * bake)
            for (v in sim.thread) path.lineTo((v % COLS + 0.5f) * bake, (v / COLS + 0.5f) * bake)
            path.lineTo(kp.x * bake, kp.y * bake)

            // Three passes share the same path: a wide ink outline, a narrower coloured core, and
            // a thin dashed highlight.
            p.style = android.graphics.Paint.Style.STROKE
            p.strokeCap = android.graphics.Paint.Cap.ROUND
            p.strokeJoin = android.graphics.Paint.Join.ROUND
            p.color = com.soltazo.loomwing.ui.theme.Loom.ink.toArgb()
            p.strokeWidth = bake * 0.70f
            nc.drawPath(path, p)
            // The thread core uses the wax colour while wax is active.
            p.color = (if (sim.wax > 0f) Color(0xFFFFE3A1) else com.soltazo.loomwing.ui.theme.Loom.kite).toArgb()
            p.strokeWidth = bake * 0.42f
            nc.drawPath(path, p)
            // 随时间流动的虚线高光
            p.color = Color.White.copy(alpha = 0.7f).toArgb()
            p.strokeWidth = bake * 0.13f
            // A negative phase that grows with time makes the dashes appear to flow along the
            // thread.
            p.pathEffect = android.graphics.DashPathEffect(
                floatArrayOf(bake * 0.35f, bake * 0.4f), -t * 0.015f * bake
            )
            nc.drawPath(path, p)
        }
        nc.restore()
    }

    /**
     * Collects spools, creatures and the kite as draw closures keyed by board row, then draws them
     * from far to near so nearer sprites overlap farther ones.
     */
    private fun drawActors(scope: DrawScope, t: Float) {
        val frozen = sim.frost > 0f
        val deferred = mutableListOf<Pair<Float, DrawScope.() -> Unit>>()

        // Spools are keyed at their cell centre and raised 1.1 cells; the remaining life fraction
        // is passed to `drawSpool`.
        for (s in sim.spools) deferred += (s.y + 0.5f) to {
            val p = mapToScreen(0.5f + s.x, 0.5f + s.y); val k = scaleAt(0.5f + s.y)
            drawSpool(p - Offset(0f, k * 1.1f), k * 1.5f, s.kind, t, s.life / s.max)
        }
        for (e in sim.creatures) deferred += e.y to {
            val p = mapToScreen(e.x, e.y); val k = scaleAt(e.y)
            // The heading is taken from the screen projection of a short step along the velocity,
            // so it follows the perspective.
            val ahead = mapToScreen(e.x + e.vx * 0.05f, e.y + e.vy * 0.05f)
            val dir = atan2(ahead.y - p.y, ahead.x - p.x)
            // Height above the cloth for each kind: shears 0.35, spindle 1.0, others 0.6 cells.
            val lift = when (e.kind) {
                Kind.SHEARS -> 0.35f; Kind.SPINDLE -> 1.0f; else -> 0.6f
            }
            drawOval(com.soltazo.loomwing.ui.theme.Loom.ink.copy(alpha = 0.22f),
                topLeft = Offset(p.x - 0.9f * k, p.y - 0.3f * k), size = Size(1.8f * k, 0.6f * k))
            val q = p - Offset(0f, k * lift)
            when (e.kind) {
                Kind.SHEARS -> drawShears(q, k * 1.2f, t + e.spin * 400f, dir, frozen)
                Kind.SPINDLE -> drawSpindle(q, k * 1.1f, e.spin, e.active, t)
                Kind.SNAG -> drawSnag(q, k * 1.3f, e.spin, frozen)
                Kind.MOTH -> drawMoth(q, k * 1.15f, dir, t, e.spin, frozen)
            }
        }
        // The kite joins the same depth sort by its smoothed row.
        deferred += kp.y to { drawKiteBillboard(t) }

        // `sortBy` is stable, so actors in the same row keep their insertion order: spools, then
        // creatures, then the kite.
        deferred.sortBy { it.first }
        for ((_, draw) in deferred) draw(scope)
    }

    private fun DrawScope.drawKiteBillboard(t: Float) {
        // The kite floats 1.9 cells above its shadow in the sky and 1.3 cells on the ground.
        // `kiteScreen` is updated here for the tutorial hand.
        val p = mapToScreen(kp.x, kp.y); val k = scaleAt(kp.y)
        val lift = (if (sim.inSky) 1.9f else 1.3f) * k
        val q = p - Offset(0f, lift)
        kiteScreen = q

        drawOval(com.soltazo.loomwing.ui.theme.Loom.ink.copy(alpha = 0.28f),
            topLeft = Offset(p.x - 1.3f * k, p.y - 0.45f * k), size = Size(2.6f * k, 0.9f * k))
        drawLine(com.soltazo.loomwing.ui.theme.Loom.ink.copy(alpha = 0.55f),
            p, q + Offset(0f, 0.9f * k), strokeWidth = 0.12f * k, cap = StrokeCap.Round)

        // 朝向按 face 在屏幕上的方向平滑转过去
        val f = sim.kite.face
        val ahead = mapToScreen(kp.x + f.dx, kp.y + f.dy)
        val want = atan2(ahead.y - p.y, ahead.x - p.x) + (PI.toFloat() / 2f)
        // Wraps the turn into the range −π to π so the kite turns the short way. For example,
        // target 3.0 from current −3.0 gives −0.283 rad, not +6.0.
        val d = (want - angle + 3f * PI.toFloat()).mod(2f * PI.toFloat()) - PI.toFloat()
        // Eases about 27% of the remaining turn per 16 ms step.
        angle += d * (1f - exp(-lastDt * 0.02f))

        val pts = tail.map { cell ->
            val m = mapToScreen(cell.x, cell.y) - Offset(0f, lift)
            // Tail points are raised like the kite and pushed 1.6 cells along the rotated kite's
            // downward axis, so the tail hangs behind it.
            m + Offset(-sin(angle) * k * 1.6f, cos(angle) * k * 1.6f)
        }
        drawTail(pts, k * 1.4f, t)

        // While invulnerable the kite blinks to 45% opacity, with a period of about 157 ms.
        val a = if (sim.invuln > 0f && sin(t * 0.04f) < 0f) 0.45f else 1f
        // Wax takes priority over gust for the kite's cover colour.
        val cover = when { sim.wax > 0f -> Color(0xFFFFE3A1); sim.gust > 0f -> Color(0xFF9DFF9D); else -> null }
        drawKite(q, k * 2.1f, angle, squash, kiteFlash, a, cover)
    }

    /**
     * Draws a coloured arrow badge at the left or right screen edge for each creature whose
     * projected position is off screen horizontally. The badge keeps the creature's screen y and
     * points outward.
     */
    private fun DrawScope.drawEdgeMarkers(w: Float) {
        for (e in sim.creatures) {
            val p = mapToScreen(e.x, e.y)
            val left = p.x < 0f
            if (!left && p.x <= w) continue
            val k = bake * 0.75f
            val ex = if (left) 6f + k else w - k - 6f
            val q = Offset(ex, p.y)
            val col = when (e.kind) {
                Kind.SHEARS -> com.soltazo.loomwing.ui.theme.Loom.steelDark
                Kind.SPINDLE -> com.soltazo.loomwing.ui.theme.Loom.spindleWood
                Kind.SNAG -> com.soltazo.loomwing.ui.theme.Loom.snag
                Kind.MOTH -> com.soltazo.loomwing.ui.theme.Loom.mothDeep
            }
            val tip = if (left) q.x - 1.6f * k else q.x + 1.6f * k
            val a = Path().apply {
                moveTo(tip, q.y); lineTo(q.x, q.y - 0.8f * k); lineTo(q.x, q.y + 0.8f * k); close()
            }
            drawPath(a, com.soltazo.loomwing.ui.theme.Loom.ink, style = Stroke(width = 0.35f * k, join = StrokeJoin.Round))
            drawPath(a, col)
            drawCircle(com.soltazo.loomwing.ui.theme.Loom.ink, 1.15f * k, q)
            drawCircle(col, 0.9f * k, q)
        }
    }

    // ── 世界坐标的反馈 ──────────────────────────────────────────────

    /** 居中文字：墨色描边层、下移一点的描边投影，再叠上填色层 */
    private fun DrawScope.drawOutlined(
        tm: TextMeasurer, text: String, center: Offset, px: Float, color: Color,
        alpha: Float,
    ) {
        // Converting pixels through density and font scale makes the text render at exactly `px`
        // pixels, whatever the user's font size setting.
        val sp = (px / density / fontScale).sp
        val style = calloutStyle.copy(fontSize = sp)
        val ink = tm.measure(text, style.copy(
            color = com.soltazo.loomwing.ui.theme.Loom.ink,
            drawStyle = Stroke(width = px * 0.14f, join = StrokeJoin.Round)))
        val body = tm.measure(text, style.copy(color = color))
        val at = Offset(center.x - body.size.width / 2f, center.y - body.size.height / 2f)
        // The ink layer is drawn twice, once shifted down by 0.09 px-size as a drop shadow and
        // once in place, before the fill.
        drawText(ink, topLeft = Offset(at.x, at.y + px * 0.09f), alpha = alpha)
        drawText(ink, topLeft = at, alpha = alpha)
        drawText(body, topLeft = at, alpha = alpha)
    }

    private fun DrawScope.measureCallout(
        tm: TextMeasurer,
        text: String,
        fg: Color,
        fontPx: Float,
    ): TextLayoutResult = tm.measure(
        text,
        calloutStyle.copy(
            color = fg,
            fontSize = (fontPx / density / fontScale).sp,
        ),
    )

    /**
     * Draws a rounded label bubble. It is first measured at the requested size; if
     * `CalloutLayout.fit` reports a scale below 1, the text is shrunk by that scale times 0.98 and
     * measured again, so the bubble fits the viewport.
     */
    private fun DrawScope.drawPill(
        tm: TextMeasurer,
        text: String,
        center: Offset,
        requestedPx: Float,
        bg: Color,
        fg: Color,
        alpha: Float,
        viewportHeight: Float,
    ) {
        // Safe margin is 8 dp, but at most an eighth of the width or viewport height, so small
        // viewports keep room for the bubble.
        val safe = min(8.dp.toPx(), min(size.width / 8f, viewportHeight / 8f))
        val prepared = measureCallout(tm, text, fg, requestedPx)
        val scale = CalloutLayout.fit(
            prepared.size.width + requestedPx * 1.1f,
            prepared.size.height + requestedPx * 0.58f,
            size.width,
            viewportHeight,
            safe,
        )
        val px = requestedPx * scale * if (scale < 1f) 0.98f else 1f
        val body = if (scale < 1f) measureCallout(tm, text, fg, px) else prepared
        val pad = px * 0.55f
        val padY = px * 0.22f
        val w = body.size.width + pad * 2f
        val h = body.size.height + padY * 2f
        // 气泡位置由 CalloutLayout.place 按视口夹紧
        val bounds = CalloutLayout.place(
            center.x,
            center.y,
            w,
            h + px * 0.14f,
            size.width,
            viewportHeight,
            safe,
        )
        val at = Offset(bounds.left, bounds.top)
        val round = CornerRadius(h / 2f)
        val edge = px * 0.12f
        // Layers: a dropped ink shape, an ink outline, then the background inset by 0.12 px-size
        // with a matching smaller corner radius.
        drawRoundRect(com.soltazo.loomwing.ui.theme.Loom.ink.copy(alpha = alpha), Offset(at.x, at.y + px * 0.14f), Size(w, h), round)
        drawRoundRect(com.soltazo.loomwing.ui.theme.Loom.ink.copy(alpha = alpha), at, Size(w, h), round)
        drawRoundRect(bg.copy(alpha = alpha), Offset(at.x + edge, at.y + edge), Size(w - edge * 2f, h - edge * 2f), CornerRadius(h / 2f - edge))
        drawText(
            body,
            topLeft = Offset(at.x + pad, at.y + padY),
            alpha = alpha,
        )
    }

    /**
     * Animates each callout. It rises with a cubic ease-out to 2.2 cells by 71% of its life, pops
     * from 60% to full size over the first 12%, and fades out over the last 30%. For example, at
     * half life it has risen about 2.14 cells.
     */
    private fun DrawScope.drawCallouts(tm: TextMeasurer, viewportHeight: Float) {
        for (c in fx.callouts) {
            val p = c.t / c.dur
            val y = (1f - (1f - min(1f, 1.4f * p)).let { it * it * it }) * 2.2f
            val pop = if (p < 0.12f) 0.6f + 0.4f * (p / 0.12f) else 1f
            val a = if (p < 0.7f) 1f else 1f - (p - 0.7f) / 0.3f
            val k = scaleAt(c.y)
            val world = mapToScreen(c.x, c.y) - Offset(0f, (y + 2f) * k)
            // The font size follows the perspective cell size but never drops below 14 sp.
            val px = max(1.35f * k * c.size * pop, 14.sp.toPx())
            // White callouts get a cream background; text is always drawn in ink.
            val bg = if (c.color == Color.White) com.soltazo.loomwing.ui.theme.Loom.cream else c.color
            drawPill(tm, c.text, world, px, bg, com.soltazo.loomwing.ui.theme.Loom.ink, a, viewportHeight)
        }
    }

    // ── 屏幕级的盖章 ────────────────────────────────────────────────

    private fun DrawScope.drawStamps(tm: TextMeasurer, mid: Offset, w: Float) {
        // Each screen stamp slams in from 1.8× to 1× over its first 15% and fades over its last
        // 20%. It is rotated by its tilt around `mid` and sized from the view width (66% by 18%).
        for (s in fx.stamps) {
            val p = s.t / s.dur
            val a = if (p < 0.8f) 1f else 1f - (p - 0.8f) / 0.2f
            val slew = if (p < 0.15f) 1.8f - 0.8f * (p / 0.15f) else 1f
            rotate(s.tilt, pivot = mid) {
                scale(slew, slew, pivot = mid) {
                    val sw = w * 0.66f; val sh = w * 0.18f
                    val at = Offset(mid.x - sw / 2f, mid.y - sh / 2f)
                    val rr = CornerRadius(0.30f * sh)
                    // Layers: an ink shadow 10 px lower, an ink body, a cream face inset 7 px, a
                    // dashed border in the stamp colour inset 16 px, then the outlined text.
                    drawRoundRect(com.soltazo.loomwing.ui.theme.Loom.ink.copy(alpha = a),
                        topLeft = Offset(at.x, at.y + 10f), size = Size(sw, sh), cornerRadius = rr)
                    drawRoundRect(com.soltazo.loomwing.ui.theme.Loom.ink.copy(alpha = a),
                        topLeft = at, size = Size(sw, sh), cornerRadius = rr)
                    drawRoundRect(com.soltazo.loomwing.ui.theme.Loom.cream.copy(alpha = a),
                        topLeft = Offset(at.x + 7f, at.y + 7f), size = Size(sw - 14f, sh - 14f),
                        cornerRadius = CornerRadius(0.26f * sh))
                    drawRoundRect(s.color.copy(alpha = a),
                        topLeft = Offset(at.x + 16f, at.y + 16f), size = Size(sw - 32f, sh - 32f),
                        cornerRadius = CornerRadius(0.20f * sh),
                        style = Stroke(width = 5f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(16f, 10f), 0f)))
                    drawOutlined(tm, s.text, mid, 0.50f * sh, s.color, a)
                }
            }
        }
    }

    /** 教学手势：一只手套沿示范路径从风筝旁移过，路径带箭头 */
    private fun DrawScope.drawHand(t: Float) {
        val mode = hint
        if (mode == 0) return
        // Sizes are designed for a 1080 px wide view and scale with the actual width.
        val u = size.width / 1080f
        val ink = com.soltazo.loomwing.ui.theme.Loom.ink
        val cycle = 1500f
        val p = (t % cycle) / cycle

        // 示范路径
        val path = if (mode == 1) listOf(
            kiteScreen + Offset(80f * u, 170f * u),
            kiteScreen + Offset(80f * u, -300f * u),
        ) else listOf(
            kiteScreen + Offset(90f * u, 60f * u),
            kiteScreen + Offset(280f * u, 60f * u),
            kiteScreen + Offset(280f * u, 300f * u),
        )

        Path().apply {
            moveTo(path[0].x, path[0].y)
            for (i in 1 until path.size) lineTo(path[i].x, path[i].y)
        }.let { trail ->
            drawPath(trail, ink.copy(alpha = 0.7f),
                style = Stroke(width = 16f * u, cap = StrokeCap.Round, join = StrokeJoin.Round))
            drawPath(trail, Color.White,
                style = Stroke(width = 9f * u, cap = StrokeCap.Round, join = StrokeJoin.Round,
                    pathEffect = PathEffect.dashPathEffect(
                        floatArrayOf(26f * u, 18f * u), -t * 0.08f)))
        }

        val tip = path.last()
        val prev = path[path.size - 2]
        val ang = atan2(tip.y - prev.y, tip.x - prev.x)
        // Only the arrowhead is rotated to the last segment's direction. The canvas and draw size
        // are restored in `finally`, so the rotation does not affect the glove.
        drawContext.canvas.let {
            val dc = drawContext; val size0 = dc.size
            dc.canvas.save()
            try {
                dc.transform.rotate(Math.toDegrees(ang.toDouble()).toFloat(), tip)
                Path().apply {
                    moveTo(tip.x + 26f * u, tip.y)
                    lineTo(tip.x - 14f * u, tip.y - 24f * u)
                    lineTo(tip.x - 14f * u, tip.y + 24f * u)
                    close()
                }.let {
                    drawPath(it, ink, style = Stroke(width = 9f * u, join = StrokeJoin.Round))
                    drawPath(it, Color.White)
                }
            } finally {
                dc.canvas.restore()
                dc.size = size0
            }
        }

        // 沿路径按 ease-out 移动
        val travel = ((p - 0.15f) / 0.6f).coerceIn(0f, 1f)
        val eased = 1f - (1f - travel) * (1f - travel)
        var at = path[0]
        var total = 0f
        for ((a, b) in path.zipWithNext()) total += Math.hypot(b.x - a.x.toDouble(), b.y - a.y.toDouble()).toFloat()
        var left = eased * total
        for ((a, b) in path.zipWithNext()) {
            val len = Math.hypot(b.x - a.x.toDouble(), b.y - a.y.toDouble()).toFloat()
            if (left <= len) { at += (b - a) * (left / len); break }
            left -= len
            at = b
        }
        // The glove fades in over the first 10% of the cycle and out over the last 15%.
        val alpha = when {
            p < 0.10f -> p / 0.10f
            p > 0.85f -> (1f - p) / 0.15f
            else -> 1f
        }
        // Scale is 0.85 before and after the press window; between 10% and 20% of the cycle it
        // jumps to 1 and shrinks back to 0.85.
        val pressed = if (p in 0.10f..0.20f) 1f - ((p - 0.10f) / 0.10f) * 0.15f else 0.85f
        drawGlove(at + Offset(10f * u, 40f * u), 1.15f * (1f * u * pressed), alpha)
    }

    /** 手套：指尖朝上，带两条阴影缝和袖口 */
    private fun DrawScope.drawGlove(o: Offset, s: Float, alpha: Float) {
        // All three glove parts are outlined first and then filled, so the fills cover the
        // outlines where the parts overlap.
        val ink = com.soltazo.loomwing.ui.theme.Loom.ink.copy(alpha = alpha)
        val fill = Color.White.copy(alpha = alpha)
        val shade = Color(0xFFDCD3E6).copy(alpha = alpha)
        Path().apply {
            addRoundRect(RoundRect(o.x - 15f * s, o.y - 40f * s, o.x + 15f * s, o.y + 40f * s, 15f * s, 15f * s))
        }.let { finger ->
            Path().apply { addRoundRect(RoundRect(o.x - 20f * s, o.y + 10f * s, o.x + 62f * s, o.y + 96f * s, 30f * s, 30f * s)) }.let { palm ->
                Path().apply { addRoundRect(RoundRect(o.x - 46f * s, o.y + 30f * s, o.x - 6f * s, o.y + 62f * s, 16f * s, 16f * s)) }.let { thumb ->
                    for (pth in listOf(thumb, palm, finger)) drawPath(pth, ink, style = Stroke(width = 9f * s, join = StrokeJoin.Round))
                    for (pth in listOf(thumb, palm, finger)) drawPath(pth, fill)
                }
            }
        }
        // 两条指缝
        drawLine(shade, Offset(o.x + 20f * s, o.y + 24f * s), Offset(o.x + 20f * s, o.y + 52f * s), strokeWidth = 6f * s, cap = StrokeCap.Round)
        drawLine(shade, Offset(o.x + 40f * s, o.y + 24f * s), Offset(o.x + 40f * s, o.y + 52f * s), strokeWidth = 6f * s, cap = StrokeCap.Round)
        // 袖口
        drawRoundRect(com.soltazo.loomwing.ui.theme.Loom.kite.copy(alpha = alpha), Offset(o.x - 18f * s, o.y + 90f * s), Size(82f * s, 22f * s), CornerRadius(8f * s))
        drawRoundRect(ink, Offset(o.x - 18f * s, o.y + 90f * s), Size(82f * s, 22f * s), CornerRadius(8f * s), style = Stroke(width = 7f * s))
    }
}
