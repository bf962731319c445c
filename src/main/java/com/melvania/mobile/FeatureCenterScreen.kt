/*
 * Builds the feature center screen. A one-shot loader gathers workspaces, host info for each
 * workspace, the agent task queue and its stats, pending proposals, runners, and today's usage and
 * traffic into a FeatureCenterSnapshot. The screen holds that snapshot in state and reloads it
 * whenever refreshTick changes. The screen also owns the shared mutable state (current section,
 * cached diffs, busy ids, pending confirmation targets) and passes it to FeatureCenterContent,
 * whose row and section composables here write to it. Actions that need confirmation only set a
 * target, the screen then shows a ConfirmDialog for it, and successful actions bump refreshTick to
 * reload.
 */
package com.melvania.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** 功能中心的数据：工作站与主机、任务队列、待审批提案、运行器、今日用量与流量；各项读不到就留空。 */
internal suspend fun loadFeatureCenter(): FeatureCenterSnapshot = io {
    // Each request is wrapped in its own runCatching, so a failing endpoint leaves only its own
    // part of the snapshot empty or null instead of aborting the whole load.
    val workspaces = runCatching { Api.workspaces() }.getOrNull().objects()
    // Host info is requested once per workspace, one after another. Workspaces whose lookup fails
    // are left out of the map, so workspaceRow falls back to the workspace object for them.
    val hosts = workspaces.mapNotNull { w -> runCatching { Api.hostInfo(w.optString("id")) }.getOrNull()?.let { w.optString("id") to it } }.toMap()
    // The task response is fetched once and split below into its items list and its stats object;
    // if the request fails, both are missing.
    val tasks = runCatching { Api.agentTasks() }.getOrNull()
    // Arguments are positional, so they must stay in the snapshot constructor's order.
    FeatureCenterSnapshot(
        workspaces, hosts, tasks?.optJSONArray("items").objects(), tasks?.optJSONObject("stats"),
        runCatching { Api.proposals() }.getOrNull().objects(), runCatching { Api.runners().optJSONArray("items") }.getOrNull().objects(),
        runCatching { Api.agentUsageToday() }.getOrNull(), runCatching { Api.trafficToday() }.getOrNull(),
    )
}

/** 功能中心：概览、提案审批、任务队列、工作站与运行器。 */
@Composable
fun FeatureCenterScreen(nav: Nav) {
    // This scope is shared by every row and dialog, so work launched from a row keeps running
    // after that row leaves composition, but it is cancelled when this screen leaves.
    val scope = rememberCoroutineScope()
    // Holds one of the keys used by sectionTabs: overview, review, tasks or stations.
    val section = remember { mutableStateOf("overview") }
    val data = remember { mutableStateOf<FeatureCenterSnapshot?>(null) }
    // Id of the proposal with a decision in flight, or empty when there is none. Only one id is
    // tracked, so a second action replaces the first one's busy marker.
    val busyProposal = remember { mutableStateOf("") }
    // Diff text cached by proposal id. proposalRow enables approve only once the proposal's diff
    // is in this map.
    val diffByProposal = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // At most one proposal's diff is expanded at a time; empty means none is expanded.
    val selectedProposalId = remember { mutableStateOf("") }
    // Same single-id busy scheme as busyProposal, but for task rows.
    val busyTask = remember { mutableStateOf("") }
    // A non-null retry, delete or revoke target opens the matching confirmation dialog below;
    // dismissing or confirming sets it back to null.
    val retryTarget = remember { mutableStateOf<AgentTaskRow?>(null) }
    val deleteTarget = remember { mutableStateOf<AgentTaskRow?>(null) }
    val revokeRunnerId = remember { mutableStateOf<String?>(null) }
    // Bumping this counter reloads the whole snapshot. The old data stays on screen until the new
    // load finishes.
    val refreshTick = remember { mutableIntStateOf(0) }
    val toast: (String) -> Unit = { Snack.show(it) }
    // Keyed on the counter, so it runs once on entry and again after each increment; a newer
    // increment cancels a load that is still running.
    LaunchedEffect(refreshTick.intValue) { data.value = loadFeatureCenter() }

    PageScaffold("功能中心", onBack = { nav.back() }) {
        Box(Modifier.fillMaxSize()) {
            FeatureCenterContent(
                section, data.value,
                openAnnotations = { nav.reset(Screen.Home(1)) },
                openWriting = { nav.reset(Screen.Home(0)) },
                openKnowledge = { nav.go(Screen.Knowledge) },
                scope, toast,
                openAnnotation = { nav.go(Screen.AnnotationDetail(it)) },
                busyProposal, diffByProposal, selectedProposalId, busyTask, retryTarget, refreshTick, deleteTarget, revokeRunnerId,
            )
        }
    }

    // Each dialog captures its row or id in the let block, so the action still has it after
    // ConfirmDialog clears the target.
    retryTarget.value?.let { row ->
        ConfirmDialog("重试任务", "把这条批注重新交给助手处理？", "重试", { retryTarget.value = null }) {
            // A task without an annotation throws from error() inside the call. taskAction catches
            // that and shows it as an error snack, like any failed request.
            taskAction(scope, row, busyTask, refreshTick, "已重新派发") { Api.dispatchToAgent(row.annotationId ?: error("这条任务没有对应的批注")) }
        }
    }
    deleteTarget.value?.let { row ->
        ConfirmDialog("删除任务记录", "删除后不可恢复。", "删除", { deleteTarget.value = null }) {
            taskAction(scope, row, busyTask, refreshTick, "已删除") { Api.deleteAgentTask(row.id) }
        }
    }
    revokeRunnerId.value?.let { id ->
        ConfirmDialog("下线运行器", "下线后该运行器需要重新配对。", "下线", { revokeRunnerId.value = null }) {
            // Revoking is launched directly instead of through taskAction, so no busy marker is
            // set for the runner row.
            scope.launch { revokeRunnerAndRefresh(id, toast, refreshTick) }
        }
    }
}

