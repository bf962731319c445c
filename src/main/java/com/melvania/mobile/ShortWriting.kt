/*
 * Runs the phone-side flow for short writing jobs: pick or adopt a topic, create a workspace for
 * it, hand it to a host computer and follow it to a finished manuscript. ShortWritingScreen keeps
 * all screen state in Compose state holders and fills them through loadShortWritingScreen. Its
 * list merges server book profiles with local short records, and profile rows win.
 * shortWritingScreenCreate records the short locally as pending, saves its profile, then reloads.
 * ShortDetail finds or receives a job id, then polls and listens for status. ShortRunActions turns
 * the run marker in the reply into actions, picks and operations sent back to the computer.
 */
package com.melvania.mobile

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.CheckBoxOutlineBlank
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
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
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/**
 * Screen entry point. Fields made with rememberSaveable (the form inputs and model choices)
 * survive activity recreation, while lists, flags and dialogs made with remember start over. Three
 * effects feed the state: a one-time load, a cloud model fetch keyed on storage mode, and a host
 * poll keyed on the selected host.
 */
@Composable
fun ShortWritingScreen(
    onBack: () -> Unit,
    openAnnotation: (String) -> Unit,
    openReader: (hostId: String, wsId: String, cap: String) -> Unit,
) {
    // Coroutines for loading, creating and removing run in this composition scope, so they are
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Raw workspace objects; the host list and the fallback names of shorts are both derived from
    // this on every recomposition.
    val workspaces = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // 短篇画像，按 wsId 索引。
    val profiles = remember { mutableStateOf<Map<String, JSONObject>>(emptyMap()) }
    // Null until a load succeeds, or when parseShortTaxonomy rejects the payload; the channel,
    // genre and tag menus below are then empty.
    val tax = remember { mutableStateOf<ShortTaxonomy?>(null) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    // Toggled by the top-bar button. Each toggle also clears prepared, so the creation result
    // panel and the form are never shown together after a toggle.
    val showForm = remember { mutableStateOf(false) }
    val showRadar = remember { mutableStateOf(false) }
    // Set only after a short's workspace and profile were saved; the panel it drives offers just a
    // close button.
    val prepared = remember { mutableStateOf<PreparedShort?>(null) }
    // 当前展开的短篇 wsId。
    val selected = remember { mutableStateOf<String?>(null) }
    // True while a removal request runs; the confirm dialog cannot be dismissed or confirmed again
    // during that time.
    val removing = remember { mutableStateOf(false) }
    // 待确认移除的短篇；确认框关闭时为空。
    val removeRequest = remember { mutableStateOf<ShortRow?>(null) }
    val removeError = remember { mutableStateOf<String?>(null) }

    // 表单状态在重建后保留。
    val title = rememberSaveable { mutableStateOf("") }
    val idea = rememberSaveable { mutableStateOf("") }
    // Default word count 8000 is one of the SHORT_WORDS steps; a saved value outside them is
    // carried into the meta as typed.
    val words = rememberSaveable { mutableIntStateOf(8000) }
    // If "general" is not a channel in the loaded taxonomy, the channel lookup further down falls
    // back to the first channel.
    val channelId = rememberSaveable { mutableStateOf("general") }
    val genreId = rememberSaveable { mutableStateOf("") }
    // Empty until loadShortWritingScreen picks a default host; creation returns early while it is
    // blank.
    val hostWsId = rememberSaveable { mutableStateOf("") }

    // The mode value "cloud" switches model choice to the gateway list, and its ready flag gates
    // creation.
    val cloudChoice = rememberCloudStorageChoice()
    val cloudModels = remember { mutableStateOf<List<GatewayModelInfo>>(emptyList()) }
    val cloudModel = rememberSaveable { mutableStateOf("") }
    // 云端审稿助手（空表示不单独指定）。
    val cloudAuditModel = rememberSaveable { mutableStateOf("") }
    val cloudModelsError = remember { mutableStateOf<String?>(null) }

    // 发起写作期间为真：锁住返回与各操作按钮。
    val busy = remember { mutableStateOf(false) }
    // Unlike the other form fields this uses plain remember, so selected tag ids reset when the
    // activity is recreated.
    val tagIds = remember { mutableStateOf<List<String>>(emptyList()) }
    // 托管电脑上的审稿/执笔助手覆盖，空表示跟随默认。
    val auditModel = rememberSaveable { mutableStateOf<String?>(null) }
    val writeModel = rememberSaveable { mutableStateOf<String?>(null) }
    val knowledgeOff = rememberSaveable { mutableStateOf(false) }
    val auditModelLabel = rememberSaveable { mutableStateOf("") }
    // Keyed on the host id, so choosing another host gives a fresh null state until the poll loop
    // below fills it.
    val auditDesktop = remember(hostWsId.value) { mutableStateOf<DesktopAgentState?>(null) }
    val showAuditPicker = remember { mutableStateOf(false) }
    val showWritePicker = remember { mutableStateOf(false) }
    // Keyed on Unit, so the first load runs once per entry into composition; later loads come from
    // the refresh button and after creation.
    LaunchedEffect(Unit) {
        loadShortWritingScreen(scope, loading, workspaces, profiles, tax, hostWsId, error)
    }
    // 云端模式下拉取可用的云端助手，并校正已选助手。
    LaunchedEffect(cloudChoice.mode) {
        // Only cloud mode needs gateway models; leaving cloud mode keeps the previous list
        // untouched.
        if (cloudChoice.mode != "cloud") return@LaunchedEffect
        try {
            val list = withContext(Dispatchers.IO) { chooseWriterModels() }
            val models = mobileAgentModels(list)
            cloudModels.value = models
            // Keeps the chosen writer valid: a saved id missing from the list is replaced by the
            // first model, or by an empty string when the list is empty. For example a saved "x"
            // with models [a, b] becomes "a".
            if (models.none { it.id == cloudModel.value }) {
                cloudModel.value = models.firstOrNull()?.id ?: ""
            }
            // An audit model missing from the list is reset to empty, which means no separate
            // cloud audit model.
            if (models.none { it.id == cloudAuditModel.value }) {
                cloudAuditModel.value = ""
            }
            // An empty list still counts as a successful read but shows a notice; a non-empty list
            // clears any earlier notice.
            cloudModelsError.value = if (models.isEmpty()) "当前没有可用于云端写作的助手。" else null
        } catch (e: Exception) {
            cloudModels.value = emptyList()
            cloudModelsError.value = "读取云端助手失败：${friendlyError(e)}"
        }
    }
    // 每分钟刷新托管电脑的助手状态；已选审稿助手不再可用时清空。
    LaunchedEffect(hostWsId.value) {
        // With no host there is nothing to poll, and the desktop state is cleared so the pickers
        // have no models.
        if (hostWsId.value.isBlank()) {
            auditDesktop.value = null
            return@LaunchedEffect
        }
        // The loop runs until the host id changes or the screen leaves, because either cancels
        // this effect at the delay.
        while (true) {
            // Errors are turned into null here, so a failed read just skips this round.
            val d = runCatching { withContext(Dispatchers.IO) { loadDesktopAgent(hostWsId.value) } }.getOrNull()
            val info = parseDesktopAgent(d)
            // A null parse result keeps the last known state instead of wiping it.
            if (info != null) {
                auditDesktop.value = info
                // A chosen audit model that the host no longer offers is dropped with its label,
                // so the form falls back to the default; a null choice is never touched.
                if (auditModel.value != null && info.models.none { it.key == auditModel.value }) {
                    auditModel.value = null
                    auditModelLabel.value = ""
                }
            }
            delay(60_000)
        }
    }

    // A JSON null hostDeviceId is ruled out by isNull before the blank test, so only workspaces
    // with a real device id count as hosts.
    val hosts = workspaces.value.filter { !it.isNull("hostDeviceId") && it.optString("hostDeviceId").isNotBlank() }
    // Read on every recomposition, so records written during creation show up as soon as state
    // changes cause a redraw.
    val localRecords = Api.shortRecords()
    // 本机记录中画像尚未同步的工作区。
    val pendingProfiles = (0 until localRecords.length()).mapNotNull { idx ->
        localRecords.optJSONObject(idx)?.takeIf { it.optBoolean("profilePending") }?.optString("workspaceId")
    }.toSet()
    // 本机记录里的短篇，画像已标记移除的除外。
    val localRows = (0 until localRecords.length()).mapNotNull { idx ->
        val rec = localRecords.optJSONObject(idx) ?: return@mapNotNull null
        val ws = rec.optString("workspaceId")
        if (shortMetaOf(profiles.value[ws])?.optBoolean("removed") == true) return@mapNotNull null
        // The stored meta text is wrapped in a settings.short object so shortMetaOfProfile can
        // apply the same parsing and clamping as for profiles; any parse failure drops the row.
        val pm = runCatching {
            shortMetaOfProfile(JSONObject().put("settings", JSONObject().put("short", rec.optString("meta"))))
        }.getOrNull() ?: return@mapNotNull null
        // Records without a workspace id are skipped; a blank title falls back to the default
        // name.
        if (ws.isBlank()) null else ShortRow(ws, rec.optString("title").ifBlank { "未命名短篇" }, pm)
    }
    // Profile rows come first and distinctBy keeps the first row per wsId, so a profile beats a
    // local record for the same short. The result is sorted by wsId text, descending; ids "b" and
    // "a" list as b, a.
    val shorts = profiles.value.mapNotNull { (wsId, p) ->
        val meta = shortMetaOfProfile(p) ?: return@mapNotNull null
        // The name falls back from the profile title to the workspace name to the default name.
        val name = p.optString("title").ifBlank { workspaces.value.firstOrNull { it.optString("id") == wsId }?.optString("name") ?: "未命名短篇" }
        ShortRow(wsId, name, meta)
    }.let { (it + localRows).distinctBy { r -> r.wsId } }.sortedByDescending { it.wsId }

    val activeTax = tax.value
    // Uses the chosen channel, else the first channel, else null when no taxonomy is loaded.
    val channel = activeTax?.channels?.firstOrNull { it.id == channelId.value } ?: activeTax?.channels?.firstOrNull()
    val activeChannelId = channel?.id ?: ""
    // With a taxonomy but no channel id, every genre is shown; without a taxonomy the list is
    // empty.
    val genres = activeTax?.genres?.filter { activeChannelId.isEmpty() || it.channels.contains(activeChannelId) } ?: emptyList()
    // Null whenever the saved genre is not offered under the current channel, for example right
    // after switching channels.
    val genre = genres.firstOrNull { it.id == genreId.value }
    val tags = activeTax?.tags ?: emptyList()

    // Enabled only while busy, and then it swallows back presses; the scaffold also gets a null
    // back action in that state.
    BackHandler(busy.value) { /* 忙碌时拦截返回 */ }
    PageScaffold("短篇", if (busy.value) null else onBack, {
        // Opens or closes the form and drops any shown creation result; disabled while a creation
        // runs.
        IconButton(
            onClick = {
                showForm.value = !showForm.value
                prepared.value = null
            },
            enabled = !busy.value,
        ) {
            Icon(if (showForm.value) Icons.Default.Close else Icons.Default.Add, contentDescription = null)
        }
        // Disabled during a load so two loads never overlap from this button.
        IconButton(
            onClick = { loadShortWritingScreen(scope, loading, workspaces, profiles, tax, hostWsId, error) },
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
                color = MelvaNiaTheme.textSecondary,
                fontSize = 12.5.sp,
                lineHeight = 18.sp,
            )
            // Without hosts no short can be created, because creation needs a host workspace id.
            if (hosts.isEmpty()) {
                Surface(
                    Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    color = MelvaNiaTheme.amber.copy(alpha = 0.12f),
                ) {
                    Text("还没有可托管短篇的电脑。", modifier = Modifier.padding(12.dp), fontSize = 12.5.sp)
                }
            }
            error.value?.let {
                Text("操作未完成：$it", color = MelvaNiaTheme.rose, fontSize = 12.5.sp)
            }
            if (busy.value) {
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth(),
                    color = MelvaNiaTheme.primary,
                    trackColor = MelvaNiaTheme.surfaceCard,
                )
            }
            // Shown only while the first load has no profiles yet; later reloads keep the list
            // visible without a bar.
            if (loading.value && profiles.value.isEmpty()) {
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth(),
                    color = MelvaNiaTheme.primary,
                    trackColor = MelvaNiaTheme.surfaceCard,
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
                // The radar can change the selected host through the callback, and its last
                // callback adopts a candidate into the form.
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
                    // Title is cut to 60 characters and the idea to 2000 before they reach the
                    // form.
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
                    color = MelvaNiaTheme.surfaceDark,
                    border = BorderStroke(1.dp, MelvaNiaTheme.borderGlass),
                ) {
                    // The call returns a composable lambda that is invoked at once; every form
                    // field and screen state holder is passed so the form can also start a
                    // creation.
                    NewShortFormContent(
                        title, idea, activeTax, genre, tags, cloudChoice, hostWsId, cloudModel, hosts, words,
                        activeChannelId, channel, cloudAuditModel, auditModel, knowledgeOff, writeModel, scope,
                        channelId, genreId, genres, tagIds, busy, cloudModels, cloudModelsError, auditModelLabel,
                        profiles, auditDesktop, showWritePicker, showAuditPicker, error, showForm, showRadar,
                        prepared, loading, workspaces, tax, selected,
                    )()
                }
            }
            // The chosen key is stored along with the model's short label from the host's model
            // list, or an empty label when the key is not found.
            if (showAuditPicker.value) {
                CloudAssistantPickerDialog(
                    auditDesktop.value,
                    auditModel.value,
                    { k ->
                        auditModel.value = k
                        auditModelLabel.value =
                            auditDesktop.value?.models?.firstOrNull { it.key == k }?.let { it.shortLabel ?: "" } ?: ""
                        showAuditPicker.value = false
                    },
                    { showAuditPicker.value = false },
                )
            }
            if (showWritePicker.value) {
                // A null write model is shown as the "__follow__" entry; whatever key the user
                // picks is stored as given.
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
                    color = MelvaNiaTheme.surfaceDark,
                    border = BorderStroke(1.dp, MelvaNiaTheme.primary.copy(alpha = 0.35f)),
                ) {
                    Column(Modifier.padding(14.dp)) {
                        TextButton(onClick = { prepared.value = null }) { Text("关闭") }
                    }
                }
            }
            Text(
                "我的短篇（${shorts.size}）",
                color = MelvaNiaTheme.textPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
            // The empty notice waits for loading to finish so it does not flash during the first
            // load.
            if (shorts.isEmpty() && !loading.value) {
                Text(
                    "还没有短篇。点右上角「+」创建；书名和想法可以留空，由助手先提供选题。",
                    color = MelvaNiaTheme.textSecondary,
                    fontSize = 12.5.sp,
                    lineHeight = 17.sp,
                )
            }
            shorts.forEach { s ->
                Surface(
                    Modifier.fillMaxWidth().clickable {
                        // Tapping the open short closes it, and tapping another opens that one, so
                        // at most one detail is expanded.
                        selected.value = if (selected.value == s.wsId) null else s.wsId
                    },
                    shape = RoundedCornerShape(14.dp),
                    color = MelvaNiaTheme.surfaceDark,
                    border = BorderStroke(1.dp, MelvaNiaTheme.borderGlass),
                ) {
                    // Like the form, this returns a composable lambda that is invoked right away
                    // with the row's state holders.
                    ShortRowItem(
                        s, pendingProfiles, scope, hostWsId, hosts, localRows, openAnnotation, openReader,
                        selected, busy, error, loading, workspaces, profiles, tax, removeError, removeRequest,
                    ).invoke()
                }
            }
            Spacer(Modifier.height(16.dp))
        }
    }
    // The dialog lives while removeRequest is set. A successful removal clears it; a failure
    // leaves it open with the error shown inside.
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
                        Text(it, color = MelvaNiaTheme.rose, fontSize = 12.sp)
                    }
                }
            },
        )
    }
}


