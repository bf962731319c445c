package com.melvania.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun SettlementContent(settlement: ParsedSettlement, selectedChapter: MutableIntState) {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.CheckCircle, null, tint = MelvaNiaTheme.emerald, modifier = Modifier.size(18.dp))
            // The chapter stated in the file takes precedence over the selected one.
            Text("第 ${settlement.chapter ?: selectedChapter.intValue} 章结算结果", color = MelvaNiaTheme.emerald, fontSize = 14.5.sp, fontWeight = FontWeight.Bold)
        }
        // Warns only when the file names a chapter that differs from the selection; a null chapter
        // never warns, because the header falls back to the selection.
        if (settlement.chapter != null && settlement.chapter != selectedChapter.intValue) {
            Spacer(Modifier.height(6.dp))
            Text("⚠ 文件里标的是第 ${settlement.chapter} 章，和你选的第 ${selectedChapter.intValue} 章不一致，写回前请确认", color = Color(0xFFB45309), fontSize = 12.sp, lineHeight = 17.sp)
        }
        Spacer(Modifier.height(8.dp))
        // A blank or whitespace-only summary shows a placeholder.
        Text("剧情摘要：" + settlement.summary.ifBlank { "（云端助手没有给摘要）" }, color = MelvaNiaTheme.textPrimary, fontSize = 12.5.sp, lineHeight = 18.sp)
        Spacer(Modifier.height(8.dp))
        Text("+${settlement.newHooks.size} 条新伏笔候选 · ${settlement.upsertCount} 处伏笔变动 · ${settlement.mentionCount} 处提及 · ${settlement.canonCount} 条设定变更 · ${settlement.thrills.size} 个爽点", color = MelvaNiaTheme.textSecondary, fontSize = 12.sp, lineHeight = 17.sp)
        // Only the first five hooks get rows, while the count line shows the full total: seven
        // hooks read "+7" above five rows.
        settlement.newHooks.take(5).forEach { Spacer(Modifier.height(3.dp)); Text("新伏笔 · $it", color = MelvaNiaTheme.textMuted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
        // Any level other than 3 or 2, including 0 or out-of-range values, gets the smallest
        // label. Thrills, unlike hooks, are not capped.
        settlement.thrills.forEach { Spacer(Modifier.height(3.dp)); Text("爽点 · ${it.kind}·${when(it.level){3->"大"; 2->"中"; else->"小"}} ${it.note}", color = MelvaNiaTheme.textMuted, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis) }
        Spacer(Modifier.height(10.dp))
        Text("检查结果后，可以在下方逐条勾选，交由托管电脑按桌面端规则写回。", color = MelvaNiaTheme.textMuted, fontSize = 11.5.sp)
    }
}
