/*
 * Shows one book's planning page, where two filter chips switch between the nine-step panel and
 * the blueprint panel. The chosen mode is kept in saveable state. Both panels get the same
 * callback, which opens an annotation's detail screen. The blueprint side gives a dispatch panel a
 * fixed job spec and a fallback prompt, and lets BlueprintControls draw the controls.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 一本书的规划页：九步规划面板或蓝图规划，从书页的「规划」进入。 */
@Composable
fun BookPlanScreen(s: Screen.BookPlan, nav: Nav) {
    // rememberSaveable keeps the chosen mode across configuration changes, and a fresh screen
    // starts on the nine steps.
    var mode by rememberSaveable { mutableStateOf(PlanMode.STEPS) }
    val openAnnotation: (String) -> Unit = { nav.go(Screen.AnnotationDetail(it)) }
    PageScaffold("规划 ·《${s.wsName}》", onBack = { nav.back() }) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The explicit list fixes which modes appear and their chip order, whatever order
                // PlanMode declares them in.
                for (m in listOf(PlanMode.STEPS, PlanMode.BLUEPRINT)) {
                    FilterChip(selected = mode == m, onClick = { mode = m }, label = { Text(m.label) })
                }
            }
            // Only the selected panel is composed, so switching modes drops the other panel's
            // remembered state.
            if (mode == PlanMode.BLUEPRINT) BlueprintPanel(s.wsId, s.wsName, openAnnotation)
            else NineStepPanel(
                s.wsId, s.wsName, 0,
                openAnnotation = openAnnotation,
                openEditor = { nodeId, path -> nav.go(Screen.Reader(s.wsId, nodeId, path)) },
                seedTitle = s.seedTitle, seedHint = s.seedHint,
            )
        }
    }
}

/** 蓝图规划：连接电脑端的蓝图工作台（BLUEPRINT_WORKBENCH），等待回复时由 BlueprintControls 读写蓝图。 */
@Composable
private fun BlueprintPanel(wsId: String, wsName: String, openAnnotation: (String) -> Unit) {
    // 旧版电脑端不认这个任务，只请它回复更新提示。
    val legacyPrompt = remember<suspend () -> String> {
        { "此任务需要新版电脑端。请不要执行操作或修改文件，只回复：请更新电脑端后重新打开蓝图规划。" }
    }
    // The spec ignores its string argument, so every call yields BlueprintWorkbench.
    val specFor = remember<(String) -> WritingJobSpec> { { _ -> WritingJobSpec.BlueprintWorkbench } }
    DispatchPanel(wsId, "$wsId:BLUEPRINT_WORKBENCH", WritingJobKind.BLUEPRINT_WORKBENCH, wsName,
        "蓝图规划", true, buttonLabel = "打开蓝图规划",
        buildPrompt = legacyPrompt, buildJob = specFor, localTask = true,
        localTaskTitle = "连接电脑端蓝图规划",
        localTaskDescription = "由托管电脑整理作者设定、补全蓝图；首次连接占用一条批注。",
        openAnnotation = openAnnotation,
    ) { view -> BlueprintControls(wsId, wsName, view, openAnnotation) }
}