private const val SHORT_FALLBACK =
    "这个任务需要新版电脑端青羽 才能执行。请不要执行任何操作，也不要修改任何文件，直接回复一句：「请把电脑端青羽 更新到最新版本后，再从手机发起短篇」。"
private const val SHORT_KB_QUERY = "番茄短故事 创作方法 细纲 写法 爆款"

// 合法字数档位
internal val SHORT_WORDS = listOf(6000, 8000, 12000, 20000)

// 章节数:按字数档位取,其他字数按 8 节算
internal fun shortSections(words: Int): Int = when (words) {
    // Section count per word step: 6000 gives 6, 8000 gives 8, 12000 gives 10, 20000 gives 12, and
    // any other count, such as 7000, gives 8.
    6000 -> 6
    8000 -> 8
    12000 -> 10
    20000 -> 12
    else -> 8
}

private fun shortSectionWords(words: Int): Int = maxOf(300, words / shortSections(words))

// Windows 非法字符换成 _、空白合并、截取 40 字,空了就用默认名
fun shortFolderName(title: String): String {
    // Characters invalid in Windows file names, plus CR, LF and tab, become underscores. "a/b: c"
    // becomes "a_b_ c", and a title of just a newline becomes "_", not empty.
    val base = Regex("[\\\\/:*?\"<>|\\r\\n\\t]").replace(title, "_")
    // Whitespace runs collapse to one space, the ends are trimmed, and the result is cut to 40
    // characters (UTF-16 units).
    val collapsed = Regex("\\s+").replace(base, " ").trim().take(40)
    // Only a blank or whitespace-only title reaches the default name.
    return collapsed.ifEmpty { "未命名短篇" }
}

/**
 * The key under which a short's dispatched job id is remembered; wsId "w1" gives "w1:SHORT".
 */
fun shortJobKey(wsId: String): String = "$wsId:SHORT"

// 选题菜单数据源:没有 payload、channels 或 genres 为空就返回 null
fun parseShortTaxonomy(raw: JSONObject?): ShortTaxonomy? {
    // A missing payload object means no usable taxonomy.
    val p = raw?.optJSONObject("payload") ?: return null
    // Channels need both a non-blank id and a non-blank name; the rest are dropped.
    val channels = p.optJSONArray("channels").let { a -> (0 until (a?.length() ?: 0)).mapNotNull { a?.optJSONObject(it)?.let { o -> o.optString("id") to o.optString("name") } }.filter { it.first.isNotBlank() && it.second.isNotBlank() }.map { (id, name) -> ShortChannel(id, name) } }
    val channelIds = channels.map { it.id }.toSet()
    // Genres need a non-blank id and name. Their channel list keeps only known channel ids, and a
    // genre matching none is offered under every channel. With channels {a, b}, a genre listing
    // ["x"] gets [a, b], and one listing ["a", "x"] gets [a].
    val genres = p.optJSONArray("genres").let { a -> (0 until (a?.length() ?: 0)).mapNotNull { a?.optJSONObject(it)?.let { o ->
        val id = o.optString("id").ifBlank { return@mapNotNull null }
        val name = o.optString("name").ifBlank { return@mapNotNull null }
        val ids = o.optJSONArray("channels").let { b -> (0 until (b?.length() ?: 0)).mapNotNull { b?.optString(it) } }
        // 某体裁一个合法都对不上 = 兜底全压合法
        val own = ids.filter { it in channelIds }.ifEmpty { channelIds.toList() }
        ShortGenre(id, name, own, o.optString("hint").ifBlank { null })
    } } }
    // Tags also need both id and name; an empty tag list is allowed.
    val tags = p.optJSONArray("tags").let { a -> (0 until (a?.length() ?: 0)).mapNotNull { a?.optJSONObject(it)?.let { o -> ShortTag(o.optString("id").ifBlank { return@mapNotNull null }, o.optString("name").ifBlank { return@mapNotNull null }) } } }
    // Without channels or genres the menus cannot be built, so the whole taxonomy is rejected even
    // if tags are present.
    if (channels.isEmpty() || genres.isEmpty()) return null
    // The version comes from the top-level object, not the payload, and is "unknown" when absent.
    return ShortTaxonomy(raw.optString("version", "unknown"), channels, genres, tags)
}

