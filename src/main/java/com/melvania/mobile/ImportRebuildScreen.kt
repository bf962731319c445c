/*
 * Lets the user choose a chapter range and a batch size, then sends a REBUILD_WORKBENCH job
 * through DispatchPanel. When that job reports DONE, its annotationId is kept as the workbench id,
 * which shows a second DispatchPanel for REBUILD_ANALYSIS batches tied to that workbench. The end
 * chapter is filled in from ChapterInference only while the field is still empty. The field text
 * is parsed on every recomposition, and the same parsed values drive both the enable check and the
 * job spec.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.UUID

/**
 * 导入重建：把已导入的章节交给电脑端重建工作台（章范围 + 每批章数），
 * 工作台完成后再逐批「分析重建章节」。
 */
@Composable
fun ImportRebuildScreen(wsId: String, wsName: String, nav: Nav) {
    var from by remember { mutableStateOf("1") }
    var to by remember { mutableStateOf("") }
    var budget by remember { mutableStateOf("20") }
    var workbenchId by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(wsId) {
        // Inference failures and non-positive results are ignored, and text the user has already
        // typed is never overwritten by a result that arrives late.
        runCatching { ChapterInference.inferCurrentChapter(wsId) }.getOrNull()?.takeIf { it > 0 }?.let { if (to.isEmpty()) to = "$it" }
    }
    val f = from.toIntOrNull()
    val t = to.toIntOrNull()
    val b = budget.toIntOrNull()
    // For example, from 5 with to 3 is invalid, and a budget of 0 or 250 is invalid, because three
    // digits still allow values up to 999.
    val valid = f != null && t != null && b != null && f >= 1 && t >= f && b in 1..200
    PageScaffold("导入重建 · $wsName", onBack = { nav.back() }) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("电脑端读已导入的章节，重建人物、大纲、伏笔与结算，供后续续写。", color = MelvaNiaTheme.textSecondary, fontSize = 12.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each field keeps digits only and caps the length, so toIntOrNull fails only on
                // empty input, and six digits always fit in an Int.
                OutlinedTextField(from, { from = it.filter(Char::isDigit).take(6) }, Modifier.weight(1f), label = { Text("起始章") }, singleLine = true)
                OutlinedTextField(to, { to = it.filter(Char::isDigit).take(6) }, Modifier.weight(1f), label = { Text("结束章") }, singleLine = true)
                OutlinedTextField(budget, { budget = it.filter(Char::isDigit).take(3) }, Modifier.weight(1f), label = { Text("每批章数") }, singleLine = true)
            }
            // The ?: 1 fallbacks exist only to satisfy the non-null parameters, since valid
            // already requires all three values to be parsed. The prompt text only asks the user
            // to update the desktop client.
            DispatchPanel(
                wsId = wsId, jobKey = "$wsId:REBUILD_WORKBENCH", kind = WritingJobKind.REBUILD_WORKBENCH, bookTitle = wsName,
                jobTitle = "导入重建", enabled = valid, disabledHint = "请填写章范围（起始 ≤ 结束）与 1–200 的每批章数",
                buildPrompt = { "此任务需要新版电脑端。请不要修改任何文件，只回复：请更新电脑端后重新发起导入重建。" },
                buildJob = { WritingJobSpec.RebuildWorkbench(f ?: 1, t ?: 1, b ?: 1) },
                onStatus = { v -> if (v.status?.phase == JobPhase.DONE) workbenchId = v.annotationId },
                openAnnotation = { nav.go(Screen.AnnotationDetail(it)) },
            )
            // workbenchId is held in a plain remember, so the analysis section disappears when
            // this screen leaves composition.
            workbenchId?.let { wb ->
                Text("分析重建章节", color = MelvaNiaTheme.textPrimary, fontWeight = FontWeight.Bold)
                // The batch id is generated once per workbench id and reused for every "analyse
                // next batch" dispatch while the composition lives; the job key also includes the
                // workbench id.
                val batch = remember(wb) { UUID.randomUUID().toString() }
                DispatchPanel(
                    wsId = wsId, jobKey = "$wsId:REBUILD_ANALYSIS:$wb", kind = WritingJobKind.REBUILD_ANALYSIS, bookTitle = wsName,
                    jobTitle = "分析重建章节", enabled = true, buttonLabel = "分析下一批",
                    buildPrompt = { "此任务需要新版电脑端。请不要修改任何文件，只回复：请更新电脑端后重新分析重建章节。" },
                    buildJob = { WritingJobSpec.RebuildAnalysis(wb, batch) },
                    openAnnotation = { nav.go(Screen.AnnotationDetail(it)) },
                )
            }
        }
    }
}
