/*
 * Renders a usage-history panel from two states the caller owns: a header row, then either a
 * spinner, an empty-state message, or one entry per (time, file) pair. Reading each MutableState's
 * value during composition makes the panel recompose when the caller changes it.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * OCR 文本库「使用历史」：加载中 / 空态 / (时间, 文件) 列表。
 */
internal class OcrUsagesContent(
  private val usagesLoading: MutableState<Boolean>,
  private val usages: MutableState<List<Pair<String, String>>>,
) {
  /**
   * Being an operator invoke, a held instance is drawn by calling it like a composable function,
   * e.g. content().
   */
  @Composable
  operator fun invoke() {
    Column(modifier = Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
      Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        Icon(Icons.Filled.History, contentDescription = null, modifier = Modifier.size(12.dp), tint = MelvaNiaTheme.textMuted)
        Text("使用历史", color = MelvaNiaTheme.textSecondary, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
      }
      when {
        // Loading is checked first, so the spinner replaces the list even while an older non-empty
        // list is still held.
        usagesLoading.value ->
          CircularProgressIndicator(modifier = Modifier.size(16.dp), color = MelvaNiaTheme.primary, strokeWidth = 2.dp)
        usages.value.isEmpty() ->
          Text("还没有使用过（插入正文后会记录）", color = MelvaNiaTheme.textMuted, fontSize = 11.sp)
        else -> for ((time, p) in usages.value) {
          // The pair's first value is the time line and the second the file line; an empty file
          // value shows a placeholder, and a long name is cut to one line with an ellipsis.
          Column {
            Text(time, color = MelvaNiaTheme.textMuted, fontSize = 10.5.sp)
            Text(
              p.ifEmpty { "（未知文件）" },
              color = MelvaNiaTheme.textSecondary, fontSize = 11.sp,
              maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
          }
        }
      }
    }
  }
}