// 读短篇 meta:没有或标了 removed 就返回 null;targetWords 不在档位里退回 8000
fun shortMetaOfProfile(profile: JSONObject?): ShortMeta? {
    // No short meta on the profile means the profile is not a short.
    val m = shortMetaOf(profile) ?: return null
    // Removed shorts read as null, which is how removed rows vanish from the screen list.
    if (m.optBoolean("removed")) return null
    // targetWords outside SHORT_WORDS becomes 8000, so 10000 reads as 8000. Tag ids and names take
    // the first three entries and then drop blanks, so [a, "", c, d] gives [a, c]. titleInput is
    // null only when the key is absent. Blank audit, cloud and write models become null.
    return ShortMeta(
        idea = m.optString("idea"),
        targetWords = m.optInt("targetWords", 8000).let { if (it in SHORT_WORDS) it else 8000 },
        channelId = m.optString("channelId"),
        genreId = m.optString("genreId"),
        tagIds = (m.optJSONArray("tagIds") ?: JSONArray()).let { a -> (0 until minOf(a.length(), 3)).mapNotNull { i -> a.optString(i).takeIf { it.isNotBlank() } } },
        channelName = m.optString("channelName"),
        genreName = m.optString("genreName"),
        genreHint = m.optString("genreHint"),
        tagNames = (m.optJSONArray("tagNames") ?: JSONArray()).let { a -> (0 until minOf(a.length(), 3)).mapNotNull { i -> a.optString(i).takeIf { it.isNotBlank() } } },
        taxonomyVersion = m.optString("taxonomyVersion"),
        folder = m.optString("folder"),
        titleInput = m.has("titleInput").takeIf { it }?.let { m.optString("titleInput") },
        auditModel = m.optString("auditModel").takeIf { it.isNotBlank() },
        knowledgeOff = m.optBoolean("knowledgeOff"),
        cloudModel = m.optString("cloudModel").takeIf { it.isNotBlank() },
        writeModel = m.optString("writeModel").takeIf { it.isNotBlank() },
    )
}

// ── 状态/文案 ──
internal fun shortStatusLabel(st: JobStatus): String? {
    // Null when the reply carries no run marker; every state check below then fails and the result
    // is null.
    val run = WritingJobs.runMarker(st.reply)
    // review 但没有 confirm 动作 = 还在挑选题候选
    if (st.phase == JobPhase.WAITING && run?.state == "review" && "confirm" !in run!!.actions)
        return "选题候选已生成，等你挑选"
    // The candidate case is tested first, so a review without a confirm action never gets the
    // creation card label. Unmatched cases return null so callers fall back to the generic status
    // label, and a cancelled failure reads as paused.
    return when {
        st.phase == JobPhase.WAITING && run?.state == "review" -> "创作卡已生成，等你确认"
        st.phase == JobPhase.WAITING && run?.state == "paused" -> "已暂停，等你决定"
        st.phase == JobPhase.WAITING && run?.state == "failed" -> "没有开始，原因见下面"
        st.phase == JobPhase.DONE && run?.state == "done" -> "已完成"
        st.phase == JobPhase.FAILED && st.agentStatus == "cancelled" -> "已暂停（这一轮被取消了）"
        else -> null
    }
}


// Loads workspaces, profiles and the taxonomy off the main thread and stores them in the screen state.
internal fun loadShortWritingScreen(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    workspaces: MutableState<List<JSONObject>>,
    profileMap: MutableState<Map<String, JSONObject>>,
    tax: MutableState<ShortTaxonomy?>,
    hostWsId: MutableState<String>,
    err: MutableState<String?>,
) {
    // loading is set at the start and cleared at the end on both success and failure.
    scope.launch {
        loading.value = true
        try {
            // Fetch the three datasets one after another
            val ws = withContext(Dispatchers.IO) { Api.workspaces() }
            val pr = withContext(Dispatchers.IO) { Api.bookProfiles() }
            val taxo = withContext(Dispatchers.IO) { Api.shortTaxonomy() }
            // Entries that are not objects are dropped.
            workspaces.value = (0 until ws.length()).mapNotNull { ws.optJSONObject(it) }
            // Profiles are keyed by workspaceId; for duplicates the later one wins, and profiles
            // without one share the key "".
            profileMap.value = (0 until pr.length()).mapNotNull { pr.optJSONObject(it) }
                .associateBy { it.optString("workspaceId") }
            // A payload that fails parsing clears the taxonomy rather than keeping an older one.
            tax.value = parseShortTaxonomy(taxo)

            // Default host when none valid is selected: the writing workspace if it is a host, otherwise the first host
            val hosts = workspaces.value.filter {
                !it.isNull("hostDeviceId") && it.optString("hostDeviceId").isNotBlank()
            }
            // A host that is still valid is kept. Otherwise the writing workspace is preferred
            // when it is a host, then the first host, then empty. A saved "h9" that is no longer a
            // host, with "h2" as a host writing workspace, becomes "h2".
            if (hostWsId.value.isBlank() || hosts.none { it.optString("id") == hostWsId.value }) {
                hostWsId.value = hosts.firstOrNull { it.optString("id") == Api.writingWorkspaceId }?.optString("id")
                    ?: hosts.firstOrNull()?.optString("id") ?: ""
            }
            // The error is cleared only after a fully successful load.
            err.value = null
        } catch (e: Exception) {
            err.value = friendlyError(e)
        }
        loading.value = false
    }
}


/**
 * Prefix put in front of a cloud audit model id, so that id is stored with the prefix in the meta.
 */
private const val AUDIT_MODEL_PREFIX = "melvania-cloud-writer/"

/**
 * Validates the form, builds a ShortMeta from it, then creates the workspace, records it locally
 * as pending, saves the profile, records it again and reloads. The prepared spec is filled only
 * when every step succeeded.
 */
internal fun shortWritingScreenCreate(
    cloudChoice: CloudStorageChoice,
    hosts: List<JSONObject>,
    activeChannelId: String,
    selectedGenre: ShortGenre?,
    selectedChannel: ShortChannel?,
    selectedTags: List<ShortTag>,
    activeTaxonomy: ShortTaxonomy?,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    hostWsId: MutableState<String>,
    cloudModels: MutableState<List<GatewayModelInfo>>,
    cloudModel: MutableState<String>,
    error: MutableState<String?>,
    title: MutableState<String>,
    idea: MutableState<String>,
    targetWords: MutableIntState,
    selectedTagIds: MutableState<List<String>>,
    cloudAuditModel: MutableState<String>,
    auditModel: MutableState<String?>,
    knowledgeOff: MutableState<Boolean>,
    writeModel: MutableState<String?>,
    showForm: MutableState<Boolean>,
    showWindPanel: MutableState<Boolean>,
    profiles: MutableState<Map<String, JSONObject>>,
    prepared: MutableState<PreparedShort?>,
    loading: MutableState<Boolean>,
    workspaces: MutableState<List<JSONObject>>,
    tax: MutableState<ShortTaxonomy?>,
    selected: MutableState<String?>,
) {
    // These guards return silently with no message: already busy, no host, storage not ready, or a
    // cloud writer not in the loaded list.
    if (busy.value || hostWsId.value.isBlank()) return
    if (!cloudChoice.ready) return
    if (cloudChoice.mode == "cloud" &&
        cloudModels.value.none { it.id == cloudModel.value }
    ) {
        return
    }
    val selectedHostId = hostWsId.value
    // A host id that no longer matches any host is reported instead of creating a short without a
    // host.
    val host = hosts.firstOrNull { it.optString("id") == selectedHostId } ?: run {
        error.value = "请选择一个托管空间"
        return
    }
    // The trimmed title may be blank: the default name is used for the workspace and local record,
    // while the blank title goes into titleInput and the job spec.
    val reqTitle = title.value.trim()
    val folderTitle = reqTitle.ifBlank { "未命名短篇" }
    val reqIdea = idea.value.trim()
    val reqWords = targetWords.intValue
    val genreId = selectedGenre?.id.orEmpty()
    val tagIds = selectedTagIds.value
    val channelName = selectedChannel?.name.orEmpty()
    val genreName = selectedGenre?.name.orEmpty()
    val genreHint = selectedGenre?.hint.orEmpty()
    // Names keep the taxonomy's tag order, not the selection order, and ids missing from the
    // taxonomy get no name; selecting [t2, t1] from tags [t1, t2] gives names for t1, t2.
    val tagNames = selectedTags
        .filter { it.id in selectedTagIds.value }
        .map(ShortTag::name)
    val taxVersion = activeTaxonomy?.version.orEmpty()
    // The folder is built from the raw title, so a blank title gives the default folder name from
    // shortFolderName.
    val folder = "短篇/${shortFolderName(reqTitle)}"
    // 云端：审改模型为空则不审改，否则加云端写作前缀；非云端直接用所选审改模型
    val effectiveAuditModel = if (cloudChoice.mode == "cloud") {
        cloudAuditModel.value.takeUnless { it.isBlank() }?.let { AUDIT_MODEL_PREFIX + it }
    } else {
        auditModel.value
    }
    // cloudModel is kept only in cloud mode and writeModel only outside it, so at most one of them
    // is set in the meta.
    val meta = ShortMeta(
        idea = reqIdea,
        targetWords = reqWords,
        channelId = activeChannelId,
        genreId = genreId,
        tagIds = tagIds,
        channelName = channelName,
        genreName = genreName,
        genreHint = genreHint,
        tagNames = tagNames,
        taxonomyVersion = taxVersion,
        folder = folder,
        titleInput = reqTitle,
        auditModel = effectiveAuditModel,
        knowledgeOff = knowledgeOff.value,
        cloudModel = cloudModel.value.takeIf { cloudChoice.mode == "cloud" },
        writeModel = writeModel.value.takeIf { cloudChoice.mode != "cloud" },
    )
    // Busy is raised and both panels are hidden before the coroutine starts, so a second tap
    // returns at the busy guard; busy is lowered at the end on every path.
    busy.value = true
    showForm.value = false
    showWindPanel.value = false
    error.value = null
    scope.launch {
        // Records whether the workspace already exists, which decides the recovery shown on
        // failure.
        var createdWorkspaceId: String? = null
        try {
            val created = withContext(Dispatchers.IO) {
                Api.createWorkspace(folderTitle, null, cloudChoice.mode, cloudChoice.consentVersion)
            }
            // The id may come back at the top level or inside a workspace object; without either
            // the creation counts as failed.
            val workspaceId = created.optString("id").ifBlank {
                created.optJSONObject("workspace")?.optString("id").orEmpty()
            }
            if (workspaceId.isBlank()) {
                throw ApiException("CREATE_FAILED", "建空间失败：服务端没有返回空间 id")
            }
            createdWorkspaceId = workspaceId
            // Writing the local record first, with the pending flag, keeps the short in the list
            // even if the profile save below fails.
            Api.rememberShortRecord(workspaceId, folderTitle, meta.toJson(), profilePending = true)
            val profile = withContext(Dispatchers.IO) {
                Api.putShortBookProfile(workspaceId, folderTitle, meta.toJson())
            }
            // A profile that was not applied is treated as a failure; since the workspace exists,
            // the error path opens that short.
            if (!profile.optBoolean("applied")) {
                throw ApiException("PROFILE_NOT_SAVED", "短篇档案没有保存，请继续创建。")
            }
            // Rewritten without the pending flag once the profile is saved.
            Api.rememberShortRecord(workspaceId, folderTitle, meta.toJson())
            val bookTitle = writingBookTitle(host, profiles.value)
            // The job spec copies the saved meta; a blank audit model is passed as null.
            prepared.value = PreparedShort(
                wsId = workspaceId,
                title = folderTitle,
                hostWsId = selectedHostId,
                hostTitle = bookTitle,
                spec = WritingJobSpec.Short(
                    shortWorkspaceId = workspaceId,
                    title = reqTitle,
                    idea = meta.idea,
                    targetWords = meta.targetWords,
                    channelId = meta.channelId,
                    genreId = meta.genreId,
                    tagIds = meta.tagIds,
                    channelName = meta.channelName,
                    genreName = meta.genreName,
                    genreHint = meta.genreHint,
                    tagNames = meta.tagNames,
                    taxonomyVersion = meta.taxonomyVersion,
                    auditModel = meta.auditModel?.takeIf { it.isNotBlank() },
                    knowledgeOff = meta.knowledgeOff,
                    cloudModel = meta.cloudModel,
                    writeModel = meta.writeModel,
                ),
            )
            showForm.value = false
            // Reloading picks up the new profile so the short appears as a profile row.
            loadShortWritingScreen(scope, loading, workspaces, profiles, tax, hostWsId, error)
        } catch (e: Exception) {
            error.value = e.friendlyError()
            // After the workspace exists, the new short is expanded so it can be continued from
            // its row; before that, the form reopens with its saved fields.
            if (createdWorkspaceId != null) {
                selected.value = createdWorkspaceId
            } else {
                showForm.value = true
            }
        }
        busy.value = false
    }
}