/** 确认框：点确认先关框再执行。 */
@Composable
private fun ConfirmDialog(title: String, text: String, confirm: String, dismiss: () -> Unit, onConfirm: () -> Unit) {
    // Confirming calls dismiss before onConfirm, so the dialog's target is already cleared when
    // the action starts.
    AlertDialog(
        onDismissRequest = dismiss,
        title = { Text(title) },
        text = { Text(text) },
        confirmButton = { TextButton(onClick = { dismiss(); onConfirm() }) { Text(confirm, color = MelvaNiaTheme.rose) } },
        dismissButton = { TextButton(onClick = dismiss) { Text("取消") } },
    )
}

/**
 * Runs one task action in the background. The row is marked busy before launching, so its card
 * gets busy = true at once. Success shows the done message and bumps refreshTick to reload;
 * failure shows an error snack. The busy marker is cleared either way.
 */
private fun taskAction(scope: CoroutineScope, row: AgentTaskRow, busyTask: MutableState<String>, refreshTick: MutableIntState, done: String, call: () -> JSONObject) {
    busyTask.value = row.id
    scope.launch {
        try { io { call() }; Snack.show(done); refreshTick.intValue += 1 } catch (e: Exception) { Snack.show(friendlyError(e), true) } finally { busyTask.value = "" }
    }
}

/**
 * Static explanatory banner with no state or callbacks.
 */
@Composable
internal fun ProcessNoticeBanner() {
    Text(
        "电脑端助手改好的内容先作为提案送到这里，经本机签名批准后才写入文件。",
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(MelvaNiaTheme.primary.copy(alpha = 0.08f)).padding(12.dp),
        color = MelvaNiaTheme.textSecondary, fontSize = 12.sp,
    )
}

@Composable
internal fun sectionTabs(section: MutableState<String>) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Tabs come from this fixed list. The highlighted tab is the one whose key equals
        // section.value, and tapping a tab writes its key back, so any other value leaves no tab
        // highlighted.
        listOf("overview" to "概览", "review" to "审批", "tasks" to "任务", "stations" to "工作站").forEach { (key, label) ->
            val on = section.value == key
            Text(
                label,
                Modifier.clip(RoundedCornerShape(50)).background(if (on) MelvaNiaTheme.primary else MelvaNiaTheme.surfaceCard)
                    .clickable { section.value = key }.padding(horizontal = 14.dp, vertical = 6.dp),
                color = if (on) androidx.compose.ui.graphics.Color.White else MelvaNiaTheme.textPrimary, fontSize = 13.sp,
            )
        }
    }
}

