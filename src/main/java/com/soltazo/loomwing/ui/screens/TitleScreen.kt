/*
 * Shows a title screen in which a sky scene builds up, the app name drops in letter by letter with
 * a bouncing landing, and a pulsing tap prompt appears last. One Animatable progress value,
 * running from 0 to 1, drives every stage. Each stage reads it inside a graphicsLayer lambda, so
 * frames update without recomposing the layout. A tap anywhere calls onBegin through rememberTap
 * at any point in the animation.
 */
package com.soltazo.loomwing.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.soltazo.loomwing.R
import com.soltazo.loomwing.audio.Sfx
import com.soltazo.loomwing.audio.Sound
import com.soltazo.loomwing.core.LOOMS_PER_CHAPTER
import com.soltazo.loomwing.data.SaveData
import com.soltazo.loomwing.ui.Display
import com.soltazo.loomwing.ui.Glyph
import com.soltazo.loomwing.ui.HeroKite
import com.soltazo.loomwing.ui.LocalReduceMotion
import com.soltazo.loomwing.ui.LocalSound
import com.soltazo.loomwing.ui.SkyScene
import com.soltazo.loomwing.ui.Tag
import com.soltazo.loomwing.ui.rememberClock
import com.soltazo.loomwing.ui.rememberTap
import com.soltazo.loomwing.ui.theme.Loom
import com.soltazo.loomwing.ui.theme.look
import kotlin.math.sin

/** 弾む（バウンス）ようなイージング。 */
private fun backOut(t: Float): Float {
    // At t = 0.5 the curve gives about 1.088, so a letter grows past full size before settling at
    // exactly 1 when t = 1. At t = 0 it gives 0.
    val c = 1.70158f
    val x = t - 1f
    return 1f + (c + 1f) * x * x * x + c * x * x
}

/**
 * タイトル画面。
 *
 * 進行（[beat] は 0→1）:
 *  - 0→0.45: 世界が立ち上がる
 *  - 0.38→: タイトルが1文字ずつ弾んで着地
 *  - 0.90: 「タップしてはじめる」が灯り、ゆっくり脈動する
 *
 * 画面のどこをタップしても始まる。
 */
@Composable
fun TitleScreen(save: SaveData, onBegin: () -> Unit) {
    val reduce = LocalReduceMotion.current
    val sound = LocalSound.current
    // Under reduced motion, progress starts at 1 so every stage is finished from the first frame,
    // and the effect below plays no sounds.
    val beat = remember { Animatable(if (reduce) 1f else 0f) }
    val clock = rememberClock()
    val title = stringResource(R.string.app_name)

    // Keyed on Unit, so the sequence runs once per entry into the composition and not on each
    // recomposition.
    LaunchedEffect(Unit) {
        if (reduce) return@LaunchedEffect
        sound?.play(Sfx.RISE)
        // The first linear leg reaches 0.62 after 1500 ms, and the stamp sound plays then. By that
        // point the first two letters have landed, at 0.58 and 0.61.
        beat.animateTo(0.62f, tween(1500, easing = LinearEasing))
        sound?.play(Sfx.STAMP)
        beat.animateTo(1f, tween(900, easing = LinearEasing))
    }

    val begin = rememberTap { onBegin() }
    val loom = save.nextLoom
    val chapter = look(loom / LOOMS_PER_CHAPTER)

    Box(
        modifier = Modifier.fillMaxSize().clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = null,
            role = Role.Button,
            onClick = begin,
        ),
        contentAlignment = Alignment.TopStart,
    ) {
        // Maps progress 0 to 0.45 onto 0 to 1 and then holds at 1. For example, progress 0.225
        // gives 0.5.
        SkyScene(
            look = chapter,
            hero = HeroKite(0.5f, 0.30f, 1.25f),
            rise = { (beat.value / 0.45f).coerceAtMost(1f) },
        )

        Column(
            modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(24.dp),
            verticalArrangement = Arrangement.Bottom,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // ── タイトル（1文字ずつ弾んで着地） ──
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                // Left-to-right is forced so that index i matches the letter's position from the
                // left. This keeps the stagger running left to right in any locale.
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Center) {
                    title.forEachIndexed { i, ch ->
                        Display(
                            ch.toString(),
                            modifier = Modifier.graphicsLayer {
                                // Each letter starts 0.03 after the previous one and takes 0.20 of
                                // progress. Letter 0 moves from 0.38 to 0.58, and letter 2 from
                                // 0.44 to 0.64.
                                val tt = ((beat.value - 0.38f - i * 0.03f) / 0.20f).coerceIn(0f, 1f)
                                val s = if (tt <= 0f) 0f else backOut(tt)
                                // A letter stays invisible until its window opens, then is fully
                                // opaque. The entrance comes from scale and drop, not from a fade.
                                alpha = if (tt > 0f) 1f else 0f
                                scaleX = s; scaleY = s
                                // At tt = 0 the letter sits 60 dp above its slot, at tt = 0.5 it
                                // is 30 dp above, and at tt = 1 it rests in place.
                                translationY = (1f - tt) * -60.dp.toPx()   // 上から降ってくる
                            },
                            style = MaterialTheme.typography.displayLarge,
                        )
                    }
                }
            }

            // ── タップしてはじめる（遅れて灯り、呼吸する） ──
            val startLabel = stringResource(R.string.tap_to_begin)
            Tag(
                startLabel,
                modifier = Modifier
                    .padding(top = 18.dp, bottom = 40.dp)
                    .graphicsLayer {
                        // The prompt switches on at once rather than fading in. Progress passes
                        // 0.9 about 660 ms into the 900 ms second leg.
                        val a = if (beat.value < 0.9f) 0f else 1f
                        alpha = a
                        // 緩慢な呼吸
                        val pulse = 1f + 0.05f * sin(clock.value * 0.006f)
                        scaleX = pulse; scaleY = pulse
                    },
                color = Loom.cream,
                icon = Glyph.PLAY,
                iconColor = Loom.kite,
            )
        }
    }
}