// Finishes creating a short writing in the background, remembers its record and reloads the screen.
internal fun continueCreation(
  scope: CoroutineScope,
  busy: MutableState<Boolean>,
  error: MutableState<String?>,
  loading: MutableState<Boolean>,
  workspaces: MutableState<List<JSONObject>>,
  profiles: MutableState<Map<String, JSONObject>>,
  tax: MutableState<ShortTaxonomy?>,
  hostWsId: MutableState<String>,
  row: ShortRow,
) {
  // Ignored while another creation or continuation runs; busy is raised before launching and
  // cleared at the end.
  if (busy.value) return
  busy.value = true
  error.value = null
  scope.launch {
    try {
      withContext(Dispatchers.IO) {
        // Saves the row's meta to its profile again and throws when the server does not apply it.
        Api.continueShortCreation(row)
      }
      // The local record loses its pending state only after the profile save succeeded, because a
      // failed save throws before this line.
      Api.rememberShortRecord(row.wsId, row.title, row.meta.toJson())
      Snack.show("\u77ed\u7bc7\u6863\u6848\u5df2\u4fdd\u5b58\uff0c\u53ef\u4ee5\u7ee7\u7eed\u5199\u4f5c")
      // The reload turns the local row into a profile row.
      loadShortWritingScreen(scope, loading, workspaces, profiles, tax, hostWsId, error)
    } catch (e: Exception) {
      error.value = friendlyError(e)
    }
    busy.value = false
  }
}

// Removes a short writing from the list; the workspace and its files are kept.
internal fun removeShort(
  scope: CoroutineScope,
  removing: MutableState<Boolean>,
  removeError: MutableState<String?>,
  profiles: MutableState<Map<String, JSONObject>>,
  selected: MutableState<String?>,
  removeRequest: MutableState<ShortRow?>,
  row: ShortRow,
) {
  // A second confirm tap while a removal runs is ignored.
  if (removing.value) return
  removing.value = true
  removeError.value = null
  scope.launch {
    try {
      val updated: JSONObject? = withContext(Dispatchers.IO) {
        // Marks the profile removed on the server, or forgets the local record when there is no
        // short meta.
        Api.removeShortFromProfile(row.wsId)
      }
      // The returned profile replaces the cached one under the same wsId, so the row drops out of
      // the list without waiting for a reload.
      profiles.value = profiles.value + (row.wsId to updated!!)
      // Selection and dialog are cleared only on success; a failure keeps the dialog open with
      // removeError shown.
      selected.value = null
      removeRequest.value = null
      Snack.show("\u5df2\u4ece\u77ed\u7bc7\u5217\u8868\u79fb\u9664\uff0c\u7a7a\u95f4\u548c\u6587\u4ef6\u4fdd\u7559")
    } catch (e: Exception) {
      removeError.value = friendlyError(e)
    }
    removing.value = false
  }
}


/**
 * Look up the dispatched job for this short, unless one is already known. A found job is
 * remembered under the short's job key; otherwise the "no job found" flag is raised.
 */
private fun shortDetailFindJob(
    scope: kotlinx.coroutines.CoroutineScope,
    annId: androidx.compose.runtime.MutableState<String?>,
    findingJob: androidx.compose.runtime.MutableState<Boolean>,
    findError: androidx.compose.runtime.MutableState<String?>,
    s: ShortRow,
    noJobFound: androidx.compose.runtime.MutableState<Boolean>,
) {
    // With an id already known this returns without touching the finding flag, which ShortDetail
    // then started as false.
    if (annId.value != null) return
    findingJob.value = true
    findError.value = null
    scope.launch {
        try {
            // The search runs off the main thread; a found id is stored under the short's job key
            // so later visits start with it.
            val found = withContext(Dispatchers.IO) { ShortJobFinder(s).run() }
            if (found != null) {
                Api.rememberDispatchedJob(shortJobKey(s.wsId), found)
                annId.value = found
            }
            // The no-job flag is set only when the search completed; a failed search leaves it
            // unchanged and shows findError instead.
            noJobFound.value = (found == null)
        } catch (e: Exception) {
            findError.value = friendlyError(e)
        }
        // Cleared on every path, so the retry button appears after an error.
        findingJob.value = false
    }
}

/**
 * Refresh a dispatched job's status. Does nothing while no job id is known.
 * Errors are swallowed.
 */
internal suspend fun shortDetailRefresh(
    annId: androidx.compose.runtime.MutableState<String?>,
    status: androidx.compose.runtime.MutableState<JobStatus?>,
) {
    // Without a job id there is nothing to ask about, and the current status is left unchanged.
    val s = annId.value ?: return
    try {
        status.value = WritingDispatch.status(s)
    } catch (e: Exception) {
        // keep the last status on failure
    }
}

/** Load the short's manuscript off the main thread; a missing manuscript becomes empty text. */
private fun shortDetailReadManuscript(
    scope: kotlinx.coroutines.CoroutineScope,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    error: androidx.compose.runtime.MutableState<String?>,
    s: ShortRow,
    manuscript: androidx.compose.runtime.MutableState<String?>,
) {
    // Ignored while a read is in progress; the same loading flag also disables the section copy
    // and export buttons.
    if (loading.value) return
    loading.value = true
    error.value = null
    scope.launch {
        try {
            val text = withContext(Dispatchers.IO) { ShortManuscriptReader(s).run() }
            // A missing manuscript becomes empty text, so the detail shows the not-yet-written
            // notice instead of nothing.
            manuscript.value = text ?: ""
        } catch (e: Exception) {
            error.value = friendlyError(e)
        }
        loading.value = false
    }
}

/**
 * 单篇短篇：下发创作 · 状态 · 成稿。
 *
 * 下发与连接进度共用 [DispatchPanel]。
 */
