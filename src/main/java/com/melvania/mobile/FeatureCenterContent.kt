/*
 * Builds the scrollable body of the feature center as one LazyColumn whose rows depend on the
 * section state. The notice banner and section tabs come first on every pass. The value of section
 * then picks overview, review, task or workstation rows, all fed from the nullable snapshot. The
 * caller owns the MutableState holders and hands them down to the row composables, so busy
 * markers, the selected proposal, diffs, retry and delete targets and runner revocation live
 * outside this list.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope

// 功能中心正文。
@Composable
fun BoxScope.FeatureCenterContent(
    section: MutableState<String>,
    data: FeatureCenterSnapshot?,
    openAnnotations: () -> Unit,
    openWriting: () -> Unit,
    openKnowledge: () -> Unit,
    scope: CoroutineScope,
    onShowToast: (String) -> Unit,
    openAnnotation: (String) -> Unit,
    busyProposal: MutableState<String>,
    diffByProposal: MutableState<Map<String, String>>,
    selectedProposalId: MutableState<String>,
    busyTask: MutableState<String>,
    retryTarget: MutableState<AgentTaskRow?>,
    refreshTick: MutableIntState,
    deleteTarget: MutableState<AgentTaskRow?>,
    revokeRunnerId: MutableState<String?>,
) = LazyColumn(
    Modifier.fillMaxSize(),
    contentPadding = PaddingValues(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 24.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp)
) {
    item { ProcessNoticeBanner() }

    item { sectionTabs(section) }

    // Any section value other than the three named ones, including an unknown string, falls
    // through to the workstation view.
    when (section.value) {
        "overview" -> {
            item { overviewHeader(data, openAnnotations, section) }
            item { overviewActions(openWriting, openKnowledge) }
            item { overviewStats(data) }
            item { Spacer(Modifier.height(8.dp)) }
        }
        "review" -> {
            item { SectionHead("待审批") }
            // A null snapshot becomes an empty list through orEmpty, so the placeholder row shows
            // while data is absent.
            val proposals = data?.proposals.orEmpty()
            if (proposals.isEmpty()) item { emptyRow("暂无待处理提案") }
            else items(proposals, key = { it.optString("proposalId") }) { proposalRow(it, scope, onShowToast, busyProposal, diffByProposal, selectedProposalId) }
        }
        "tasks" -> {
            item { SectionHead("任务队列") }
            val rawTasks = data?.tasks.orEmpty()
            if (rawTasks.isEmpty()) item { emptyRow("暂无任务记录") }
            else {
                // Lazy list keys must be unique, so rows with blank ids are dropped and only the
                // first row per id is kept; ids a, blank, a give one row.
                val tasks = rawTasks
                    .map(::agentTaskRow)
                    .filter { it.id.isNotBlank() }
                    .distinctBy { it.id }
                // Task actions use the shared states to mark a task busy, ask for a retry or
                // delete, and bump refreshTick.
                items(tasks, key = { it.id }) { taskRow(it, scope, onShowToast, busyTask, retryTarget, refreshTick, deleteTarget, openAnnotation) }
            }
        }
        else -> {
            item { SectionHead("工作站") }
            val workspaces = data?.workspaces.orEmpty()
            if (workspaces.isEmpty()) item { emptyRow("暂无工作站") }
            else items(workspaces, key = { it.optString("id") }) { workspaceRow(it, data) }

            item { SectionHead("已配对运行器") }
            item { revokeRunnerSection(data, revokeRunnerId) }

            item { footerSection(data) }
        }
    }
}
