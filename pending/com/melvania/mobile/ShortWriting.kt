package com.melvania.mobile

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun ShortWritingScreen(
    onBack: () -> Unit,
    openAnnotation: (String) -> Unit,
    openReader: (hostId: String, wsId: String, cap: String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val workspaces = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // 短篇画像，按 wsId 索引。
    val profiles = remember { mutableStateOf<Map<String, JSONObject>>(emptyMap()) }
    val tax = remember { mutableStateOf<ShortTaxonomy?>(null) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val showForm = remember { mutableStateOf(false) }
    val showRadar = remember { mutableStateOf(false) }
    val prepared = remember { mutableStateOf<PreparedShort?>(null) }
    // 当前展开的短篇 wsId。
    val selected = remember { mutableStateOf<String?>(null) }
    val removing = remember { mutableStateOf(false) }
    // 待确认移除的短篇；确认框关闭时为空。
    val removeRequest = remember { mutableStateOf<ShortRow?>(null) }
    val removeError = remember { mutableStateOf<String?>(null) }

    // 表单状态在重建后保留。
    val title = rememberSaveable { mutableStateOf("") }
    val idea = rememberSaveable { mutableStateOf("") }
    // The default target length is 8000 words.
    val words = rememberSaveable { mutableIntStateOf(8000) }
    val channelId = rememberSaveable { mutableStateOf("general") }
    val genreId = rememberSaveable { mutableStateOf("") }
    val hostWsId = rememberSaveable { mutableStateOf("") }

    val cloudChoice = rememberCloudStorageChoice()
    val cloudModels = remember { mutableStateOf<List<GatewayModelInfo>>(emptyList()) }
    val cloudModel = rememberSaveable { mutableStateOf("") }
    // 云端审稿助手（空表示不单独指定）。
    val cloudAuditModel = rememberSaveable { mutableStateOf("") }
    val cloudModelsError = remember { mutableStateOf<String?>(null) }

    // 发起写作期间为真：锁住返回与各操作按钮。
    val busy = remember { mutableStateOf(false) }
    val tagIds = remember { mutableStateOf<List<String>>(emptyList()) }
    // 托管电脑上的审稿/执笔助手覆盖，空表示跟随默认。
    val auditModel = rememberSaveable { mutableStateOf<String?>(null) }
    val writeModel = rememberSaveable { mutableStateOf<String?>(null) }
    val knowledgeOff = rememberSaveable { mutableStateOf(false) }
    val auditModelLabel = rememberSaveable { mutableStateOf("") }
    // Keyed on hostWsId, so switching host drops the previous host's agent state at once.
    val auditDesktop = remember(hostWsId.value) { mutableStateOf<DesktopAgentState?>(null) }
    val showAuditPicker = remember { mutableStateOf(false) }
    val showWritePicker = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        // The initial load is the same call the refresh button makes.
        load(scope, loading, workspaces, profiles, tax, hostWsId, error)
    }
    // 云端模式下拉取可用的云端助手，并校正已选助手。
    LaunchedEffect(cloudChoice.mode) {
        if (cloudChoice.mode != "cloud") return@LaunchedEffect
        try {
            val list = withContext(Dispatchers.IO) { cloudModelList(null) }
            val models = mobileAgentModels(list)
            cloudModels.value = models
            // An unknown or missing write model falls back to the first available one, or "" if
            // the list is empty.
            if (models.none { it.id == cloudModel.value }) {
                cloudModel.value = models.firstOrNull()?.id ?: ""
            }
            // An unknown audit model resets to "", meaning none specified, rather than to the
            // first model.
            if (models.none { it.id == cloudAuditModel.value }) {
                cloudAuditModel.value = ""
            }
            cloudModelsError.value = if (models.isEmpty()) "当前没有可用于云端写作的助手。" else null
        } catch (e: Exception) {
            cloudModels.value = emptyList()
            cloudModelsError.value = "读取云端助手失败：${friendlyError(e)}"
        }
    }
    // 每分钟刷新托管电脑的助手状态；已选审稿助手不再可用时清空。
    LaunchedEffect(hostWsId.value) {
        if (hostWsId.value.isBlank()) {
            auditDesktop.value = null
            return@LaunchedEffect
        }
        while (true) {
            val d = withContext(Dispatchers.IO) { fetchHostDesktop(hostWsId.value) }
            val info = parseDesktopAgent(d)
            // A null parse result keeps the last known state and does not clear the chosen model.
            if (info != null) {
                auditDesktop.value = info
                // The model is cleared only when the host reports a list without it. The label is
                // cleared with it so the button text falls back to the default.
                if (auditModel.value != null && info.models.none { it.key == auditModel.value }) {
                    auditModel.value = null
                    auditModelLabel.value = ""
                }
            }
            // 60_000 ms is one minute between polls.
            delay(60_000)
        }
    }

    // The isNull check is needed because optString on a JSON null yields the text "null", which
    // would pass isNotBlank.
    val hosts = workspaces.value.filter { !it.isNull("hostDeviceId") && it.optString("hostDeviceId").isNotBlank() }
    val localRecords = Api.shortRecords()
    // 本机记录中画像尚未同步的工作区。
    val pendingProfiles = (0 until localRecords.length()).mapNotNull { idx ->
        localRecords.optJSONObject(idx)?.takeIf { it.optBoolean("profilePending") }?.optString("workspaceId")
    }.toSet()
    // 本机记录里的短篇，画像已标记移除的除外。
    val localRows = (0 until localRecords.length()).mapNotNull { idx ->
        val rec = localRecords.optJSONObject(idx) ?: return@mapNotNull null
        val ws = rec.optString("workspaceId")
        // A profile whose short meta is marked removed also hides the local record for the same
        // workspace, so a removed short stays hidden even if it is still stored locally.
        if (shortMetaOf(profiles.value[ws])?.optBoolean("removed") == true) return@mapNotNull null
        // The local meta string is wrapped as {"settings":{"short": meta}} so the same profile
        // parser reads it. A record that fails to parse, or parses to null, is dropped instead of
        // failing the whole list.
        val pm = runCatching {
            shortMetaOfProfile(JSONObject().put("settings", JSONObject().put("short", rec.optString("meta"))))
        }.getOrNull() ?: return@mapNotNull null
        // Records without a workspaceId are skipped. A blank title gets the placeholder name.
        if (ws.isBlank()) null else ShortRow(ws, rec.optString("title").ifBlank { "未命名短篇" }, pm)
    }
    // Profile rows come before local rows in the concatenation, so distinctBy keeps the profile
    // version when both exist for one wsId. The final order is a descending string comparison of
    // wsId.
    val shorts = profiles.value.mapNotNull { (wsId, p) ->
        val meta = shortMetaOfProfile(p) ?: return@mapNotNull null
        // The title falls back first to the matching workspace name, then to the placeholder.
        val name = p.optString("title").ifBlank { workspaces.value.firstOrNull { it.optString("id") == wsId }?.optString("name") ?: "未命名短篇" }
        ShortRow(wsId, name, meta)
    }.let { (it + localRows).distinctBy { r -> r.wsId } }.sortedByDescending { it.wsId }

    val activeTax = tax.value
    // A saved channelId not in the current taxonomy falls back to the first channel. For example,
    // "general" missing means channels[0] is used.
    val channel = activeTax?.channels?.firstOrNull { it.id == channelId.value } ?: activeTax?.channels?.firstOrNull()
    val activeChannelId = channel?.id ?: ""
    // An empty activeChannelId (no taxonomy or no channels) applies no channel filter.
    val genres = activeTax?.genres?.filter { activeChannelId.isEmpty() || it.channels.contains(activeChannelId) } ?: emptyList()
    // Null when the saved genreId is not valid for the active channel.
    val genre = genres.firstOrNull { it.id == genreId.value }
    val tags = activeTax?.tags ?: emptyList()

    // Enabled only while busy. The empty handler swallows back presses until writing has started.
    BackHandler(busy.value) { /* 忙碌时拦截返回 */ }
    PageScaffold("短篇", if (busy.value) null else onBack, {
        IconButton(
            onClick = {
                showForm.value = !showForm.value
                prepared.value = null
            },
            enabled = !busy.value,
        ) {
            Icon(if (showForm.value) Icons.Default.Close else Icons.Default.Add, contentDescription = null)
        }
        IconButton(
            onClick = { load(scope, loading, workspaces, profiles, tax, hostWsId, error) },
            enabled = !loading.value,
        ) {
            Icon(Icons.Default.Refresh, contentDescription = null)
        }
    }) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                "手机发起短篇，选择本机托管或云空间；托管电脑负责推进写作，不会放进长篇书架。",
                color = MelvaNiaTheme.TextSecondary,
                fontSize = 12.5.sp,
                lineHeight = 18.sp,
            )
            if (hosts.isEmpty()) {
                Surface(
                    Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    color = MelvaNiaTheme.Amber.copy(alpha = 0.12f),
                ) {
                    Text("还没有可托管短篇的电脑。", modifier = Modifier.padding(12.dp), fontSize = 12.5.sp)
                }
            }
            error.value?.let {
                Text("操作未完成：$it", color = MelvaNiaTheme.Rose, fontSize = 12.5.sp)
            }
            if (busy.value) {
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth(),
                    color = MelvaNiaTheme.Primary,
                    trackColor = MelvaNiaTheme.SurfaceCard,
                )
            }
            // Shown only when nothing is loaded yet. A refresh with data already on screen shows
            // no bar.
            if (loading.value && profiles.value.isEmpty()) {
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth(),
                    color = MelvaNiaTheme.Primary,
                    trackColor = MelvaNiaTheme.SurfaceCard,
                )
            }
            OutlinedButton(
                onClick = { showRadar.value = !showRadar.value },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value,
            ) {
                Text(if (showRadar.value) "收起雷达" else "短篇雷达")
            }
            if (showRadar.value) {
                ShortRadarPanel(
                    tax.value,
                    hosts,
                    profiles.value,
                    hostWsId.value,
                    { hostWsId.value = it },
                    openAnnotation,
                ) { candidate ->
                    // 采用雷达候选：填入表单并打开
                    tax.value = candidate.taxonomy
                    // Uses the same 60 and 2000 character caps as the text fields.
                    title.value = candidate.title.take(60)
                    idea.value = candidate.idea.take(2000)
                    words.intValue = candidate.targetWords
                    channelId.value = candidate.channelId
                    genreId.value = candidate.genreId
                    tagIds.value = candidate.tagIds
                    prepared.value = null
                    showRadar.value = false
                    showForm.value = true
                }
            }
            if (showForm.value) {
                Surface(
                    Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    color = MelvaNiaTheme.SurfaceDark,
                    border = BorderStroke(1.dp, MelvaNiaTheme.BorderGlass),
                ) {
                    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        OutlinedTextField(
                            value = title.value,
                            onValueChange = { title.value = it.take(60) },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("书名") },
                            singleLine = true,
                        )
                        OutlinedTextField(
                            value = idea.value,
                            onValueChange = { idea.value = it.take(2000) },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("想法") },
                        )
                        TextButton(onClick = { showWritePicker.value = true }, enabled = !busy.value) {
                            Text("执笔助手")
                        }
                        TextButton(onClick = { showAuditPicker.value = true }, enabled = !busy.value) {
                            Text(auditModelLabel.value.ifBlank { "审稿助手" })
                        }
                    }
                }
            }
            if (showAuditPicker.value) {
                CloudAssistantPickerDialog(
                    auditDesktop.value,
                    auditModel.value,
                    { k ->
                        auditModel.value = k
                        // Empty when the key is unknown to the host or the model has no
                        // shortLabel. The button then shows its default text.
                        auditModelLabel.value =
                            auditDesktop.value?.models?.firstOrNull { it.key == k }?.let { it.shortLabel ?: "" } ?: ""
                        showAuditPicker.value = false
                    },
                    { showAuditPicker.value = false },
                )
            }
            if (showWritePicker.value) {
                CloudAssistantPickerDialog(
                    auditDesktop.value,
                    writeModel.value ?: "__follow__",
                    {
                        writeModel.value = it
                        showWritePicker.value = false
                    },
                    { showWritePicker.value = false },
                )
            }
            prepared.value?.let {
                Surface(
                    Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    color = MelvaNiaTheme.SurfaceDark,
                    border = BorderStroke(1.dp, MelvaNiaTheme.Primary.copy(alpha = 0.35f)),
                ) {
                    Column(Modifier.padding(14.dp)) {
                        TextButton(onClick = { prepared.value = null }) { Text("关闭") }
                    }
                }
            }
            Text(
                "我的短篇（${shorts.size}）",
                color = MelvaNiaTheme.TextPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
            // Shown only after loading finishes, so an empty list during the first load shows
            // nothing.
            if (shorts.isEmpty() && !loading.value) {
                Text(
                    "还没有短篇。点右上角「+」创建；书名和想法可以留空，由助手先提供选题。",
                    color = MelvaNiaTheme.TextSecondary,
                    fontSize = 12.5.sp,
                    lineHeight = 17.sp,
                )
            }
            shorts.forEach { s ->
                Surface(
                    Modifier.fillMaxWidth().clickable {
                        // Tapping the expanded row collapses it, and tapping another row moves the
                        // selection. At most one row is expanded.
                        selected.value = if (selected.value == s.wsId) null else s.wsId
                    },
                    shape = RoundedCornerShape(14.dp),
                    color = MelvaNiaTheme.SurfaceDark,
                    border = BorderStroke(1.dp, MelvaNiaTheme.BorderGlass),
                ) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(s.title, color = MelvaNiaTheme.TextPrimary, fontWeight = FontWeight.Bold)
                        if (selected.value == s.wsId) {
                            TextButton(
                                onClick = {
                                    removeError.value = null
                                    removeRequest.value = s
                                },
                                enabled = !busy.value,
                            ) { Text("移除") }
                        }
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
        }
    }
    removeRequest.value?.let { row ->
        AlertDialog(
            onDismissRequest = { if (!removing.value) removeRequest.value = null },
            confirmButton = {
                TextButton(
                    onClick = { removeShort(scope, removing, removeError, profiles, selected, removeRequest, row) },
                    enabled = !removing.value,
                ) {
                    Text(if (removing.value) "移除中…" else "移除")
                }
            },
            dismissButton = {
                TextButton(onClick = { removeRequest.value = null }, enabled = !removing.value) {
                    Text("取消")
                }
            },
            title = { Text("移除短篇") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("移除《${row.title}》的列表记录，空间和文件会保留。")
                    removeError.value?.let {
                        Text(it, color = MelvaNiaTheme.Rose, fontSize = 12.sp)
                    }
                }
            },
        )
    }
}