@Composable
internal fun ShortDetail(
  s: ShortRow,
  hosts: List<JSONObject>,
  profiles: Map<String, JSONObject>,
  defaultHostWsId: String?,
  createdHere: Boolean,
  openAnnotation: (String) -> Unit,
  openReader: (wsId: String, nodeId: String, path: String) -> Unit,
  onRemove: () -> Unit,
) {
  val scope = rememberCoroutineScope()
  val clipboard = LocalClipboardManager.current
  val ctx = LocalContext.current
  // Starts from the job id remembered under the short's job key; keyed by wsId so another short
  // reads its own id.
  val annIdState = remember(s.wsId) { mutableStateOf<String?>(Api.dispatchedJob(shortJobKey(s.wsId))) }
  var annId by annIdState
  // A short created here starts on the default host; a short whose own workspace is a host uses
  // itself; any other short uses the default. A change of default host resets a manual choice.
  var hostWsId by remember(s.wsId, defaultHostWsId) {
    mutableStateOf(
      when {
        // 本地创建的草稿直接用默认托管电脑。
        createdHere -> defaultHostWsId
        hosts.any { it.optString("id") == s.wsId } -> s.wsId
        else -> defaultHostWsId
      }
    )
  }
  // Keyed on the job id too, so a new job starts with no status and no live progress.
  val statusState = remember(s.wsId, annId) { mutableStateOf<JobStatus?>(null) }
  var status by statusState
  val liveProgressState = remember(s.wsId, annId) { mutableStateOf<String?>(null) }
  var liveProgress by liveProgressState
  val manuscriptState = remember(s.wsId) { mutableStateOf<String?>(null) }
  val manuscript by manuscriptState
  val errorState = remember(s.wsId) { mutableStateOf<String?>(null) }
  var error by errorState
  val loadingState = remember(s.wsId) { mutableStateOf(false) }
  var loading by loadingState
  // 还没有任务 id 时先进入查找状态。
  val findingJobState = remember(s.wsId) { mutableStateOf(annId == null) }
  val findingJob by findingJobState
  val findErrorState = remember(s.wsId) { mutableStateOf<String?>(null) }
  val findError by findErrorState
  val noJobState = remember(s.wsId) { mutableStateOf(false) }
  val noJob by noJobState
  val exportTextState = remember(s.wsId) { mutableStateOf("") }
  var exportText by exportTextState
  // Asks the user for a plain-text file. A cancelled picker gives a null uri and nothing is
  // written; otherwise the export text state and error state go to ShortDetailExport.
  val exporter = rememberLauncherForActivityResult(
    ActivityResultContracts.CreateDocument("text/plain")
  ) { uri ->
    val target = uri ?: return@rememberLauncherForActivityResult
    scope.launch { ShortDetailExport(ctx, target, exportTextState, errorState).run() }
  }

  // 按 wsId 反查这本短篇已有的创作任务。
  fun findJob() = shortDetailFindJob(scope, annIdState, findingJobState, findErrorState, s, noJobState)

  suspend fun refresh() = ShortDetailRefreshTask(annIdState, statusState).run()

  fun readManuscript() = shortDetailReadManuscript(scope, loadingState, errorState, s, manuscriptState)

  // toFile 为 true 时走文件导出，否则拷进剪贴板。
  fun copyOrExportSections(toFile: Boolean) {
    val marker = WritingJobs.runMarker(status?.reply) ?: return
    loading = true
    error = null
    scope.launch {
      runCatching { WritingJobs.readShortSections(s.wsId, marker) }
        .onSuccess { text ->
          if (toFile) {
            // The text is stored before the picker opens because the result callback reads it from
            // this state later.
            exportText = text
            exporter.launch("${s.title}.txt")
          } else {
            clipboard.setText(AnnotatedString(text))
          }
        }
        .onFailure { error = it.message }
      loading = false
    }
  }

  // Keyed by wsId, so the search runs once per short, not again after a job is cleared.
  LaunchedEffect(s.wsId) {
    if (annId == null) findJob()
  }
  // Any new job id, from storage, the search or the dispatch panel, triggers an immediate status
  // read.
  LaunchedEffect(annId) { if (annId != null) refresh() }
  // 实时事件：更新进度文字并刷新状态。
  LaunchedEffect(annId) {
    val id = annId ?: return@LaunchedEffect
    // Collects realtime events for this id until the id changes or the detail leaves composition.
    Realtime.events.collect(ShortDetailEventCollector(id, annIdState, statusState, liveProgressState))
  }
  val phase = status?.phase
  LaunchedEffect(annId, phase) {
    // Progress text only applies while running, so it is cleared as soon as a status shows any
    // other phase.
    if (phase != JobPhase.RUNNING) liveProgress = null
  }
  // 排队或运行中每 4 秒轮询一次。
  LaunchedEffect(annId, phase) {
    // The phase is captured when the effect starts, and a refresh that changes the phase restarts
    // the effect. RUNNING polls every 4 seconds; once a refresh returns DONE the effect restarts
    // with DONE and the loop does not run.
    while (annId != null && (phase == JobPhase.QUEUED || phase == JobPhase.RUNNING)) {
      delay(4000L)
      refresh()
    }
  }

  val currentAnnotation = annId
  Column(Modifier.padding(top = 10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
    // Without a job id the detail shows, in order: the search in progress, a search error with
    // retry, or the host picker with the dispatch panel.
    if (currentAnnotation == null) {
      when {
        findingJob -> Text("正在查找这本短篇的创作任务…", color = MelvaNiaTheme.textMuted, fontSize = 11.5.sp)
        findError != null -> {
          Text(
            "查找创作任务失败：$findError",
            color = MelvaNiaTheme.rose,
            fontSize = 11.5.sp,
          )
          TextButton(onClick = { findJob() }) { Text("重试") }
        }
        else -> {
          val active = hosts.firstOrNull { it.optString("id") == hostWsId }
          Text(
            if (createdHere) "还没有下发这本短篇。选择托管电脑后即可继续。"
            else "选择托管这本短篇的电脑，连接已有创作进度。",
            color = MelvaNiaTheme.textMuted,
            fontSize = 11.5.sp,
          )
          Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
          ) {
            // A short created here is not offered its own workspace as a host.
            hosts
              .filter { host ->
                // 本地创建时不列出短篇自身所在的空间。
                !(createdHere && host.optString("id") == s.wsId)
              }
              .forEach { host ->
              val id = host.optString("id")
              val on = id == hostWsId
              Surface(
                modifier = Modifier.clickable { hostWsId = id },
                shape = RoundedCornerShape(50),
                color = if (on) MelvaNiaTheme.primary else MelvaNiaTheme.surfaceCard,
              ) {
                Text(
                  writingBookTitle(host, profiles),
                  Modifier.padding(horizontal = 12.dp, vertical = 5.dp),
                  color = if (on) Color.White else MelvaNiaTheme.textPrimary,
                  fontSize = 12.sp,
                )
              }
            }
          }
          // No matching host means the dispatch panel is withheld.
          if (active == null) {
            Text("请先选择一个托管空间。", color = MelvaNiaTheme.amber, fontSize = 11.5.sp)
          } else {
            val meta = s.meta
            // The job spec uses titleInput (empty when absent) when the stored title is the
            // default name, and the short's title otherwise. The flag after the audit model is
            // true when the short was not created here. cloudTask is true when the meta names a
            // cloud model. The panel's reported annotation id becomes this detail's job id.
            DispatchPanel(
              wsId = active.optString("id"), jobKey = shortJobKey(s.wsId),
              kind = WritingJobKind.SHORT,
              bookTitle = writingBookTitle(active, profiles),
              jobTitle = "短篇《${s.title}》",
              enabled = true,
              buttonLabel = if (createdHere) "交给电脑端开始写" else "连接创作进度",
              suggestedModel = meta.writeModel,
              buildPrompt = {
                "这个任务需要新版电脑端青羽 才能执行。请不要执行任何操作，也不要修改任何文件，直接回复一句：" +
                "「请把电脑端青羽 更新到最新版本后，再从手机发起短篇」。"
              },
              buildJob = { _ ->
                WritingJobSpec.Short(
                  s.wsId,
                  if (s.title == "未命名短篇") meta.titleInput.orEmpty() else s.title,
                  meta.idea,
                  meta.targetWords,
                  meta.channelId,
                  meta.genreId,
                  meta.tagIds,
                  meta.channelName,
                  meta.genreName,
                  meta.genreHint,
                  meta.tagNames,
                  meta.taxonomyVersion,
                  meta.auditModel,
                  !createdHere,
                  meta.knowledgeOff,
                  meta.cloudModel,
                  meta.writeModel,
                )
              },
              showModelPicker = false,
              cloudTask = !meta.cloudModel.isNullOrBlank(),
              statusLabel = { shortStatusLabel(it) ?: it.label },
              onStatus = { view -> if (view.annotationId != null) annId = view.annotationId },
              openAnnotation = openAnnotation,
            )
          }
        }
      }
    } else {
        val r = status
        if (r == null) { Text("读取任务状态…", color = MelvaNiaTheme.textMuted, fontSize = 11.5.sp) } else {
          // The short label comes first, then live progress, then the generic label; failures are
          // shown in red.
          Text(shortStatusLabel(r) ?: liveProgress ?: r.label, color = if (r.phase == JobPhase.FAILED) MelvaNiaTheme.rose else MelvaNiaTheme.primary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
          // 只显示属于当前任务、且非空的回复。
          r.reply?.let { it -> WritingJobs.strip(it) }
            ?.takeIf { it.isNotBlank() && replyIsCurrent(r) }
            ?.let { MarkdownView(it) }
          // The action area gets this job's id and status, with a callback that re-reads status.
          ShortRunActions(
            s.wsId,
            DispatchView(
              currentAnnotation,
              r,
              { scope.launch { refresh() } },
            ),
            openReader,
          )
          // Finished or failed jobs can be forgotten. Clearing the stored id and the state returns
          // to the host picker; no new search runs, because the find effect is keyed on wsId only.
          if (r.phase == JobPhase.DONE || r.phase == JobPhase.FAILED) {
            TextButton(
              onClick = {
                Api.rememberDispatchedJob(shortJobKey(s.wsId), null)
                annId = null
                status = null
              },
            ) { Text(if (createdHere) "重新开始" else "连接其他电脑") }
          }
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
      // Shares the loading flag with section copy and export, so only one read runs at a time.
      OutlinedButton(onClick = { readManuscript() }, enabled = !loading) { Text(if (loading) "读取中…" else "看成稿") }
      if (currentAnnotation != null) TextButton(onClick = { openAnnotation(currentAnnotation) }) { Text("查看批注") }
    }
    error?.let { Text(it, color = MelvaNiaTheme.rose, fontSize = 11.5.sp) }
    // Null means the manuscript was never read; empty text means it was read but nothing is merged
    // yet.
    manuscript?.let { m ->
      if (m.isBlank()) Text("成稿还没生成：电脑端写完、合并成稿后这里就能看到。", color = MelvaNiaTheme.textMuted, fontSize = 11.5.sp)
      else {
        TextButton(onClick = { clipboard.setText(AnnotatedString(manuscript.orEmpty())) }) { Text("复制成稿") }
        MarkdownView(m)
      }
    }
    // Section copy and export need a stopped job, a marker with a folder and at least one section,
    // and a reply from the current round.
    val marker = WritingJobs.runMarker(status?.reply)
    // 任务已停下且回复里带有当前分节时，才提供分节复制与导出。
    if (status?.phase != JobPhase.RUNNING && status?.phase != JobPhase.QUEUED &&
      marker?.shortFolder != null && !marker.shortSections.isNullOrEmpty() &&
      status?.let { replyIsCurrent(it) } == true
    ) {
      Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = { copyOrExportSections(false) }, enabled = !loading) { Text("复制分节") }
        OutlinedButton(onClick = { copyOrExportSections(true) }, enabled = !loading) { Text("导出分节") }
      }
    }
    // 只有确已结束的任务，或本地新建且云端从未下发的短篇，才能移除。
    val canRemove = !findingJob && findError == null && (
      (currentAnnotation == null && createdHere && noJob) ||
        (status?.phase == JobPhase.DONE && marker?.state == "done") ||
        (status?.phase == JobPhase.WAITING && marker?.state == "failed")
      )
    if (canRemove) {
      TextButton(onClick = onRemove) { Text("移除") }
    } else if (!findingJob && findError == null && currentAnnotation == null && !createdHere) {
      Text("连接创作进度后，可以移除已结束的短篇。", color = MelvaNiaTheme.textMuted, fontSize = 11.sp)
    }
  }
}


