/*
 * Draws a character relationship graph from layout data in a JSON object: "graphs" holds one entry
 * per filter mode, each with nodes, edges and labels already positioned in a 640-unit-wide space.
 * Two remembered states drive the screen: the filter mode and the focused name. Changing the mode
 * clears the focus. A focus fades unrelated nodes and edges on the canvas and lists that
 * character's relations below it. Canvas taps and the name buttons both go through pick, so the
 * same two-tap rule holds for both.
 */
package com.melvania.mobile

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.hypot

@Composable
fun CharacterRelationGraph(details: JSONObject, onOpenCharacter: (String) -> Unit) {
    val graphs = details.optJSONObject("graphs")
    // Without a "graphs" object only this hint is composed: no chips, canvas or lists.
    if (graphs == null) {
        Text("更新电脑端后重新读取作品资料，即可查看关系图。", color = MelvaNiaTheme.textMuted, fontSize = 12.sp)
        return
    }
    // Both states are keyed on details, so a new details object resets the screen to mode "all"
    // with no focus.
    var mode by remember(details) { mutableStateOf("all") }
    var focus by remember(details) { mutableStateOf<String?>(null) }

    // First tap on a character focuses it, a second tap on the focused one opens its card.
    fun pick(name: String) {
        if (focus == name) onOpenCharacter(name) else focus = name
    }

    // If the selected mode has no graph object, an empty one stands in, so the filter chips
    // still show.
    val graph = graphs.optJSONObject(mode) ?: JSONObject()
    // A null array gives an empty list, and entries that are not JSON objects are dropped.
    fun rows(array: JSONArray?): List<JSONObject> =
        array?.let { List(it.length()) { index -> it.optJSONObject(index) }.filterNotNull() }.orEmpty()
    val nodes = rows(graph.optJSONArray("nodes"))
    val edges = rows(graph.optJSONArray("edges"))
    val labels = rows(graph.optJSONArray("labels"))
    val rendered = MelvaNiaTheme.textPrimary
    val muted = MelvaNiaTheme.textMuted
    // A tier string not in this map is drawn in gray, as the node loop shows.
    val tierColor = mapOf(
        "lead" to MelvaNiaTheme.violet,
        "major" to MelvaNiaTheme.cyan,
        "villain" to MelvaNiaTheme.rose,
        "support" to MelvaNiaTheme.primary,
        "group" to MelvaNiaTheme.amber,
    )

    Text("人物关系图", fontWeight = FontWeight.Bold, color = rendered)
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        listOf("all" to "全部", "main" to "主要人物", "settle" to "结算推出").forEach { (key, label) ->
            FilterChip(selected = mode == key, onClick = { mode = key; focus = null }, label = { Text(label) })
        }
    }
    // The return comes after the chips, so the user can still switch modes; nodes are not drawn
    // when there are no edges, even if some exist.
    if (edges.isEmpty()) {
        Text("这个筛选下还没有关系。", color = muted, fontSize = 12.sp)
        return
    }
    Text(
        "实线：成长阶梯 · 虚线：章节结算。点人物筛选，再点一次打开人物卡。",
        color = muted,
        fontSize = 12.sp,
    )
    // The current focus and graph are keys of pointerInput, so the tap handler restarts whenever
    // either changes.
    val selected = focus
    Canvas(
        Modifier.fillMaxWidth().aspectRatio(640f / 560f).pointerInput(graph, selected) {
            detectTapGestures { point ->
                // Graph coordinates are laid out for a 640-wide canvas.
                val scale = size.width / 640f
                // Picks the node nearest the tap in screen pixels; an empty node list gives null.
                val hit = nodes.minByOrNull {
                    hypot(point.x - it.optDouble("x").toFloat() * scale, point.y - it.optDouble("y").toFloat() * scale)
                }
                // The nearest node counts only within 28 scaled units; on a 320-pixel-wide canvas,
                // scale is 0.5 and the hit radius is 14 px. Any other tap clears the focus.
                if (hit != null && hypot(
                        point.x - hit.optDouble("x").toFloat() * scale,
                        point.y - hit.optDouble("y").toFloat() * scale,
                    ) <= 28f * scale
                ) pick(hit.optString("name")) else focus = null
            }
        },
    ) {
        val scale = size.width / 640f
        val active = focus
        // The set holds the focused name plus everyone sharing an edge with it. It is null with no
        // focus. A focused name with no edges gives an empty set, so every node fades, the focused
        // one included.
        val activeEdges = active?.let { value ->
            edges.filter { it.optString("a") == value || it.optString("b") == value }
                .flatMap { listOf(it.optString("a"), it.optString("b")) }.toSet()
        }
        // One Paint is shared by edge labels and node names, so its color is reset before each
        // drawText.
        val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textAlign = Paint.Align.CENTER
            textSize = 13f * scale
        }
        // Edges are drawn before nodes, so circles sit on top of lines.
        edges.forEachIndexed { index, edge ->
            val faded = active != null && edge.optString("a") != active && edge.optString("b") != active
            val color = muted.copy(alpha = if (faded) 0.15f else 0.80f)
            drawLine(
                color = color,
                start = Offset(edge.optDouble("x1").toFloat() * scale, edge.optDouble("y1").toFloat() * scale),
                end = Offset(edge.optDouble("x2").toFloat() * scale, edge.optDouble("y2").toFloat() * scale),
                strokeWidth = 1.5f * scale,
                pathEffect = if (edge.optString("source") == "settle")
                    PathEffect.dashPathEffect(floatArrayOf(4f * scale, 3f * scale)) else null,
            )
            // Labels are paired with edges by index, not by name; an edge with no label at its
            // index draws no text.
            labels.getOrNull(index)?.let {
                labelPaint.color = rendered.copy(alpha = if (faded) 0.15f else 1f).toArgb()
                drawContext.canvas.nativeCanvas.drawText(
                    edge.optString("label"),
                    it.optDouble("x").toFloat() * scale,
                    it.optDouble("y").toFloat() * scale,
                    labelPaint,
                )
            }
        }
        nodes.forEach { node ->
            val name = node.optString("name")
            val faded = activeEdges != null && name !in activeEdges
            val center = Offset(node.optDouble("x").toFloat() * scale, node.optDouble("y").toFloat() * scale)
            val radius = node.optDouble("r").toFloat() * scale
            val color = tierColor[node.optString("tier")] ?: Color.Gray
            val alpha = if (faded) 0.20f else 1f
            // Only the focused node gets an extra outer ring, 5 scaled units beyond its radius.
            if (name == active) drawCircle(color.copy(alpha = alpha), radius + 5f * scale, center, style = Stroke(3f * scale))
            // A translucent fill comes first, then an outline in the fuller alpha.
            drawCircle(color.copy(alpha = if (faded) 0.10f else 0.25f), radius, center)
            drawCircle(color.copy(alpha = alpha), radius, center, style = Stroke(1.5f * scale))
            labelPaint.color = rendered.copy(alpha = if (faded) 0.20f else 1f).toArgb()
            // The name baseline sits 16 scaled units below the circle's bottom edge.
            drawContext.canvas.nativeCanvas.drawText(name, center.x, center.y + radius + 16f * scale, labelPaint)
        }
    }
    // Lists every node of the mode as a button, giving a tap target that does not depend on canvas
    // hit-testing.
    Row(Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.Top) {
        nodes.forEach { node ->
            TextButton(onClick = {
                pick(node.optString("name"))
            }) { Text(node.optString("name")) }
        }
    }
    // The list covers all edges of the current mode that touch the focus; each line shows the
    // other end and the edge label.
    focus?.let { name ->
        Text("$name 的关系", fontWeight = FontWeight.SemiBold)
        edges.filter { it.optString("a") == name || it.optString("b") == name }.forEach { edge ->
            val other = if (edge.optString("a") == name) edge.optString("b") else edge.optString("a")
            Text(
                "$other · ${edge.optString("label")}" + if (edge.isNull("chapter")) "" else " · 第 ${edge.optInt("chapter")} 章",
                color = MelvaNiaTheme.textSecondary,
                fontSize = 12.sp,
            )
        }
    }
    // The hidden count comes from the current mode's graph.
    if (graph.optInt("hidden") > 0) {
        Text(
            "还有 ${graph.optInt("hidden")} 人未画出，关系列表仍可查看。",
            color = MelvaNiaTheme.amber,
            fontSize = 12.sp,
        )
    }
    // The skipped count is read from the top-level details, so it does not change with the mode.
    if (details.optInt("relationSkipped") > 0) {
        Text(
            "有 ${details.optInt("relationSkipped")} 条成长阶梯关系无法识别。",
            color = MelvaNiaTheme.amber,
            fontSize = 12.sp,
        )
    }
}