@Composable
internal fun SectionHead(title: String) {
    Text(title, color = MelvaNiaTheme.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
}

@Composable
internal fun emptyRow(text: String) {
    Text(text, Modifier.padding(vertical = 12.dp), color = MelvaNiaTheme.textMuted, fontSize = 12.5.sp)
}

@Composable
internal fun overviewHeader(data: FeatureCenterSnapshot?, openAnnotations: () -> Unit, section: MutableState<String>) {
    GlassCard {
        // Counts the proposals in the loaded snapshot. While data is null the headline shows the
        // loading text instead of a zero count, and tapping it switches to the review section.
        val n = data?.proposals?.size ?: 0
        Text(if (data == null) "读取中…" else "$n 个修改提案待审批", Modifier.clickable { section.value = "review" },
            color = MelvaNiaTheme.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        TextButton(onClick = openAnnotations) { Text("查看我的批注") }
    }
}

@Composable
internal fun overviewActions(openWriting: () -> Unit, openKnowledge: () -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = openWriting, Modifier.weight(1f)) { Text("去写作") }
        OutlinedButton(onClick = openKnowledge, Modifier.weight(1f)) { Text("知识库") }
    }
}

@Composable
internal fun overviewStats(data: FeatureCenterSnapshot?) {
    GlassCard {
        val s = data?.taskStats
        // The task line appears only when the stats object loaded; missing counters read as 0
        // through optInt.
        if (s != null) Text("任务：排队 ${s.optInt("queued")} · 进行中 ${s.optInt("running")} · 失败 ${s.optInt("failed")}", color = MelvaNiaTheme.textSecondary, fontSize = 12.5.sp)
        // The usage line appears only when today's usage loaded; a missing costCny is passed to
        // fmtPoints as 0.0.
        data?.usage?.let { Text("今日助手用量 ${fmtPoints(it.optDouble("costCny", 0.0))}，共 ${it.optInt("calls")} 次", color = MelvaNiaTheme.textSecondary, fontSize = 12.5.sp) }
        // Both counts fall back to 0 while loading or when their list failed to load.
        Text("工作站 ${data?.workspaces?.size ?: 0} 个 · 运行器 ${data?.runners?.size ?: 0} 个", color = MelvaNiaTheme.textSecondary, fontSize = 12.5.sp)
    }
}

/** 一条提案：先看差异，才能批准；批准 / 拒绝都用本机密钥签名。 */
@Composable
internal fun proposalRow(
    p: JSONObject,
    scope: CoroutineScope,
    onShowToast: (String) -> Unit,
    busyProposal: MutableState<String>,
    diffByProposal: MutableState<Map<String, String>>,
    selectedProposalId: MutableState<String>,
) {
    // decided is keyed on the id, so it is dropped if this call site starts showing a different
    // proposal. Once decided, the row shows the outcome label instead of buttons until the list
    // reloads.
    val id = p.optString("proposalId")
    val decided = remember(id) { mutableStateOf<String?>(null) }
    val diff = diffByProposal.value[id]
    fun decide(approve: Boolean) {
        busyProposal.value = id
        scope.launch {
            try {
                // The diff is read from the cache at call time and sent with the decision; for a
                // reject before any diff was opened it is null.
                io { Api.decideProposal(id, approve, diffByProposal.value[id]) }
                decided.value = if (approve) "已批准" else "已拒绝"
                onShowToast(if (approve) "已批准，修改将写入文件" else "已拒绝该提案")
            } catch (e: Exception) {
                onShowToast(friendlyError(e))
            } finally {
                busyProposal.value = ""
            }
        }
    }
    GlassCard {
        Text(p.optString("summary").ifBlank { "修改提案" }, color = MelvaNiaTheme.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Text("#${p.optString("shortId")} · ${p.optString("path")} · +${p.optInt("added")} −${p.optInt("removed")}", color = MelvaNiaTheme.textMuted, fontSize = 11.5.sp)
        if (selectedProposalId.value == id && diff != null) {
            Text(diff, Modifier.padding(vertical = 6.dp), color = MelvaNiaTheme.textSecondary, fontSize = 12.sp)
        }
        val state = decided.value
        if (state != null) Text(state, color = MelvaNiaTheme.emeraldInk, fontSize = 12.5.sp)
        else Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // busy only reflects a decision in flight for this proposal, not for others.
            val busy = busyProposal.value == id
            TextButton(onClick = {
                if (diff != null) {
                    // With a cached diff, the button only toggles the expanded view. Otherwise it
                    // fetches the diff, caches it and expands it, which collapses any other
                    // proposal because selection holds a single id.
                    selectedProposalId.value = if (selectedProposalId.value == id) "" else id
                } else scope.launch {
                    try {
                        val d = io { Api.proposalDiff(id) }.optString("diff")
                        // A new map is assigned instead of being mutated, so Compose sees the
                        // state change.
                        diffByProposal.value = diffByProposal.value + (id to d)
                        selectedProposalId.value = id
                    } catch (e: Exception) {
                        onShowToast(friendlyError(e))
                    }
                }
            }) { Text(if (selectedProposalId.value == id && diff != null) "收起差异" else "查看差异") }
            // Approve stays disabled until this proposal's diff has been fetched; reject only
            // waits for no decision in flight.
            TextButton(onClick = { decide(true) }, enabled = !busy && diff != null) { Text("批准") }
            TextButton(onClick = { decide(false) }, enabled = !busy) { Text("拒绝", color = MelvaNiaTheme.rose) }
        }
    }
}

