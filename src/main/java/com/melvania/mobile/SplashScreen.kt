/*
 * Shows a startup splash that reveals a tinted mark, a title, a subtitle and a status line in
 * stages, then fades out and calls onFinish. A coroutine raises elapsed every 100 ms up to
 * SPLASH_TICKS, and each recomposition turns it into a 0–1 progress t that every element maps
 * through its own start and span. A tap or the end of the ticks sets exiting, which animates the
 * whole column to transparent before onFinish runs.
 */
package com.melvania.mobile

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * 启动页：
 *  - 品牌标记浮现（淡入 + 缩放）
 *  - "青 羽" 标题 + BLUEQUILL 副标
 *  - "正在唤醒云端助手…" 加载行，就绪时切换文案
 * 总时长 ~3.2s（节奏：标记出现→标题→副标→就绪）；点击任意处提前进入。
 */
private const val SPLASH_TICKS = 28 // × 100ms = 2.8s 主动画

@Composable
fun StartupSplash(onFinish: () -> Unit) {
    var elapsed by remember { mutableStateOf(0) }
    var exiting by remember { mutableStateOf(false) }
    // The loop checks exiting on each pass, so a tap ends it within one 100 ms delay, and it then
    // reaches the same fade-out path as a normal finish.
    LaunchedEffect(Unit) {
        while (true) {
            if (exiting) break
            if (elapsed >= SPLASH_TICKS) break
            delay(100)
            elapsed++
        }
        // 额外 360ms 淡出
        exiting = true
        // Waiting 360 ms lets the 320 ms alpha tween reach 0 before onFinish runs.
        delay(360)
        onFinish()
    }

    val alpha by animateFloatAsState(
        targetValue = if (exiting) 0f else 1f,
        animationSpec = tween(320),
        label = "splash-alpha"
    )

    val bg = Color(0xFFF7F7FB)     // 浅色底
    val ink = Color(0xFF8A8A99)    // 副标灰字
    val brand = Color(0xFF2563EB)  // 品牌标记着色

    Box(
        Modifier
            .fillMaxSize()
            .background(bg)
            .clickable { if (!exiting) exiting = true },
        contentAlignment = Alignment.Center
    ) {
        // Worked example: elapsed 14 gives t = 14 / 28 = 0.5.
        val t = (elapsed.toFloat() / SPLASH_TICKS).coerceIn(0f, 1f)
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier.alpha(alpha)
        ) {
            // The mark starts at t 0.02 and is fully shown by t 0.37. At t 0.2, logoIn = 0.18 /
            // 0.35 ≈ 0.51.
            val logoIn = ((t - 0.02f) / 0.35f).coerceIn(0f, 1f)
            Image(
                painter = painterResource(R.drawable.ic_brand_mark),
                contentDescription = null,
                modifier = Modifier
                    .size(108.dp)
                    .graphicsLayer {
                        this.alpha = logoIn
                        // The scale runs from 0.92 to 1.0 as logoIn goes from 0 to 1. At logoIn
                        // 0.51, the scale is about 0.96.
                        val s = 0.92f + 0.08f * logoIn
                        scaleX = s; scaleY = s
                    },
                colorFilter = ColorFilter.tint(brand)
            )

            Spacer(Modifier.height(22.dp))
            // The title fades in from t 0.30 to 0.60. The subtitle below fades in later, from 0.45
            // to 0.75.
            Text(
                "青 羽", color = Color(0xFF1D1D27), fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold, letterSpacing = 6.sp,
                modifier = Modifier.alpha(((t - 0.30f) / 0.30f).coerceIn(0f, 1f))
            )
            Spacer(Modifier.height(6.dp))
            Text(
                "青羽写作 · BLUEQUILL", color = ink, fontSize = 11.sp,
                letterSpacing = 2.sp,
                modifier = Modifier.alpha(((t - 0.45f) / 0.30f).coerceIn(0f, 1f))
            )

            Spacer(Modifier.height(26.dp))
            // The status line fades in from t 0.66 to 0.91.
            val ready = ((t - 0.66f) / 0.25f).coerceIn(0f, 1f)
            // The ready text first appears at elapsed 24 (t ≈ 0.857). At that point the line's
            // alpha is still only about 0.79.
            val loadTxt = if (t > 0.85f) "就绪 · POWERED BY BLUEQUILL" else "正在唤醒云端助手…"
            Text(
                loadTxt, color = Color(0xFF9A9AA8),
                fontSize = 11.5.sp, letterSpacing = 1.sp,
                modifier = Modifier.alpha(ready)
            )
        }
    }
}