/** 短篇专用操作区。 */
@Composable
private fun ShortRunActions(
    shortWsId: String,
    v: DispatchView,
    openReader: (wsId: String, nodeId: String, path: String) -> Unit,
    showReply: Boolean = false,
) {
    // Draws nothing without a status or a job id. The state below is keyed on the job id, so
    // switching jobs resets busy, note, errors and pickers.
    val status = v.status ?: return
    val annId = v.annotationId ?: return
    val scope = rememberCoroutineScope()
    val busyState = remember(annId) { mutableStateOf(false) }
    val busy by busyState
    val noteState = remember(annId) { mutableStateOf("") }
    var note by noteState
    val pickReply = status.reply
    // Also keyed on the reply, so any new reply clears the picked candidate.
    var pickedCandidate by remember(annId, pickReply) { mutableStateOf<Int?>(null) }
    var rewriteSection by remember(annId) { mutableStateOf<ShortSection?>(null) }
    val operationErrorState = remember(annId) { mutableStateOf<String?>(null) }
    var operationError by operationErrorState
    val writerDesktopState = remember(annId) { mutableStateOf<DesktopAgentState?>(null) }
    val writerDesktop by writerDesktopState
    val showWriterPickerState = remember(annId) { mutableStateOf(false) }
    var showWriterPicker by showWriterPickerState

    // The marker is read from the status at call time, so the picker matches the reply currently
    // shown.
    fun chooseWriter() = chooseWriter(scope, busyState, operationErrorState, WritingJobs.runMarker(status.reply), shortWsId,
        writerDesktopState, showWriterPickerState)

    fun sendOperation(text: String) = shortRunActionsSendOperation(scope, busyState, operationErrorState, v, annId, text)

    fun send(action: String) = shortRunActionsSend(scope, busyState, operationErrorState, v, annId, noteState, action)

    // Actions exist only while the job waits for a decision.
    val actions = engineActions(status)
    val marker = WritingJobs.runMarker(status.reply)
    // With no actions and no marker there is nothing to draw.
    if (actions.isEmpty() && marker == null) return

    // 选题候选：review 且只剩 redo 可做时，从回复里解析编号候选。
    val seedChoosing = marker?.state == "review" && "confirm" !in actions && "redo" in actions
    val chooseCandidates = if (seedChoosing) {
        // Matches reply lines such as "## 2. 《Title》（note）" at line start and yields (2, "Title",
        // "note"). Lines without the full-width parentheses do not match; repeated numbers keep
        // the first match; the result is ordered by number.
        Regex("""(?m)^##\s+(\d+)\.\s*《(.+?)》（([^）]*)）""").findAll(pickReply.orEmpty())
            .mapNotNull { m -> m.groupValues[1].toIntOrNull()?.let { Triple(it, m.groupValues[2].trim(), m.groupValues[3].trim()) } }
            .distinctBy { it.first }.sortedBy { it.first }.toList()
    } else emptyList()

    // kbItems null hides the knowledge list; kbTouched marks user edits so reloads do not
    // overwrite them; kbOff and kbIds hold the current choice.
    val kbItems = remember(annId) { mutableStateOf<List<ShortKbItem>?>(null) }
    val kbTouched = remember(annId) { mutableStateOf(false) }
    val kbOff = remember(annId) { mutableStateOf(marker?.knowledgeOff == true) }
    val kbIds = remember(annId) { mutableStateOf<Set<String>>(emptySet()) }

    fun sendPick(n: Int, title: String) =
        shortRunActionsSendPick(scope, busyState, operationErrorState, v, kbOff, kbTouched, kbIds, annId, n, title)

    // Loads the knowledge preview only during topic choice; at any other step the list is cleared.
    LaunchedEffect(annId, seedChoosing) {
        if (!seedChoosing) { kbItems.value = null; return@LaunchedEffect }
        try {
            // ShortRunActionsPreview fills this holder on the IO thread; an unset holder reads as
            // an empty list.
            val d = Ref.ObjectRef<JSONObject>()
            withContext(Dispatchers.IO) { ShortRunActionsPreview(d, shortWsId).run() }
            val arr = d.element?.optJSONArray("items") ?: JSONArray()
            // Items with no content are skipped unless preselected, and at most 20 remain.
            val list = (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                if (o.optInt("chars", 0) <= 0 && !o.optBoolean("selected")) return@mapNotNull null
                ShortKbItem(o.optString("entryId"), o.optString("title"),
                    o.optString("category"), o.optString("baseName"), o.optBoolean("selected"))
            }.take(20)
            // An empty result hides the list instead of showing an empty section.
            kbItems.value = list.takeIf { it.isNotEmpty() }
            // After a user edit the loaded defaults are not applied. Otherwise the off flag comes
            // from the marker, and the ids come from the marker's knowledge ids or else the
            // preselected items; with no marker ids and items a (selected) and b, the choice is
            // {a}.
            if (kbTouched.value) return@LaunchedEffect
            kbOff.value = marker?.knowledgeOff == true
            kbIds.value = marker?.knowledgeIds?.toSet() ?: list.filter { it.selected }.map { it.id }.toSet()
        } catch (e: Exception) {
            // A failed preview hides the list but keeps the current off flag and ids.
            kbItems.value = null
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        operationError?.let {
            Text(
                it,
                color = MelvaNiaTheme.rose,
                fontSize = 11.5.sp,
            )
        }
        // 助手分工只在等待/完成阶段显示。
        if ((status.phase == JobPhase.WAITING || status.phase == JobPhase.DONE) &&
            marker != null && replyIsCurrent(status, marker)
        ) {
            // A cloud model is shown as is; otherwise the part of the write model after the first
            // slash, so "desk/gpt" shows "gpt"; with neither, the default text is shown.
            val cloud = marker.shortCloudModel
                ?: marker.shortWriteModel?.substringAfter('/')
            Text(
                "写作助手：" + (cloud?.let { assistantDisplayText(it) } ?: "按助手分工"),
                color = MelvaNiaTheme.textSecondary,
                fontSize = 12.sp,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                TextButton(
                    onClick = { chooseWriter() },
                    enabled = !busy,
                ) { Text("选云端助手", fontSize = 12.sp) }
                // Going back to the default assignment is offered only when a desktop write model
                // is set and no cloud model.
                if (marker.shortCloudModel == null && marker.shortWriteModel != null) {
                    TextButton(
                        onClick = { sendOperation("【短篇】写作助手 按分工") },
                        enabled = !busy,
                    ) { Text("按分工", fontSize = 12.sp) }
                }
            }
            Text(
                "选定后用于后续写作步骤；交叉审核仍使用单独指定的助手。",
                color = MelvaNiaTheme.textMuted,
                fontSize = 11.sp,
            )
        }
        if (showWriterPicker) {
            // Selection key for the picker: a cloud model "m" becomes "melvania-cloud-writer/m",
            // then the write model, then "__follow__" when neither is set.
            val currentWriter = marker?.shortCloudModel
                ?.let { "melvania-cloud-writer/$it" }
                ?: marker?.shortWriteModel
                ?: "__follow__"
            // Picking closes the dialog first and then sends the chosen key as a writer operation.
            CloudAssistantPickerDialog(
                state = writerDesktop,
                selectedKey = currentWriter,
                onSelect = { showWriterPicker = false; sendOperation("【短篇】写作助手 $it") },
                onDismiss = { showWriterPicker = false },
            )
        }
        // 回复正文只在 showReply 开启时显示。
        if (showReply && replyIsCurrent(status)) {
            // ShortDetail calls this with the default false, since it renders the reply itself
            // above this area.
            status.reply
                ?.let { WritingJobs.strip(it) }
                ?.takeIf { it.isNotBlank() }
                ?.let { MarkdownView(it) }
        }
        // 运行进度条。
        if (marker != null && marker.total > 0 && replyIsCurrent(status, marker)) {
            // The bar and count need a total above zero and a reply from this round.
            RunSegmentBar(marker.done, marker.total, running = marker.state == "running")
            Text(
                when (marker.state) {
                    "failed" -> "已中断 · 完成 ${marker.done} / ${marker.total} 项"
                    "paused" -> "已暂停 · 已完成 ${marker.done} / ${marker.total} 项"
                    "review" -> "等你确认 · 已完成 ${marker.done} / ${marker.total} 项"
                    "running" -> "进行中 · 已完成 ${marker.done} / ${marker.total} 项"
                    else -> "已完成 ${marker.done} / ${marker.total} 项"
                },
                color = MelvaNiaTheme.textSecondary,
                fontSize = 11.5.sp,
            )
        }

        // 选题候选：点卡片选定再确认。
        if (chooseCandidates.isNotEmpty()) {
            Text(
                "先选择候选，调整参考知识后确认。",
                color = MelvaNiaTheme.textMuted,
                fontSize = 11.5.sp,
            )
            // Tapping a card only selects it; nothing is sent until the confirm button below.
            for ((n, title, line) in chooseCandidates) {
                val sel = pickedCandidate == n
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(enabled = !busy) { pickedCandidate = n },
                    shape = RoundedCornerShape(12.dp),
                    color = MelvaNiaTheme.primary.copy(alpha = if (sel) 0.18f else 0.08f),
                    border = BorderStroke(
                        1.dp,
                        MelvaNiaTheme.primary.copy(alpha = if (sel) 1f else 0.45f),
                    ),
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        Surface(
                            shape = RoundedCornerShape(50),
                            color = MelvaNiaTheme.primary,
                        ) {
                            Box(
                                modifier = Modifier.size(width = 24.dp, height = 18.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text("$n", color = Color.White, fontSize = 11.sp)
                            }
                        }
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(1.dp),
                        ) {
                            Text(
                                "《$title》",
                                color = MelvaNiaTheme.textPrimary,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            if (line.isNotBlank()) {
                                Text(
                                    line,
                                    color = MelvaNiaTheme.textMuted,
                                    fontSize = 10.5.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowForward,
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            tint = MelvaNiaTheme.primary,
                        )
                    }
                }
            }
        }
        // 参考知识：仅选题候选界面展示（写创作卡带上的知识），整体开关 + 勾选。
        if (seedChoosing && kbItems.value == null && kbOff.value) {
            Text("参考知识已关闭。", color = MelvaNiaTheme.textMuted, fontSize = 11.sp)
        }
        // The list is kept in state outside topic choice but only drawn during it.
        kbItems.value?.let { list ->
            if (!seedChoosing) return@let
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("写创作卡带上的参考知识", color = MelvaNiaTheme.textSecondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.weight(1f))
                    // Restoring defaults uses the preview's preselected items, clears the off flag
                    // and the touched mark.
                    if (kbTouched.value) TextButton(
                        onClick = {
                            kbTouched.value = false
                            kbOff.value = false
                            kbIds.value = list.filter { it.selected }.map { it.id }.toSet()
                        },
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                        modifier = Modifier.height(28.dp),
                    ) { Text("恢复默认", fontSize = 11.sp) }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        if (kbOff.value) Icons.Filled.CheckBoxOutlineBlank else Icons.Filled.CheckBox,
                        contentDescription = null,
                        tint = if (kbOff.value) MelvaNiaTheme.textMuted else MelvaNiaTheme.primary,
                        modifier = Modifier.size(15.dp),
                    )
                    // Counts preselected items, which is what an untouched choice sends.
                    val n = list.count { it.selected }
                    Text("写创作卡时带上勾选的知识（默认按这一步召回 $n 条）", color = MelvaNiaTheme.textMuted, fontSize = 11.sp, lineHeight = 15.sp, modifier = Modifier.weight(1f))
                    // Switching knowledge off or on counts as a user edit, so the next preview
                    // reload keeps it.
                    Surface(
                        shape = RoundedCornerShape(50),
                        color = if (kbOff.value) MelvaNiaTheme.amber.copy(alpha = 0.14f) else MelvaNiaTheme.surfaceCard,
                        border = BorderStroke(1.dp, if (kbOff.value) MelvaNiaTheme.amber else MelvaNiaTheme.borderGlass),
                        modifier = Modifier.clickable { kbTouched.value = true; kbOff.value = !kbOff.value },
                    ) {
                        Text(
                            if (kbOff.value) "已整体关掉，点恢复" else "整体关掉",
                            modifier = Modifier.padding(horizontal = 9.dp, vertical = 3.dp),
                            color = if (kbOff.value) MelvaNiaTheme.amber else MelvaNiaTheme.textSecondary,
                            fontSize = 10.5.sp,
                        )
                    }
                }
                if (!kbOff.value) {
                    list.forEach { k ->
                        val on2 = kbIds.value.contains(k.id)
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Each toggle marks the choice as edited and adds or removes
                                    // just this item's id.
                                    kbTouched.value = true
                                    val s = kbIds.value
                                    kbIds.value = if (on2) s - k.id else s + k.id
                                },
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(
                                if (on2) Icons.Filled.CheckBox else Icons.Filled.CheckBoxOutlineBlank,
                                contentDescription = null,
                                tint = if (on2) MelvaNiaTheme.primary else MelvaNiaTheme.textMuted,
                                modifier = Modifier.size(15.dp),
                            )
                            Column(
                                modifier = Modifier.weight(1f),
                                verticalArrangement = Arrangement.spacedBy(0.dp),
                            ) {
                                Text(
                                    k.title,
                                    color = MelvaNiaTheme.textPrimary,
                                    fontSize = 11.5.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                // Base name and category are joined with a dot, skipping blanks;
                                // with both blank no source line is drawn.
                                val src = listOf(k.baseName, k.category).filter { it.isNotBlank() }.joinToString(" · ")
                                if (src.isNotBlank()) {
                                    Text(
                                        src,
                                        color = MelvaNiaTheme.textMuted,
                                        fontSize = 10.sp,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                }
                            }
                        }
                    }
                    Text("不动勾选 = 按默认召回挂载；确认选题时把勾选结果一起交给电脑端", color = MelvaNiaTheme.textMuted, fontSize = 10.5.sp)
                }
            }
        }
        if (seedChoosing && chooseCandidates.isNotEmpty()) {
            // 确认选题：用选定的候选写创作卡。
            val chosen = chooseCandidates.firstOrNull { it.first == pickedCandidate }
            Button(
                onClick = {
                    chosen?.let { sendPick(it.first, it.second) }
                },
                enabled = !busy && chosen != null,
            ) { Text(if (chosen == null) "先选择一个候选" else "用《${chosen.second}》写创作卡") }
        }
        // 有 redo 动作时显示留言框。
        if ("redo" in actions) {
            // The note is capped at 600 characters and goes out with the next run action.
            OutlinedTextField(
                value = note,
                onValueChange = { note = it.take(600) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("其它想法") },
                maxLines = 4,
                minLines = 2,
                shape = RoundedCornerShape(12.dp),
            )
        }
        // 备选书名：review 等待时可换书名。
        if (status.phase == JobPhase.WAITING && marker?.state == "review" &&
            marker.shortTitles != null
        ) {
            // Titles from an older round are hidden while a new one is queued or running.
            if (replyIsCurrent(status)) {
                Text("备选书名", color = MelvaNiaTheme.textPrimary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                // The operation uses the 1-based position, so the second title sends number 2.
                marker.shortTitles.forEachIndexed { i, t ->
                    TextButton(onClick = { sendOperation("【短篇】换书名${i + 1}") }, enabled = !busy) {
                        Text(t)
                    }
                }
            }
        }
        // 已写章节：每节可打开或重写。
        if ((status.phase == JobPhase.WAITING || status.phase == JobPhase.DONE) &&
            replyIsCurrent(status) && marker?.shortSections != null
        ) {
            if (marker.shortSections.isNotEmpty()) {
                Text("已写章节", color = MelvaNiaTheme.textPrimary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
            // Each section can be rewritten; opening also needs the marker's folder.
            marker.shortSections.forEach { s ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    Text("第 ${s.number} 节 · ${s.title}", color = MelvaNiaTheme.textSecondary, fontSize = 12.sp, modifier = Modifier.weight(1f))
                    val folder = marker.shortFolder
                    if (folder != null) TextButton(
                        onClick = { openSection(scope, busyState, operationErrorState, openReader, shortWsId, s, folder) },
                        enabled = !busy,
                    ) { Text("打开", fontSize = 11.sp) }
                    // Rewriting only stores the section here; the confirm dialog below sends the
                    // operation.
                    TextButton(
                        onClick = { rewriteSection = s },
                        enabled = !busy,
                    ) { Text("重写", fontSize = 11.sp) }
                }
            }
            // Re-merging is offered only after the run reached "done".
            if (marker.state == "done") {
                OutlinedButton(
                    onClick = { sendOperation("【短篇】重新拼稿") },
                    enabled = !busy,
                ) { Text("重新拼稿", fontSize = 12.sp) }
            }
        }
        // 刷新进度。
        if ((status.phase == JobPhase.WAITING || status.phase == JobPhase.DONE) &&
            replyIsCurrent(status) && marker != null
        ) {
            TextButton(
                onClick = { sendOperation("【短篇】刷新进度") },
                enabled = !busy,
            ) { Text("刷新进度", fontSize = 12.sp) }
        }
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // One button per action the marker offers; all are disabled while a request is out.
            if ("confirm" in actions) {
                Button(onClick = { send("confirm") },
                    enabled = !busy, shape = RoundedCornerShape(50)) { Text("确认", fontSize = 12.sp) }
            }
            if ("redo" in actions) {
                OutlinedButton(onClick = { send("redo") },
                    enabled = !busy, shape = RoundedCornerShape(50)) { Text("重做", fontSize = 12.sp) }
            }
            if ("resume" in actions) {
                Button(onClick = { send("resume") },
                    enabled = !busy, shape = RoundedCornerShape(50)) { Text("继续", fontSize = 12.sp) }
            }
            if ("rerun" in actions) {
                OutlinedButton(onClick = { send("rerun") },
                    enabled = !busy, shape = RoundedCornerShape(50)) { Text("重新两次", fontSize = 12.sp) }
            }
            if ("discard" in actions) {
                OutlinedButton(onClick = { send("discard") },
                    enabled = !busy, shape = RoundedCornerShape(50)) { Text("废弃", fontSize = 12.sp) }
            }
            // Stop needs an agent task id and shows only while queued or running, when no other
            // action exists.
            status.agentTaskId?.let { taskId ->
                if (status.phase == JobPhase.QUEUED || status.phase == JobPhase.RUNNING) {
                    OutlinedButton(
                        onClick = {
                            scope.launch { pauseDesktopRun(v, taskId) }
                        },
                        enabled = !busy,
                    ) { Text("停止", fontSize = 12.sp) }
                }
            }
        }
    }
    // 重写单节前确认。
    rewriteSection?.let { s ->
        AlertDialog(
            onDismissRequest = { rewriteSection = null },
            confirmButton = {
                TextButton(onClick = { rewriteSection = null; sendOperation("【短篇】重写第${s.number}节") }) { Text("重写") }
            },
            dismissButton = { TextButton(onClick = { rewriteSection = null }) { Text("取消") } },
            title = { Text("重写第 ${s.number} 节？") },
            text = { Text("会重写「${s.title}」，然后重新自检、修订并合并成稿，可能产生助手费用。其他节不受影响。") },
        )
    }
}


