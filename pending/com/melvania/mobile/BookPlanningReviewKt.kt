/*
 * Holds the state of a plan-review dialog in remembered Compose state and lets the user read or
 * discard an assistant's review suggestion for one plan step. Both suggestion functions find the
 * review file from the plan state and the step, and return without work when either is null. They
 * run in the composition's coroutine scope, write results into suggestion, report and notice, and
 * put failures into error. requestChange compares draft with original and holds an action back
 * while the draft has unsaved edits.
 */
package com.melvania.mobile

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun BookPlanningReviewDialog(
    plans: List<PlanView>,
    selectedPlanId: String?,
    initialStep: PlanStep?,
    wsId: String,
    embedded: Boolean,
    onSelectPlan: (String) -> Unit,
    onSaved: () -> Unit,
    onDone: () -> Unit,
) {
    val scope: CoroutineScope = rememberCoroutineScope()
    var records by remember { mutableStateOf<List<PlanningRecord>>(emptyList()) }
    var files by remember { mutableStateOf<List<PlanningFile>>(emptyList()) }
    // Falls back to the first plan's id, or null when plans is empty and nothing is selected;
    // remember keeps this first value even if selectedPlanId changes later.
    var planId by remember { mutableStateOf(selectedPlanId ?: plans.firstOrNull()?.id) }
    var plan by remember { mutableStateOf<PlanView?>(null) }
    var selected by remember { mutableStateOf("") }
    var sources by remember { mutableStateOf<List<PlanningVersion>>(emptyList()) }
    var file by remember { mutableStateOf<LoadedPlanningFile?>(null) }
    var entryId by remember { mutableStateOf("") }
    var draft by remember { mutableStateOf("") }
    // 用来看有没有动过。
    var original by remember { mutableStateOf("") }
    var chosenSource by remember { mutableStateOf("") }
    var sourceConfirmed by remember { mutableStateOf(false) }
    var showAssist by remember { mutableStateOf(false) }
    var showCenter by remember { mutableStateOf(false) }
    var suggestion by remember { mutableStateOf("") }
    var report by remember { mutableStateOf("") }
    var hint by remember { mutableStateOf("") }
    var revision by remember { mutableIntStateOf(0) }
    var loading by remember { mutableStateOf(true) }
    var ready by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var notice by remember { mutableStateOf("") }
    var pendingChange by remember { mutableStateOf<(() -> Unit)?>(null) }
    var chooseRecord by remember { mutableStateOf(false) }
    var chooseItem by remember { mutableStateOf(false) }
    // The step is taken from initialStep at each composition and has no state of its own.
    val step = initialStep

    // 有未保存的改动时先记下要做的操作，等确认后再执行。
    fun requestChange(action: () -> Unit) {
        // While saving, the action is dropped. For example, with draft "a" and original "", the
        // action is stored instead of run, and a second call replaces the first stored action.
        if (saving) return; if (draft != original) pendingChange = action else action()
    }
    fun readSuggestion() {
        val selectedStep = step ?: return
        val currentPlan = plan ?: return
        scope.launch {
            try {
                val path = planningReviewPath(currentPlan.id, selectedStep)
                // A null read is treated as empty text by the parser; the first part becomes the
                // suggestion and the second the report.
                val text = readWorkspaceText(wsId, path); val parts = parsePlanningReview(text.orEmpty())
                suggestion = parts.first; report = parts.second
                // The notice depends on the raw text being blank, not on whether parsing produced
                // anything.
                notice = if (text.isNullOrBlank()) "还没有找到助手建议，请查看任务执行情况。" else "助手建议已写好，请核对后决定是否采纳。"
            } catch (e: Exception) { error = "读取助手建议失败：${friendlyError(e)}" }
        }
    }
    fun discardSuggestion() {
        val selectedStep = step ?: return
        val currentPlan = plan ?: return
        scope.launch {
            try {
                val path = planningReviewPath(currentPlan.id, selectedStep)
                // The suggestion and report are cleared only after the discard returns; if it
                // throws, they stay as they were and error is set.
                withContext(Dispatchers.IO) { discardReviewFile(wsId, path) }; suggestion = ""; report = ""
                notice = "已放弃这份建议，正式规划没有改变。"
            } catch (e: Exception) { error = "放弃建议失败：${friendlyError(e)}" }
        }
    }

}
