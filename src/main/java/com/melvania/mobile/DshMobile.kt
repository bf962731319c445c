/*
 * Draws an animated ocean backdrop and a draggable mascot widget that shows today's usage quota.
 * The background runs one infinite phase animation that shifts three filled sine-wave bands over a
 * vertical gradient. The widget decodes a downsampled mascot image off the main thread, polls
 * Api.agentUsageToday and shows the remaining and spent amounts, or a loading or failure line. Its
 * resting place is a side flag plus a vertical fraction, read from Api when the widget first
 * composes and written back only when a drag ends; during a drag, absolute pixel offsets take
 * over.
 */
package com.melvania.mobile

import android.graphics.BitmapFactory
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject
import kotlin.math.roundToInt
import kotlin.math.sin

@Composable internal fun DshOceanBackground() {
    val transition = rememberInfiniteTransition(label = "ocean")
    // Phase sweeps linearly from 0 to 2π over 16 seconds and then restarts; because sin has period
    // 2π, the restart shows no jump.
    val phase by transition.animateFloat(0f, (Math.PI * 2).toFloat(), infiniteRepeatable(tween(16_000, easing = LinearEasing), RepeatMode.Restart), label = "waves")
    Canvas(Modifier.fillMaxSize()) {
        drawRect(Brush.verticalGradient(listOf(Color(0xFF6CB6C9), Color(0xFF317893), Color(0xFF123C60))))
        // Three wave bands; the middle one moves in the opposite direction.
        listOf(0.72f, 0.80f, 0.88f).forEachIndexed { index, baseline ->
            val path = Path().apply {
                moveTo(0f, size.height * baseline)
                // Steps 0 to 40 give 41 points from x = 0 to the full width, and radians covers
                // exactly one period, so each band shows one wavelength across the canvas.
                for (step in 0..40) {
                    val x = size.width * step / 40
                    val radians = step / 40f * (Math.PI * 2).toFloat()
                    val wave = sin(radians + phase * if (index == 1) -1 else 1)
                    // Amplitude is 2.5% of the height, so the band at baseline 0.88 swings between
                    // 0.855 and 0.905 of the height.
                    lineTo(x, size.height * (baseline + 0.025f * wave))
                }
                // Running down to both bottom corners closes the shape, so everything below the
                // wave line is filled.
                lineTo(size.width, size.height); lineTo(0f, size.height); close()
            }
            // Alpha rises per band (0.16, 0.195, 0.23), and later bands paint over earlier ones.
            drawPath(path, Color(0xFFC1F1FA).copy(alpha = 0.16f + index * 0.035f))
        }
    }
}

@Composable internal fun DshWhaleWidget(modifier: Modifier = Modifier, onOpenUsage: () -> Unit) {
    val context = LocalContext.current
    // inSampleSize 4 decodes at a quarter of the width and height; if decoding returns null,
    // mascot stays null and the image, with its tap and drag handlers, is never shown.
    val mascot by produceState<ImageBitmap?>(null) { value = withContext(Dispatchers.IO) { context.assets.open("dsh-whale-mascot.png").use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = 4 }) }?.asImageBitmap() } }
    var usage by remember { mutableStateOf<JSONObject?>(null) }
    var failed by remember { mutableStateOf(false) }
    var refresh by remember { mutableIntStateOf(0) }
    // Saved dock values are read once through remember; later changes in Api are not picked up.
    var dockLeft by remember { mutableStateOf(Api.dshWhaleLeft) }
    var dockY by remember { mutableFloatStateOf(Api.dshWhaleY) }
    var dragging by remember { mutableStateOf(false) }
    var dragX by remember { mutableFloatStateOf(0f) }; var dragY by remember { mutableFloatStateOf(0f) }
    // Polls today's usage every minute; restarted when the mascot is tapped.
    LaunchedEffect(refresh) {
        // CancellationException is rethrown so the loop stops when the widget leaves composition
        // or refresh changes; a new loop then fetches at once. Any other error clears usage and
        // sets failed.
        while (true) { try { usage = withContext(Dispatchers.IO) { Api.agentUsageToday() }; failed = false } catch (e: CancellationException) { throw e } catch (e: Exception) { usage = null; failed = true }; delay(60_000) }
    }
    BoxWithConstraints(modifier) {
        val density = LocalDensity.current
        // maxX is the rightmost offset that keeps the 132 dp column inside; containers that are
        // too small give 0 instead of a negative value.
        val maxX = with(density) { (maxWidth - 132.dp).toPx() }.coerceAtLeast(0f)
        val maxY = with(density) { (maxHeight - 144.dp).toPx() }.coerceAtLeast(0f)
        val x = if (dragging) dragX else if (dockLeft) 0f else maxX
        // dockY is a fraction of maxY, so the position follows size changes: 0.5 with maxY of 600
        // px places the widget at 300 px.
        val y = if (dragging) dragY else dockY * maxY
        Column(Modifier.offset { IntOffset(x.roundToInt(), y.roundToInt()) }.width(132.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Surface(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).clickable(onClick = onOpenUsage), shape = RoundedCornerShape(14.dp), color = Color(0xFFF7FDFF).copy(alpha = .95f)) {
                Column(Modifier.border(1.dp, Color(0xFF84BFD7), RoundedCornerShape(14.dp)).padding(7.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("云端助手 · 今日额度", color = Color(0xFF214C6D), fontSize = 10.sp, textAlign = TextAlign.Center)
                    // A loaded result wins; without one, failed picks the error text over the
                    // loading text.
                    Text(usage?.let { if (it.optBoolean("unlimited")) "不限额度" else "剩余 ${fmtPoints(it.optDouble("remainingCny", 0.0))}" } ?: if (failed) "额度暂不可用" else "正在读取…", color = Color(0xFF214C6D), fontSize = 11.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                    usage?.let { Text("已用 ${fmtPoints(it.optDouble("costCny", 0.0))}", color = Color(0xFF214C6D), fontSize = 10.sp) }
                }
            }
            // Dragging moves the mascot freely; on release it docks to the nearer side and the position is saved.
            mascot?.let { Image(bitmap = it, contentDescription = "鲸鱼挂件，拖动可移动，点击刷新额度", modifier = Modifier.size(76.dp).clickable { refresh++ }.pointerInput(maxX, maxY, dockLeft, dockY) {
                // Drag start seeds from the displayed position, so the widget does not jump. On
                // release, with maxX 400 and dragX 150, it docks left. Cancel drops the drag
                // without saving. The pointerInput keys restart detection when bounds or dock
                // change, so the handlers see the current x and y.
                detectDragGestures(onDragStart = { dragX = x; dragY = y; dragging = true }, onDrag = { change, amount -> change.consume(); dragX = (dragX + amount.x).coerceIn(0f, maxX); dragY = (dragY + amount.y).coerceIn(0f, maxY) }, onDragEnd = { dockLeft = dragX < maxX / 2; dockY = if (maxY > 0) dragY / maxY else 0f; Api.dshWhaleLeft = dockLeft; Api.dshWhaleY = dockY; dragging = false }, onDragCancel = { dragging = false })
            }) }
        }
    }
}
