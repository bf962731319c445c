/*
 * Shows the report panel of a chapter check, driven entirely by MutableState objects the caller
 * owns and passes in. A button prefills the chapter range and swaps the reports view for the audit
 * view. Below it, one of four states is drawn: a spinner, an error with a retry, an empty hint, or
 * a capped, scrollable list of reports. Tapping a report hands its path to openReport and then
 * hides the reports view. Calling invoke recomposes from whatever those states hold at that
 * moment.
 */
package com.melvania.mobile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

private class BookChaptersScreenContent(
    private val auditFrom: MutableState<String>,
    private val files: List<ChapterFile>,
    private val auditTo: MutableState<String>,
    private val scope: CoroutineScope,
    private val wsId: String,
    private val openReport: (String, String) -> Unit,
    private val showReports: MutableState<Boolean>,
    private val showAudit: MutableState<Boolean>,
    private val reportsLoading: MutableState<Boolean>,
    private val reportsError: MutableState<String?>,
    private val reportNodes: MutableState<List<JSONObject>>,
) {
  @Composable
  operator fun invoke(): Unit {
    Column(
          verticalArrangement = Arrangement.spacedBy(6.dp),
          horizontalAlignment = Alignment.Start,
        ) {
          // Check is read-only: it only produces reports.
          Text(
            "检测只生成报告，不修改正文，也不消耗助手额度。点击报告即可查看。",
            color = MelvaNiaTheme.textSecondary,
            fontSize = 12.sp,
            lineHeight = 17.sp,
          )
          // The range is prefilled from the smallest to the largest ch among files, and both ends
          // fall back to "1" when files is empty; for example, ch values 3, 7 and 5 give "3" to
          // "7". The button is enabled only when at least one file isText.
          TextButton(
            onClick = {
              auditFrom.value = (files.minOfOrNull { it.ch } ?: 1).toString()
              auditTo.value = (files.maxOfOrNull { it.ch } ?: 1).toString()
              showReports.value = false
              showAudit.value = true
            },
            enabled = files.any { it.isText },
          ) { Text("开始检测", color = MelvaNiaTheme.primary) }

          // Loading is checked before error, and error before empty, so an old error message stays
          // hidden while a reload is running.
          if (reportsLoading.value) {
            Row(
              Modifier.fillMaxWidth().padding(vertical = 16.dp),
              horizontalArrangement = Arrangement.Center,
              verticalAlignment = Alignment.Top,
            ) {
              CircularProgressIndicator(
                Modifier.size(22.dp),
                color = MelvaNiaTheme.primary,
                strokeWidth = 2.dp,
              )
            }
          } else if (reportsError.value != null) {
            Text(
              "报告读取失败：${reportsError.value}",
              color = MelvaNiaTheme.amber,
              fontSize = 12.sp,
              lineHeight = 17.sp,
            )
            // Retry passes loadReports the same scope, wsId and state holders that this panel
            // reads.
            TextButton(
              onClick = { loadReports(scope, reportsLoading, reportsError, wsId, reportNodes) },
            ) { Text("重试", color = MelvaNiaTheme.primary) }
          } else if (reportNodes.value.isEmpty()) {
            Text(
              "还没有报告。点击「开始检测」生成第一份报告。",
              color = MelvaNiaTheme.textMuted,
              fontSize = 12.sp,
              lineHeight = 17.sp,
            )
          } else {
            // The height cap of 340dp keeps a long report list scrolling inside the panel instead
            // of stretching the column.
            LazyColumn(
              Modifier.heightIn(max = 340.dp),
              verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
              // Each item reads reportNodes.value by index at composition time, so the list
              // follows whatever list the state currently holds.
              items(reportNodes.value.size) { i ->
                val node = reportNodes.value[i]
                // A node without "path" gives an empty string, and substringAfterLast then returns
                // the whole path; for example, "a/b/report.md" is opened with the title
                // "report.md".
                val path = node.optString("path", "")
                CompactPanel(
                  Modifier.fillMaxWidth().clickable {
                    openReport(path, path.substringAfterLast('/'))
                    showReports.value = false
                  },
                  alignEnd = false,
                ) {
                  Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text(
                      text = humanizeReportName(path),
                      color = MelvaNiaTheme.textSecondary,
                      fontSize = 13.sp,
                    )
                    // A node without "mtime" gives 0L to formatReportTime.
                    Text(
                      text = formatReportTime(node.optLong("mtime", 0L)),
                      color = MelvaNiaTheme.textMuted,
                      fontSize = 10.sp,
                    )
                  }
                }
              }
            }
          }
        }
  }
}
