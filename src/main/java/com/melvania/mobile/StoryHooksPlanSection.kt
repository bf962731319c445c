/*
 * Renders a compact card for the planned thrill points held in shared mutable state: a header with
 * the count, an optional error line, up to six entries, an overflow note or an empty-state hint,
 * and two action buttons. It reads thrillPlan and thrillPlanError on each recomposition. Its only
 * writes set editingThrillPlan or checkingPlan to true, so the holder of those states decides what
 * opens.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class StoryHooksPlanSection(
    private val thrillPlan: MutableState<List<PlannedThrill>>,
    private val thrillPlanError: MutableState<String?>,
    private val editingThrillPlan: MutableState<Boolean>,
    private val checkingPlan: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("爽点计划（${thrillPlan.value.size} 条）", color = MelvaNiaTheme.textPrimary,
                fontSize = 13.5.sp, fontWeight = FontWeight.Bold)
            thrillPlanError.value?.let {
                Text(it, color = MelvaNiaTheme.rose, fontSize = 11.sp)
            }
            // Only the first six entries are listed; an entry whose chapter is null shows a
            // placeholder label instead of a chapter number.
            thrillPlan.value.take(6).forEach { t ->
                Text(
                    "${t.chapter?.let { "第 $it 章" } ?: "章号待定"} · ${t.kind}·${t.level}：${t.note}",
                    color = MelvaNiaTheme.textSecondary, fontSize = 11.5.sp, lineHeight = 16.sp
                )
            }
            // With nine entries, for example, six are listed and this line reports the remaining
            // 3.
            if (thrillPlan.value.size > 6) {
                Text("……还有 ${thrillPlan.value.size - 6} 条", color = MelvaNiaTheme.textMuted, fontSize = 11.sp)
            }
            // The hint appears only when the list is empty and no error is set, so an error
            // message is never paired with it.
            if (thrillPlan.value.isEmpty() && thrillPlanError.value == null) {
                Text("安排各章的爽点，写作时可以随时查看。", color = MelvaNiaTheme.textMuted, fontSize = 11.sp)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Neither button sets its flag back to false; this class only raises it.
                TextButton(onClick = { editingThrillPlan.value = true }) {
                    Text("编辑爽点")
                }
                TextButton(onClick = { checkingPlan.value = true }) {
                    Text("爽点检查")
                }
            }
        }
    }
}
