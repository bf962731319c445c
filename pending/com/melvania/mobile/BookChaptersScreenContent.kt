/*
 * Renders the chapter-range form for an AI audit job and hands the chosen range to DispatchPanel.
 * All editable and report state lives in MutableState objects owned by the caller, so the form
 * reads and writes them but keeps nothing of its own. The range arrives twice: as raw text in
 * auditFrom and auditTo, and as the parsed from, to and picked parameters the caller supplies.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable
internal fun BookChaptersScreenContent(
    picked: Int,
    wsId: String,
    from: Int?,
    to: Int?,
    wsName: String,
    openAnnotation: (String) -> Unit,
    scope: kotlinx.coroutines.CoroutineScope,
    auditFrom: MutableState<String>,
    auditTo: MutableState<String>,
    showAudit: MutableState<Boolean>,
    reportsLoading: MutableState<Boolean>,
    reportsError: MutableState<String>,
    reportNodes: MutableState<List<JSONObject>>,
) {
    // Caps the column at 640dp so that, inside the dialog, longer content scrolls rather than
    // growing past that height.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 640.dp)
            .verticalScroll(rememberScrollState())
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("AI 味检测", color = MelvaNiaTheme.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Text(
            "选择需要检查的章节范围。完成后可在检测报告中查看结果。",
            color = MelvaNiaTheme.textSecondary,
            fontSize = 12.sp,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Chapter numbers: digits only, at most 5 characters
            OutlinedTextField(
                value = auditFrom.value,
                onValueChange = { auditFrom.value = it.filter { c -> c.isDigit() }.take(5) },
                label = { Text("起始章节") },
                modifier = Modifier.weight(1f),
                singleLine = true,
            )
            // Filtering runs before take(5), so pasting "12a34567" keeps "12345". The text is not
            // parsed here; the caller turns it into from and to.
            OutlinedTextField(
                value = auditTo.value,
                onValueChange = { auditTo.value = it.filter { c -> c.isDigit() }.take(5) },
                label = { Text("结束章节") },
                modifier = Modifier.weight(1f),
                singleLine = true,
            )
        }
        // Shows the caller's picked count, which also gates canRun below.
        Text(
            "将检测 $picked 章",
            color = MelvaNiaTheme.textSecondary,
            fontSize = 12.sp,
        )
        // Each missing bound shows as "—" in the summary. getSelectedIds ignores its argument and
        // yields an AiAudit spec only when both bounds are set; otherwise it returns null. onRun
        // closes the dialog before passing the panel's string to openAnnotation. Refreshing
        // reports writes into the shared loading, error and node states.
        DispatchPanel(
            bookId = wsId,
            scene = "ai-audit:$wsId",
            family = WritingJobKind.AI_AUDIT,
            projectTitle = wsName,
            scopeSummary = "第 ${from ?: "—"} 至 ${to ?: "—"} 章",
            canRun = picked > 0,
            runDisabledReason = "请选择有正文的章节范围",
            actionLabel = "开始检测",
            chapterFrom = from,
            loadPreviewChapters = { emptyList() },
            getSelectedIds = { _ -> if (from != null && to != null) WritingJobSpec.AiAudit(from, to) else null },
            showReports = true,
            onRun = {
                showAudit.value = false
                openAnnotation(it)
            },
            onRefreshReports = { loadReports(scope, reportsLoading, reportsError, wsId, reportNodes) },
        )
        // Cancel only hides the dialog, so the typed range stays in the caller's state for the
        // next opening.
        TextButton(onClick = { showAudit.value = false }) { Text("取消") }
    }
}
