/*
 * Renders a story-hook summary card: a header row with the recovery-rate percentage, a rounded
 * progress bar filled in proportion to that rate, and a line counting total, resolved, abandoned
 * and planted hooks. The caller passes in the already split lists and the rate, and nothing here
 * derives the rate from the lists, so the two can disagree.
 */
package com.melvania.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 伏笔时间线面板里的统计卡：回收率 + 各状态计数。
 */
@Composable
internal fun StoryHookSummary(
    hooks: List<StoryHookInfo>,
    resolvedHooks: List<StoryHookInfo>,
    abandonedHooks: List<StoryHookInfo>,
    plantedHooks: List<StoryHookInfo>,
    recoveryRate: Int,
) {
    Column(modifier = Modifier.padding(18.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("回收率", color = MelvaNiaTheme.textPrimary, fontSize = 14.5.sp, fontWeight = FontWeight.Bold)
            // Prints the integer exactly as given, so a value outside 0..100 appears unclamped
            // even though the bar below is clamped.
            Text("$recoveryRate%", color = MelvaNiaTheme.emerald, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(12.dp))
        // 回收率进度条
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(8.dp)
                .clip(RoundedCornerShape(50))
                .background(MelvaNiaTheme.surfaceCard),
        ) {
            // The fill fraction is recoveryRate / 100 clamped to 0.05..1. For example, 0 gives a
            // 5% sliver, 37 gives 0.37, and 120 is capped at full width.
            Box(
                modifier = Modifier
                    // 至少露出 5% 的宽度
                    .fillMaxWidth((recoveryRate / 100f).coerceIn(0.05f, 1f))
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(50))
                    .background(MelvaNiaTheme.emerald),
            )
        }

        Spacer(Modifier.height(10.dp))
        // Each count is a plain list size. hooks.size is the total and is not checked against the
        // sum of the other three lists.
        Text(
            text = "埋了 ${hooks.size} 条 · 收回 ${resolvedHooks.size} 条 · 放弃 ${abandonedHooks.size} 条 · 在途 ${plantedHooks.size} 条",
            color = MelvaNiaTheme.textSecondary,
            fontSize = 12.sp,
        )
    }
}
