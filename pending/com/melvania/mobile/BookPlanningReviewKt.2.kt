package com.melvania.mobile

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun save(
    value: String,
    readOnly: Boolean,
    targetReadOnly: Boolean,
    selectedStep: PlanStep?,
    scope: CoroutineScope,
    draft: MutableState<String>,
    saving: MutableState<Boolean>,
    error: MutableState<String?>,
    onMutated: () -> Unit,
    notice: MutableState<String?>,
    workspaceId: String,
    plan: MutableState<PlanView?>,
    sources: MutableState<List<PlanningVersion>>,
    currentFile: MutableState<LoadedPlanningFile?>,
    entryId: MutableState<String?>,
    loadedText: MutableState<String>,
    sourceConfirmed: MutableState<Boolean>,
    revision: MutableIntState,
    text: String = draft.value
) {
    // && binds tighter than ||, so blank text only blocks the save when a step is selected; an
    // empty draft for a plain file still saves.
    if (saving.value || value.isEmpty() || readOnly || targetReadOnly || selectedStep != null && text.isBlank()) return
    val growthSummary = if (value == "立项规划/成长阶梯.md") planningGrowthSummary(text) else null
    // The growth ladder must parse before anything is written; otherwise nothing is saved and the
    // user is told to keep the headings.
    if (value == "立项规划/成长阶梯.md" && growthSummary == null) {
        error.value = "无法识别成长阶梯的结构，请保留原有的章节标题和阶段格式后再保存。"
        return
    }
    scope.launch {
        saving.value = true
        error.value = null
        notice.value = null
        var writeSucceeded = false
        // Stays empty when no backup was made; it is then left out of both the notice and the
        // error.
        var backupPath = ""
        try {
            // The write reports where the previous content was backed up, if anywhere.
            val planningFile = withContext(Dispatchers.IO) {
                saveWorkspaceFile(selectedStep, workspaceId, value, text, plan, sources, currentFile) { backupPath = it }
            }
            // Set as soon as the file is written, so any later failure is reported as a partial
            // save and onMutated still runs.
            writeSucceeded = true
            // Falls back to reading the hash back; if both fail it throws even though the file is
            // already saved.
            val sha = planningFile.optString("sha256").takeIf { it.isNotBlank() }
                ?: withContext(Dispatchers.IO) { readFileSha(workspaceId, value) }
                ?: throw IllegalStateException("文件已保存，但读取新版本失败")
            currentFile.value = LoadedPlanningFile(text, sha)
            if (selectedStep != null && plan.value != null) {
                val updatedPlan = withContext(Dispatchers.IO) {
                    updatePlanStep(selectedStep, text, plan, entryId)
                }
                plan.value = parsePlanView(updatedPlan)
                sources.value = listOf(
                    PlanningVersion("规划记录", text.trim()),
                    PlanningVersion("当前设定集", text.trim()),
                    PlanningVersion("本书规划文件", text)
                )
            } else {
                if (growthSummary != null) {
                    withContext(Dispatchers.IO) {
                        writeGrowthLadder(growthSummary, workspaceId)
                    }
                }
                sources.value = listOf(PlanningVersion("本书规划文件", text))
            }
            draft.value = text
            loadedText.value = text
            sourceConfirmed.value = true
            revision.intValue++
            // Steps (other than the opening) that depend on the edited step.
            val affected = selectedStep?.let { changed ->
                plan.value?.steps?.filter { it.key != "opening" && it.dependsOn.contains(changed.key) }?.joinToString("、") { it.title }
            }.orEmpty()
            val backup = backupPath.takeIf { it.isNotEmpty() }?.let { "原内容保存在 $it。" }.orEmpty()
            notice.value = if (selectedStep != null) "已保存规划、设定集和规划文件；规划进度保持不变。$backup${affected.takeIf { it.isNotEmpty() }?.let { "建议核对：$it。" }.orEmpty()}" else if (growthSummary != null) "已保存成长阶梯，并更新已有设定集中的摘要。" else "已保存本书规划文件。"
        } catch (caught: Exception) {
            error.value = (if (writeSucceeded) "规划文件已保存，但设定集或规划记录未能更新，请保留内容并重试：" else "保存失败：") + friendlyError(caught) + backupPath.takeIf { it.isNotEmpty() }?.let { " 原内容保存在 $it。" }.orEmpty()
        }
        // Runs on partial success too, since the file on disk has changed.
        if (writeSucceeded) onMutated()
        saving.value = false
    }
}

private fun dismissEditor(
    saving: MutableState<Boolean>,
    draft: MutableState<String>,
    loadedText: MutableState<String>,
    pendingChange: MutableState<String?>,
    onDismiss: () -> Unit
) {
    requestChange(saving, draft, loadedText, pendingChange, onDismiss)
}
