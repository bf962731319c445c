/*
 * Draws the foreshadowing timeline screen as one Compose column: a header, a horizontally
 * scrollable swimlane chart, an overflow note and a colour legend. The three hook lists each play
 * a separate role. Only displayHooks becomes rows, plantedHooks only supplies the header count,
 * and hooks.value only drives the overflow note. Reading currentChapter.intValue during
 * composition makes the axis label and every row recompose when the chapter changes. Tapping a row
 * sends that hook's id up through openHook.
 */
package com.melvania.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun StoryTimelineLanes(
    displayHooks: List<StoryHookInfo>,
    plantedHooks: List<StoryHookInfo>,
    currentChapter: MutableIntState,
    maxCh: Int,
    openHook: (String) -> Unit,
    hooks: MutableState<List<StoryHookInfo>>,
) {
    Column(Modifier.padding(16.dp)) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The count comes from plantedHooks, not displayHooks, so it can differ from the
            // number of lanes drawn below.
            Text("在途伏笔 ${plantedHooks.size} 条", color = MelvaNiaTheme.textPrimary, fontSize = 14.5.sp, fontWeight = FontWeight.Bold)
            Text("X 轴 = 章节号", color = MelvaNiaTheme.textMuted, fontSize = 12.sp)
        }
        Spacer(Modifier.height(14.dp))
        // The empty-state hint sits above the chart rather than replacing it, so the axis and grid
        // line still render with no lanes under them.
        if (displayHooks.isEmpty()) {
            Text(
                "还没有在途的伏笔。回上一页点「记一条伏笔」，这里就会出现它的泳道。",
                color = MelvaNiaTheme.textMuted, fontSize = 12.sp,
                modifier = Modifier.padding(vertical = 18.dp, horizontal = 0.dp)
            )
        }
        val swimlaneScroll = rememberScrollState()
        // The inner column has a fixed width of 380 + 72 + 30 = 482dp, which can be wider than the
        // screen, so the box scrolls sideways instead of squeezing the track.
        Box(Modifier.fillMaxWidth().horizontalScroll(swimlaneScroll)) {
            val trackWidth = 380.dp
            val labelWidth = 72.dp
            Column(
                Modifier
                    .width(trackWidth + labelWidth + 30.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // Tick axis
                Row(
                    Modifier
                        .padding(start = labelWidth)
                        .width(trackWidth),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    // These are fixed labels that SpaceBetween spreads evenly across trackWidth,
                    // and the current-chapter label is pinned to the right end.
                    Text("0", color = MelvaNiaTheme.textMuted, fontSize = 11.sp)
                    Text("20", color = MelvaNiaTheme.textMuted, fontSize = 11.sp)
                    Text("40", color = MelvaNiaTheme.textMuted, fontSize = 11.sp)
                    Text(
                        "当前 ${currentChapter.intValue}",
                        color = Color(0xFF3B82F6),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                // Horizontal grid line
                Box(
                    Modifier
                        .padding(start = labelWidth)
                        .width(trackWidth)
                        .height(1.dp)
                        .background(MelvaNiaTheme.borderGlass)
                )

                // Every lane receives the same chapter, maxCh and widths, so all lanes share one
                // horizontal scale. The click lambda captures h, so each row opens its own hook.
                for (h in displayHooks) {
                    SwimlaneRow(h, currentChapter.intValue, maxCh, labelWidth, trackWidth) {
                        openHook(h.id)
                    }
                }
            }
        }
        // The overflow count uses the full hooks list minus 14, independent of displayHooks. For
        // example, 20 hooks gives a note of 6 hidden, and 14 or fewer hides the note.
        if (hooks.value.size - 14 > 0) {
            Spacer(Modifier.height(8.dp))
            Text(
                "还有 ${hooks.value.size - 14} 条未显示，可前往列表查看全部",
                color = MelvaNiaTheme.textMuted, fontSize = 11.sp
            )
        }
        Spacer(Modifier.height(14.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The legend colours are meant to match the ones lanes use for hook states, and the
            // third item passes true to draw the planned-chapter marker style.
            LegendItem(MelvaNiaTheme.emerald, "已回收")
            LegendItem(MelvaNiaTheme.amber, "悬置中")
            LegendItem(MelvaNiaTheme.textMuted, "计划回收章", true)
        }
    }
}
