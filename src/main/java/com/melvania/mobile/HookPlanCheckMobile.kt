/*
 * Sends a check job for a saved hook and payoff plan through DispatchPanel. Once that job reports
 * DONE, it reads two JSON result files from the workspace and lists the issues in each.
 * HookPlanCheckDialog supplies the job key, the job kind and a fallback prompt, and DispatchPanel
 * passes a DispatchView to HookPlanCheckResult. HookPlanCheckResult keys all its state on the
 * dispatch's annotation id, loads both files inside a LaunchedEffect, and renders the local issues
 * before the assistant's.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import org.json.JSONArray
import org.json.JSONObject

/** 下发开写计划检查任务，并展示本机规则与助手的检查结果。 */
@Composable
fun HookPlanCheckDialog(
    wsId: String,
    wsName: String,
    onDismiss: () -> Unit,
    openAnnotation: (String) -> Unit,
) {
    // Tapping outside the dialog or pressing back calls the same onDismiss as the close button.
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(18.dp), color = MelvaNiaTheme.surfaceDark) {
            // The 720dp height cap together with verticalScroll keeps long issue lists scrolling
            // inside the dialog instead of overflowing it.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 720.dp)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(
                    "检查开写计划",
                    color = MelvaNiaTheme.textPrimary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    "检查已保存的伏笔与爽点计划；本机规则和助手都会给出建议，不会修改计划。",
                    color = MelvaNiaTheme.textSecondary,
                    fontSize = 12.sp,
                )
                // The job key joins the workspace id and the kind, so each workspace tracks this
                // check separately. The trailing lambda renders the results for the current
                // dispatch.
                DispatchPanel(
                    wsId = wsId,
                    jobKey = "$wsId:HOOK_PLAN_CHECK",
                    kind = WritingJobKind.HOOK_PLAN_CHECK,
                    bookTitle = wsName,
                    jobTitle = "检查开写计划",
                    enabled = true,
                    buttonLabel = "让助手检查",
                    // 不支持此任务的电脑端只会回复更新提示
                    buildPrompt = { "此任务需要新版电脑端。请不要修改文件，只回复：请更新电脑端后重新检查开写计划。" },
                    buildJob = { WritingJobSpec.HookPlanCheck },
                    openAnnotation = openAnnotation,
                ) { dispatch ->
                    HookPlanCheckResult(wsId, dispatch)
                }
                TextButton(onClick = onDismiss) { Text("关闭") }
            }
        }
    }
}

@Composable
private fun HookPlanCheckResult(wsId: String, dispatch: DispatchView) {
    // Nothing renders until there is an annotation id. The id also names both result files and
    // keys every remember below, so a new dispatch starts with cleared results, error text and
    // refresh counter.
    val annotationId = dispatch.annotationId ?: return
    var result by remember(annotationId) { mutableStateOf<JSONObject?>(null) }
    var localIssues by remember(annotationId) { mutableStateOf<JSONArray?>(null) }
    var errorText by remember(annotationId) { mutableStateOf<String?>(null) }
    var loadVersion by remember(annotationId) { mutableIntStateOf(0) }
    // The effect reruns when the id, the phase or loadVersion changes. The refresh button bumps
    // loadVersion to reread the files without a new dispatch.
    LaunchedEffect(annotationId, dispatch.status?.phase, loadVersion) {
        if (dispatch.status?.phase != JobPhase.DONE) return@LaunchedEffect
        try {
            // For annotation id a1, the local file is "写作任务/开写计划检查-手机-a1-本机.json", and the
            // assistant file ends in "-助手.json".
            val prefix = "写作任务/开写计划检查-手机-$annotationId"
            val localText = readWorkspaceText(wsId, "$prefix-本机.json")
                ?: error("没有找到本机检查结果")
            val assistantText = readWorkspaceText(wsId, "$prefix-助手.json")
                ?: error("没有找到助手检查结果")
            // The assistant text may surround its JSON with prose, so the text is cut from the
            // first '{' to the last '}'. For example, "结果 {\"issues\":[]} 完" yields {"issues":[]},
            // while a plain-text update notice has no braces and fails the check below.
            val start = assistantText.indexOf('{')
            val end = assistantText.lastIndexOf('}')
            check(start >= 0 && end > start) { "助手的检查结果不是可读取的 JSON" }
            val parsedAssistant = JSONObject(assistantText.substring(start, end + 1))
            check(parsedAssistant.has("verdict") || parsedAssistant.has("issues")) { "助手的检查结果缺少结论" }
            val parsedLocal = JSONObject(localText)
            // A local result without an issues array is treated as having no issues.
            localIssues = parsedLocal.optJSONArray("issues") ?: JSONArray()
            result = parsedAssistant
            errorText = null
        } catch (e: Exception) {
            // Any read or parse failure clears both results, so old data never appears next to the
            // new error.
            result = null
            localIssues = null
            errorText = "读取检查结果失败：${friendlyError(e)}"
        }
    }
    if (dispatch.status?.phase != JobPhase.DONE) return
    Text(
        "检查结果基于下发时已保存的计划；之后修改过计划，请重新检查。",
        color = MelvaNiaTheme.textSecondary,
        fontSize = 11.sp,
    )
    errorText?.let { Text(it, color = MelvaNiaTheme.rose, fontSize = 12.sp) }
    TextButton(onClick = { loadVersion++ }) { Text("刷新结果") }
    // After a failure, result is null, so only the notice, the error and the refresh button are
    // shown.
    val data = result ?: return
    val machine = localIssues ?: JSONArray()
    val issues = data.optJSONArray("issues") ?: JSONArray()
    Text("本机检查 · ${machine.length()} 条", color = MelvaNiaTheme.textPrimary, fontWeight = FontWeight.SemiBold)
    if (machine.length() == 0) {
        Text("没有发现需要提示的问题。", color = MelvaNiaTheme.textSecondary, fontSize = 12.sp)
    } else {
        for (index in 0 until machine.length()) {
            // Entries that are not objects are skipped but still counted in the header above.
            val issue = machine.optJSONObject(index) ?: continue
            Text(
                "${if (issue.optString("level") == "warn") "需留意" else "提示"}：${issue.optString("text")}",
                color = MelvaNiaTheme.textSecondary,
                fontSize = 12.sp,
            )
        }
    }
    Text("助手建议 · ${issues.length()} 条", color = MelvaNiaTheme.textPrimary, fontWeight = FontWeight.SemiBold)
    if (issues.length() == 0) {
        Text("助手没有提出具体建议。", color = MelvaNiaTheme.textSecondary, fontSize = 12.sp)
    } else {
        for (index in 0 until issues.length()) {
            val issue = issues.optJSONObject(index) ?: continue
            // A blank or missing where field is labelled 整体.
            val prefix = issue.optString("where").ifBlank { "整体" }
            Text("$prefix：${issue.optString("text")}", color = MelvaNiaTheme.textSecondary, fontSize = 12.sp)
        }
    }
}