@Composable
internal fun taskRow(
    row: AgentTaskRow,
    scope: CoroutineScope,
    onShowToast: (String) -> Unit,
    busyTask: MutableState<String>,
    retryTarget: MutableState<AgentTaskRow?>,
    refreshTick: MutableIntState,
    deleteTarget: MutableState<AgentTaskRow?>,
    openAnnotation: (String) -> Unit,
) {
    Column {
        // Cancel runs at once with its own busy handling, while retry and delete only set a target
        // for the screen's confirmation dialogs.
        AgentTaskCard(
            row, busy = busyTask.value == row.id,
            onRetry = { retryTarget.value = row },
            onCancel = {
                busyTask.value = row.id
                scope.launch {
                    try { io { Api.cancelAgentTask(row.id) }; onShowToast("已取消任务"); refreshTick.intValue += 1 }
                    catch (e: Exception) { onShowToast(friendlyError(e)) } finally { busyTask.value = "" }
                }
            },
            onDelete = { deleteTarget.value = row },
            onOpen = null,
        )
        // The annotation link appears only for tasks tied to an annotation.
        row.annotationId?.let { a -> TextButton(onClick = { openAnnotation(a) }) { Text("查看批注") } }
    }
}

@Composable
internal fun workspaceRow(ws: JSONObject, data: FeatureCenterSnapshot?) {
    // 主机信息读不到时用空间自带的主机字段。
    val host = data?.hosts?.get(ws.optString("id")) ?: ws
    GlassCard {
        Text(ws.optString("name"), color = MelvaNiaTheme.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        // Prefers the device name, then the device id. If neither is present, the row reads as
        // unbound whatever the online flags say.
        val name = host.optNullableString("hostDeviceName") ?: host.optNullableString("hostDeviceId")
        // Either key counts, so the host shows as online if it sets online or hostOnline to true.
        val online = host.optBoolean("online") || host.optBoolean("hostOnline")
        Text(name?.let { "主机：$it" + if (online) " · 在线" else " · 离线" } ?: "未绑定主机", color = MelvaNiaTheme.textMuted, fontSize = 12.sp)
    }
}

@Composable
internal fun revokeRunnerSection(data: FeatureCenterSnapshot?, revokeRunnerId: MutableState<String?>) {
    val runners = data?.runners.orEmpty()
    GlassCard {
        // With no runners, only the placeholder row is shown.
        if (runners.isEmpty()) emptyRow("暂无已配对的运行器")
        runners.forEach { r ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                Text(r.optString("name") + if (r.optBoolean("online")) " · 在线" else " · 离线", Modifier.weight(1f), color = MelvaNiaTheme.textPrimary, fontSize = 13.sp)
                // Only records the runner id; the revoke itself runs after the screen's
                // confirmation dialog.
                TextButton(onClick = { revokeRunnerId.value = r.optString("id") }) { Text("下线") }
            }
        }
    }
}

@Composable
internal fun footerSection(data: FeatureCenterSnapshot?) {
    // Renders nothing while traffic is loading or after it failed to load.
    val t = data?.traffic ?: return
    // A missing limitBytes defaults to -1, and any negative limit is shown as unlimited. For
    // example, with no limit in the response the text ends in （不限） instead of a used / limit pair.
    val limit = t.optLong("limitBytes", -1)
    Text("今日同步流量 ${fmtBytes(t.optLong("usedBytes"))}" + (if (limit < 0) "（不限）" else " / ${fmtBytes(limit)}") + "，${t.optInt("requests")} 次请求",
        color = MelvaNiaTheme.textMuted, fontSize = 11.5.sp)
}