private fun getBusy(busy: MutableState<Boolean>): Boolean {
    return busy.value
}

private fun setBusy(busy: MutableState<Boolean>, value: Boolean) {
    busy.value = value
}

/**
 * Read when the request starts, so the note sent is whatever the field holds at that moment.
 */
private fun getNote(note: MutableState<String>): String {
    return note.value
}

private fun setNote(note: MutableState<String>, s: String) {
    note.value = s
}

private fun getPickedCandidate(pickedCandidate: MutableState<Int?>): Int? {
    return pickedCandidate.value
}

private fun setPickedCandidate(pickedCandidate: MutableState<Int?>, integer: Int?) {
    pickedCandidate.value = integer
}

private fun getRewriteSection(rewriteSection: MutableState<ShortSection>): ShortSection {
    return rewriteSection.value
}

private fun setRewriteSection(rewriteSection: MutableState<ShortSection>, section: ShortSection) {
    rewriteSection.value = section
}

private fun getOperationError(operationError: MutableState<String?>): String? {
    return operationError.value
}

private fun setOperationError(operationError: MutableState<String?>, s: String?) {
    operationError.value = s
}

private fun getWriterDesktop(writerDesktop: MutableState<DesktopAgentState>): DesktopAgentState {
    return writerDesktop.value
}

private fun setWriterDesktop(writerDesktop: MutableState<DesktopAgentState>, state: DesktopAgentState) {
    writerDesktop.value = state
}

private fun getShowWriterPicker(showWriterPicker: MutableState<Boolean>): Boolean {
    return showWriterPicker.value
}

private fun setShowWriterPicker(showWriterPicker: MutableState<Boolean>, value: Boolean) {
    showWriterPicker.value = value
}

private fun getKbItems(kbItems: MutableState<List<ShortKbItem>>): List<ShortKbItem> {
    return kbItems.value
}

private fun setKbItems(kbItems: MutableState<List<ShortKbItem>>, list1: List<ShortKbItem>) {
    kbItems.value = list1
}

private fun getKbTouched(kbTouched: MutableState<Boolean>): Boolean {
    return kbTouched.value
}

private fun setKbTouched(kbTouched: MutableState<Boolean>, value: Boolean) {
    kbTouched.value = value
}

private fun getKbOff(kbOff: MutableState<Boolean>): Boolean {
    return kbOff.value
}

private fun setKbOff(kbOff: MutableState<Boolean>, value: Boolean) {
    kbOff.value = value
}

private fun getKbIds(kbIds: MutableState<Set<String>>): Set<String> {
    return kbIds.value
}

private fun setKbIds(kbIds: MutableState<Set<String>>, set: Set<String>) {
    kbIds.value = set
}

