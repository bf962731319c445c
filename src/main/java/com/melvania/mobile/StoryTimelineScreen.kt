/*
 * Loads a workspace's current chapter and hooks once, then derives a resolve-rate summary and a
 * timeline of at most 14 hooks. StoryTimelineScreen picks the hooks to show and the widest
 * chapter, SwimlaneRow maps chapters to positions on a fixed-width track, and LegendItem draws the
 * matching colour keys. Tapping a lane opens the hook ledger with that hook's id, which the ledger
 * uses to highlight its card.
 */
package com.melvania.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 一条伏笔的泳道：左侧名字，轨道上从埋下章画到回收章（未回收画到当前章），计划回收章画一道竖线。 */
@Composable
internal fun SwimlaneRow(h: StoryHookInfo, currentChapter: Int, maxCh: Int, labelWidth: Dp, trackWidth: Dp, onClick: () -> Unit) {
    // span is at least 1, so an empty workspace never divides by zero. x() clamps a chapter into
    // 0..maxCh and scales it: with maxCh 50 and a 380dp track, chapter 20 lands at 152dp.
    val span = maxCh.coerceAtLeast(1).toFloat()
    fun x(ch: Int) = trackWidth * (ch.coerceIn(0, maxCh) / span)
    val start = h.plantedChapter ?: 0
    // An unresolved bar runs to the current chapter, but never ends before its start: planted at
    // 30 with the current chapter at 25 gives an end of 30.
    val end = h.resolvedChapter ?: currentChapter.coerceAtLeast(start)
    Row(Modifier.clickable(onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
        Text(h.title, Modifier.width(labelWidth), color = MelvaNiaTheme.textSecondary, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Box(Modifier.width(trackWidth).height(14.dp)) {
            // The 6dp minimum keeps a bar that starts and ends in the same chapter visible.
            Box(Modifier.offset(x = x(start)).width((x(end) - x(start)).coerceAtLeast(6.dp)).height(8.dp).align(Alignment.CenterStart)
                .background(if (h.status == "resolved") MelvaNiaTheme.emerald else MelvaNiaTheme.amber, RoundedCornerShape(4.dp)))
            h.dueChapter?.let { Box(Modifier.offset(x = x(it)).width(2.dp).height(14.dp).background(MelvaNiaTheme.textMuted)) }
        }
        // "…" stands in for the end chapter while the hook is unresolved.
        Text(" 第${start}→${h.resolvedChapter ?: "…"}章", color = MelvaNiaTheme.textMuted, fontSize = 10.sp)
    }
}

@Composable
internal fun LegendItem(color: Color, label: String, dashed: Boolean = false) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // The dashed variant draws the same thin vertical bar as the due-chapter marker; the other
        // variant draws a bordered, half-filled square like the bars.
        Box(if (dashed) Modifier.size(width = 2.dp, height = 12.dp).background(color)
            else Modifier.size(10.dp).border(1.dp, color, RoundedCornerShape(2.dp)).background(color.copy(alpha = 0.6f)))
        Text(label, color = MelvaNiaTheme.textMuted, fontSize = 11.sp)
    }
}

/** 伏笔时间轴：回收率统计卡 + 按章节的泳道（最多 14 条），点泳道进伏笔台账并高亮那条。 */
@Composable
fun StoryTimelineScreen(wsId: String, wsName: String, nav: Nav) {
    val hooks = remember { mutableStateOf<List<StoryHookInfo>>(emptyList()) }
    val currentChapter = remember { mutableIntStateOf(0) }
    val error = remember { mutableStateOf<String?>(null) }
    // On failure only the error is set, so hooks stays empty and the lanes show their empty hint.
    LaunchedEffect(wsId) {
        try {
            val (ch, list) = io { loadChapterAndHooks(wsId) }
            currentChapter.intValue = ch
            hooks.value = list
        } catch (e: Exception) { error.value = "读取失败：${e.friendlyError()}" }
    }
    PageScaffold("时间轴 · $wsName", onBack = { nav.back() }) {
        androidx.compose.foundation.layout.Column(Modifier.verticalScroll(rememberScrollState()).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            error.value?.let { Text(it, color = MelvaNiaTheme.rose, fontSize = 12.sp) }
            val all = hooks.value
            val resolved = all.filter { it.status == "resolved" }
            val abandoned = all.filter { it.status == "abandoned" }
            val planted = all.filter { it.status == "planted" }
            // Every hook except planned ones counts as laid, abandoned ones included. The rate
            // truncates: 3 resolved out of 8 laid gives 37.
            val laid = all.filter { it.status != "planned" }
            GlassCard(pad = 0) {
                StoryHookSummary(laid, resolved, abandoned, planted, if (laid.isEmpty()) 0 else resolved.size * 100 / laid.size)
            }
            // Only planted and resolved hooks get lanes. A missing planted chapter sorts as 0, and
            // anything after the first 14 is cut.
            val display = (planted + resolved).sortedBy { it.plantedChapter ?: 0 }.take(14)
            // The axis spans the largest chapter among the shown hooks and the current chapter,
            // with a floor of 1. With no lanes and a current chapter of 0, this gives 1.
            val maxCh = (display.flatMap { listOfNotNull(it.plantedChapter, it.dueChapter, it.resolvedChapter) } + currentChapter.intValue)
                .maxOrNull()?.coerceAtLeast(1) ?: 1
            GlassCard(pad = 0) {
                // plantedHooks only feeds the lane header's count; hooks lets the lanes count what
                // was left out.
                StoryTimelineLanes(display, planted, currentChapter, maxCh,
                    openHook = { nav.go(Screen.StoryHooks(wsId, wsName, it)) }, hooks = hooks)
            }
        }
    }
}