// 运行卡动作（resume / redo / rerun / confirm / 其他视为放弃）：连同备注发给电脑端，成功后清空备注。
private fun shortRunActionsSend(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    operationError: MutableState<String?>,
    v: DispatchView,
    annId: String,
    note: MutableState<String>,
    action: String,
) {
    // A second tap while busy is ignored; the error line is cleared before sending.
    if (getBusy(busy)) return
    setBusy(busy, true)
    setOperationError(operationError, null)
    scope.launch {
        try {
            val result = withContext(Dispatchers.IO) {
                // The action goes out together with the current note.
                sendResult(annId, action, getNote(note))
            }
            // isNull is true for a missing key as well as a JSON null, so both count as the
            // computer not taking a new task; the note is kept for another try.
            if (result.isNull("redispachedTaskId")) {
                operationError.value = "回复已保存，但电脑端没有接收新的任务。请检查任务状态后重试。"
            } else {
                // Any action other than the four named ones, such as discard, gets the give-up
                // message.
                val msg = when (action) {
                    "resume" -> "电脑端接着做"
                    "rerun" -> "电脑端正在重新执行这一步"
                    "redo" -> "已交给电脑端按意见重做创作卡"
                    "confirm" -> "已确认，电脑端开始写正文"
                    else -> "已放弃这次短篇"
                }
                Snack.show(msg)
                // The note is cleared only after the computer took the new task.
                setNote(note, "")
            }
            // Status is re-read on both outcomes; a thrown error shows a snackbar instead of the
            // error line.
            v.refresh()
        } catch (e: Exception) {
            Snack.show("没发出去：" + friendlyError(e), true)
        }
        setBusy(busy, false)
    }
}

// 选定第 n 个候选并发给电脑端
private fun shortRunActionsSendPick(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    operationError: MutableState<String?>,
    v: DispatchView,
    kbOff: MutableState<Boolean>,
    kbTouched: MutableState<Boolean>,
    kbIds: MutableState<Set<String>>,
    annId: String,
    n: Int,
    title: String,
) {
    if (getBusy(busy)) return
    setBusy(busy, true)
    setOperationError(operationError, null)
    scope.launch {
        try {
            // 文笔库：关掉时传「关」；改动过才传所选 id（为空则传「-」）；否则不传
            val kbNote = if (getKbOff(kbOff)) "关" else if (getKbTouched(kbTouched)) {
                // Edited ids are joined with commas, {k1, k2} as "k1,k2"; an edited but empty
                // choice sends "-".
                getKbIds(kbIds).joinToString(",").ifBlank { "-" }
            } else null
            // The candidate number goes with the knowledge note, and a null note leaves the
            // default recall.
            val result = withContext(Dispatchers.IO) { sendPick(annId, n, kbNote) }
            if (result.isNull("redispachedTaskId")) {
                operationError.value = "选择已保存，但电脑端没有接收新的任务。请检查任务状态后重试。"
            } else {
                Snack.show("已选定《${title}》，电脑端接着写创作卡")
            }
            v.refresh()
        } catch (e: Exception) {
            Snack.show("没发出去：" + friendlyError(e), true)
        }
        setBusy(busy, false)
    }
}

// 把指令发给电脑端处理；失败时把原因写进 operationError，而不是弹提示。
private fun shortRunActionsSendOperation(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    operationError: MutableState<String?>,
    v: DispatchView,
    annId: String,
    command: String,
) {
    // Unlike the action sender, a thrown error lands in the error line rather than a snackbar.
    if (getBusy(busy)) return
    setBusy(busy, true)
    setOperationError(operationError, null)
    scope.launch {
        try {
            val result = withContext(Dispatchers.IO) {
                sendOperation(annId, command)
            }
            if (result.isNull("redispachedTaskId")) {
                operationError.value = "指令已保存，但电脑暂时没有接收。请检查托管电脑后重试。"
            } else {
                Snack.show("已交给电脑处理")
            }
            v.refresh()
        } catch (e: Exception) {
            operationError.value = "没有发出去：" + friendlyError(e)
        }
        setBusy(busy, false)
    }
}

// 选择写作助手：云端模型时列出网关模型，否则读取桌面助手状态；有可用助手才弹出选择器。
private fun chooseWriter(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    operationError: MutableState<String?>,
    marker: RunMarker?,
    shortWsId: String,
    writerDesktop: MutableState<DesktopAgentState?>,
    showWriterPicker: MutableState<Boolean>
) {
    // Ignored while busy; the busy flag stays raised while the model list is fetched.
    if (busy.value) return
    busy.value = true
    operationError.value = null
    scope.launch {
        try {
            // A run that uses a cloud model lists gateway models, with each key prefixed and each
            // name falling back to the id; otherwise the host computer's assistant state is read.
            writerDesktop.value = if (marker?.shortCloudModel != null) {
                val models = withContext(Dispatchers.IO) { chooseWriterModels() }
                DesktopAgentState(
                    true,
                    null,
                    true,
                    true,
                    mobileAgentModels(models).map {
                        // Cloud model ids get the "melvania-cloud-writer/" prefix; the name falls
                        // back to the raw id.
                        DesktopModel(
                            "melvania-cloud-writer/" + it.id,
                            it.displayName ?: it.id,
                            it.description,
                            pricing = it.pricing
                        )
                    },
                    null
                )
            } else {
                parseDesktopAgent(withContext(Dispatchers.IO) { desktopAgent(shortWsId) })
            }
            // The picker opens only with no blocked reason and at least one model; otherwise the
            // blocked reason or a generic message is shown.
            if (writerDesktop.value?.blockedReason == null && !writerDesktop.value?.models.isNullOrEmpty()) {
                showWriterPicker.value = true
            } else {
                operationError.value = writerDesktop.value?.blockedReason ?: "当前没有可用的写作助手。"
            }
        } catch (e: Exception) {
            operationError.value = "读取助手失败：" + friendlyError(e)
        }
        busy.value = false
    }
}

// 按节号找到 "<folder>/节/NN.md" 并在阅读器中打开。
private fun openSection(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    operationError: MutableState<String?>,
    openReader: (String, String, String) -> Unit,
    shortWsId: String,
    section: ShortSection,
    folder: String
) {
    // Ignored while busy. Section numbers are zero-padded to two digits, so section 3 opens
    // "03.md" and section 12 opens "12.md" in the folder's section directory.
    if (busy.value) return
    busy.value = true
    operationError.value = null
    scope.launch {
        try {
            val dir = "$folder/节"
            val name = section.number.toString().padStart(2, '0') + ".md"
            val node = openSectionNode(shortWsId, dir, name)
                ?: throw ApiException("NOT_FOUND", "暂时没有找到这一节的文件，请刷新后重试")
            openReader(shortWsId, node.optString("id"), node.optString("path"))
        } catch (e: Exception) {
            operationError.value = friendlyError(e)
        }
        busy.value = false
    }
}

/**
 * Tappable card that opens the short writing screen through onOpen.
 */
@Composable
fun ShortEntryCard(onOpen: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen),
        shape = RoundedCornerShape(14.dp),
        color = MelvaNiaTheme.surfaceDark,
        border = BorderStroke(1.dp, MelvaNiaTheme.primary.copy(alpha = 0.28f))
    ) {
        Text("短篇写作", modifier = Modifier.padding(16.dp))
    }
}

// 去掉整段的 ``` 代码围栏，以及开头的「第 N 节 / 第 N 章」标题行。
internal fun stripShortSectionHeading(md: String): String {
    // Matches only when the whole trimmed text is one fenced block, optionally tagged markdown, md
    // or text; the inner text is then used.
    val fenced = Regex("^```(?:markdown|md|text)?\\s*\\n([\\s\\S]*?)\\n```$").matchEntire(md.trim())
    val text = fenced?.groupValues?.get(1)?.trim() ?: md.trim()
    // Removes one leading heading of level 1 to 3 that starts with a numbered section or chapter,
    // such as "## 第 3 节 Title", together with the newlines after it; later headings stay.
    return text.replace(Regex("^\\s*#{1,3}\\s*第\\s*\\d+\\s*[节章][^\\n]*\\n+"), "").trim()
}

/** 按节号顺序读出 `<shortFolder>/节/NN.md`，去掉节标题后拼成纯正文。 */
suspend fun WritingJobs.readShortSections(wsId: String, marker: RunMarker): String {
    // Without a folder in the marker there is nothing to read.
    val dir = marker.shortFolder ?: throw ApiException("NOT_FOUND", "还没有分节目录，请刷新后重试")
    // Sections are read in number order. Any missing file aborts the whole read, blank sections
    // are dropped, and the rest are joined with blank lines.
    val md = marker.shortSections.orEmpty().sortedWith(ShortSectionNumberComparator()).map { s ->
        val text = readWorkspaceText(wsId, "$dir/节/${s.number.toString().padStart(2, '0')}.md")
            ?: throw ApiException("NOT_FOUND", "没有找到第 ${s.number} 节，请刷新后重试")
        stripShortSectionHeading(text)
    }.filter { it.isNotBlank() }.joinToString("\n\n")
    // All-blank output is an error rather than an empty copy, and the result always ends with a
    // newline.
    if (md.isBlank()) throw ApiException("EMPTY", "还没有可复制的正文")
    return "$md\n"
}

/** 短篇的知识挂载与移除：都写在书籍档案的 settings.short 上。 */
fun Api.continueShortCreation(row: ShortRow): JSONObject =
    putShortBookProfile(row.wsId, row.title, row.meta.toJson()).also {
        // A profile that was not applied is raised as an error, so callers do not update their
        // local records.
        if (!it.optBoolean("applied")) throw ApiException("PROFILE_NOT_SAVED", "短篇档案没有保存，请重试。")
    }

/** 在短篇档案上标记 removed；空间和文件不动。没有档案时只忘掉本机记录。 */
fun Api.removeShortFromProfile(wsId: String): JSONObject {
    // Finds the book profile whose workspaceId matches the short.
    val base = (0 until bookProfiles().length()).mapNotNull { bookProfiles().optJSONObject(it) }
        .firstOrNull { it.optString("workspaceId") == wsId }
    // Without short meta there is no profile to mark, so only the local record is forgotten and an
    // empty object is returned.
    val meta = shortMetaOf(base) ?: return JSONObject().also { forgetShortRecord(wsId) }
    // The meta object is marked removed in place and saved with the profile's title, passing the
    // found profile as the base.
    return putShortBookProfile(wsId, base!!.optString("title"), meta.put("removed", true).toString(), base)
}

/** 可以对运行卡执行的动作：只有等你决定（WAITING）时才有。 */
internal fun engineActions(st: JobStatus): List<String> =
    if (st.phase == JobPhase.WAITING) WritingJobs.runMarker(st.reply)?.actions.orEmpty() else emptyList()

/** 回复是否属于当前这一轮：排队或执行中时，最后一条回复（连同它的 marker）还是上一轮的。 */
@Suppress("UNUSED_PARAMETER")
internal fun replyIsCurrent(st: JobStatus, marker: RunMarker? = null): Boolean =
    st.reply != null && st.phase != JobPhase.QUEUED && st.phase != JobPhase.RUNNING

/** 选题时可勾选的参考知识条目。 */
data class ShortKbItem(val id: String, val title: String, val category: String, val baseName: String, val selected: Boolean)
