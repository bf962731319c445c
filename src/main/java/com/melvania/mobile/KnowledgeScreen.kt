/*
 * Shows the knowledge tab in two layouts. One is a list of bases, picked by a source chip (all,
 * own, official catalog, imported skills). The other is one base's entries, shown once a base is
 * opened. KnowledgeScreen creates every MutableState holder. It passes them to the helper
 * functions, which write to them from coroutines on the screen's scope. Setting detailBase
 * switches the layout, arms the back handler and allows the import dialogs, and closeBase clears
 * it again. The file-level lastKnowledgeBaseId outlives the composable, so a screen that is
 * composed again starts with that id and reopens the same base after the list reloads.
 */
package com.melvania.mobile

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

// 打开过的知识库：从条目详情返回时回到它。
private var lastKnowledgeBaseId = ""

/** 页头：返回箭头 + 标题。 */
@Composable
internal fun KnowledgePageHeader(title: String, onBack: (() -> Unit)?) {
    // When onBack is null, a 12dp start spacer takes the arrow's place, so the title keeps a gap
    // from the edge.
    Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        if (onBack != null) IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = MelvaNiaTheme.textPrimary)
        } else Spacer(Modifier.padding(start = 12.dp))
        Text(title, fontSize = 20.sp, fontWeight = FontWeight.Bold, color = MelvaNiaTheme.textPrimary)
    }
}

/** 读取官方知识库目录（可订阅的）。 */
internal fun KnowledgeScreen_loadOfficial(scope: CoroutineScope, officialError: MutableState<String?>, official: MutableState<List<JSONObject>?>) {
    // Both holders go back to null before the launch, so no old list or old error stays visible
    // while the request runs. The function itself returns at once.
    official.value = null
    officialError.value = null
    scope.launch {
        try {
            // Each outcome writes one holder: success sets official, and failure sets only
            // officialError. After a failure official stays null, so the effect in KnowledgeScreen
            // will try again the next time the official chip is picked.
            official.value = io { Api.officialKnowledgeBases() }.objects()
        } catch (e: Exception) {
            officialError.value = friendlyError(e)
        }
    }
}

/** 自己的、订阅的知识库列表。 */
private suspend fun loadKnowledgeBases(bases: MutableState<List<KnowledgeBaseRow>>, loading: MutableState<Boolean>) {
    // loading is cleared after the try/catch, so a failed request also ends the loading state. On
    // failure the previous bases list is kept and a snackbar reports the error.
    loading.value = true
    try {
        bases.value = io { Api.knowledgeBases() }.objects().map(::KnowledgeBaseRow)
    } catch (e: Exception) {
        Snack.show("读取知识库失败：${friendlyError(e)}")
    }
    loading.value = false
}

/** 打开一个知识库：读它的条目。 */
private suspend fun openKnowledgeBase(
    base: KnowledgeBaseRow,
    currentBaseId: MutableState<String>,
    detailBase: MutableState<KnowledgeBaseRow?>,
    items: MutableState<List<KnowledgeEntryRow>?>,
) {
    // The id is stored both in the state and in the file-level variable before the request, so
    // leaving and re-entering the screen reopens this base. items becomes null, which the entry
    // view shows as reading.
    currentBaseId.value = base.id
    lastKnowledgeBaseId = base.id
    detailBase.value = base
    items.value = null
    try {
        val loaded = io { Api.knowledgeEntries(base.id) }.objects().map(::KnowledgeEntryRow)
        // Keeps a stale result out. For example, open A, then open B before A's entries arrive:
        // currentBaseId is now B's id, so A's list is dropped and B's request fills items.
        if (currentBaseId.value == base.id) items.value = loaded
    } catch (e: Exception) {
        // On failure an empty list replaces null, so the entry view stops showing reading and
        // shows its no-entries text. The snackbar appears even if the base is no longer current.
        if (currentBaseId.value == base.id) items.value = emptyList()
        Snack.show("读取条目失败：${friendlyError(e)}")
    }
}

/** 官方库目录里的一项：名称、条数与订阅开关；订阅后打开它。 */
@Composable
internal fun knowledgeEntryContent(
    entries: List<JSONObject>,
    scope: CoroutineScope,
    sourceFilter: MutableState<String>,
    saving: MutableState<Boolean>,
    officialError: MutableState<String?>,
    official: MutableState<List<JSONObject>?>,
    currentBaseId: MutableState<String>,
    bases: MutableState<List<KnowledgeBaseRow>>,
    detailBase: MutableState<KnowledgeBaseRow?>,
    items: MutableState<List<KnowledgeEntryRow>?>,
    loading: MutableState<Boolean>,
    index: Int,
) {
    // Reads one catalog object by index. Missing fields fall back to org.json's defaults ("" ,
    // false, 0), and a blank name or owner is replaced by a placeholder below.
    val item = entries[index]
    val id = item.optString("id")
    val subscribed = item.optBoolean("subscribed")
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = MelvaNiaTheme.surfaceCard,
        border = BorderStroke(1.dp, MelvaNiaTheme.borderGlass)) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(item.optString("name").ifBlank { "未命名知识库" }, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = MelvaNiaTheme.textPrimary)
                Text("${item.optInt("entryCount")} 条 · ${item.optString("ownerName").ifBlank { "MelvaNia" }}", fontSize = 12.sp, color = MelvaNiaTheme.textSecondary)
            }
            // saving is also read by the create dialog, so one click disables every subscribe
            // button and the create button until the whole chain ends.
            FilledTonalButton(
                onClick = {
                    saving.value = true
                    scope.launch {
                        try {
                            // Sends the opposite of the subscribed value captured when this row
                            // was composed, so the button acts as a toggle.
                            io { Api.setKnowledgeSubscription(id, !subscribed) }
                            // The list reload must finish before the lookup below, because a newly
                            // subscribed base only appears in bases after this reload.
                            loadKnowledgeBases(bases, loading)
                            if (!subscribed) {
                                // 订阅后直接打开它
                                sourceFilter.value = "all"
                                // The filter is reset to all, so the new base shows in the list
                                // after the user backs out. If the id is not in the reloaded list,
                                // nothing is opened.
                                bases.value.firstOrNull { it.id == id }?.let { openKnowledgeBase(it, currentBaseId, detailBase, items) }
                            } else if (currentBaseId.value == id) {
                                currentBaseId.value = ""
                                detailBase.value = null
                            }
                            // The catalog is reloaded last, so the subscribed flags on its buttons
                            // reflect the change. This first nulls official and officialError.
                            KnowledgeScreen_loadOfficial(scope, officialError, official)
                        } catch (e: Exception) {
                            // The list and entry loads catch their own errors, so what lands here
                            // comes from the subscription request. In that case the reload steps
                            // after it are skipped.
                            officialError.value = friendlyError(e)
                        }
                        saving.value = false
                    }
                },
                enabled = !saving.value,
            ) { Text(if (subscribed) "取消订阅" else "订阅") }
        }
    }
}

/** 知识库（底栏 Tab）：自己的、订阅的、官方的知识库，条目按分类筛选与搜索，建库、导入。 */
@Composable
fun KnowledgeScreen(nav: Nav) {
    val scope = rememberCoroutineScope()
    val sourceFilter = remember { mutableStateOf("all") }
    val official = remember { mutableStateOf<List<JSONObject>?>(null) }
    val officialError = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    // Seeded from the file-level id, so the one-time reopen effect below targets the last base
    // opened before the screen left composition.
    val currentBaseId = remember { mutableStateOf(lastKnowledgeBaseId) }
    val bases = remember { mutableStateOf<List<KnowledgeBaseRow>>(emptyList()) }
    val detailBase = remember { mutableStateOf<KnowledgeBaseRow?>(null) }
    val items = remember { mutableStateOf<List<KnowledgeEntryRow>?>(null) }
    // Starts true, so the first frame shows reading instead of the empty-list hint.
    val loading = remember { mutableStateOf(true) }
    val skillItems = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val skillError = remember { mutableStateOf<String?>(null) }
    var creating by remember { mutableStateOf(false) }
    var importing by remember { mutableStateOf(false) }
    var ocrImporting by remember { mutableStateOf(false) }
    var skillImporting by remember { mutableStateOf(false) }

    // Reruns each time the chip changes. The official catalog is fetched only while official is
    // null (never loaded, or the last load failed). Skills are refreshed on every switch to the
    // skill chip.
    LaunchedEffect(sourceFilter.value) {
        if (sourceFilter.value == "official" && official.value == null) KnowledgeScreen_loadOfficial(scope, officialError, official)
        if (sourceFilter.value == "skill") refreshSkillItems(skillItems, skillError)
    }
    // Clears the file-level id as well, so an explicit back does not reopen this base on the next
    // visit.
    fun closeBase() {
        detailBase.value = null; items.value = null; currentBaseId.value = ""; lastKnowledgeBaseId = ""
    }
    // 导入之后：重读列表（条数变了）再打开同一个库。
    suspend fun reopen(id: String) {
        // The list is reloaded first so counts are current. If the id is blank or no longer
        // listed, nothing opens and only the list refreshes.
        loadKnowledgeBases(bases, loading)
        bases.value.firstOrNull { it.id == id }?.let { openKnowledgeBase(it, currentBaseId, detailBase, items) }
    }
    // Enabled only while a base is open; otherwise system back is left to handlers outside this
    // screen.
    BackHandler(enabled = detailBase.value != null) { closeBase() }
    // Runs once on first composition. It serves as the initial list load and also restores the
    // remembered base.
    LaunchedEffect(Unit) { reopen(currentBaseId.value) }

    Column(Modifier.fillMaxSize()) {
        // Read into a local so the else branch gets a non-null smart cast.
        val open = detailBase.value
        if (open == null) {
            KnowledgePageHeader("知识库", null)
            Row(Modifier.padding(horizontal = 12.dp).horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                TextButton(onClick = { creating = true }) { Text("新建知识库") }
                TextButton(onClick = { nav.go(Screen.Ocr) }) { Text("拍照识字") }
                TextButton(onClick = { nav.go(Screen.OcrHistory) }) { Text("识别文本库") }
                TextButton(onClick = { skillImporting = true }) { Text("导入 Skill") }
            }
            Row(Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) {
                // Each key is stored in sourceFilter and matched by the when below. "all" and
                // "own" both fall to its else branch.
                listOf("all" to "全部", "own" to "我的", "official" to "官方", "skill" to "Skill").forEach { (key, label) ->
                    ChannelChip(label, sourceFilter.value == key) { sourceFilter.value = key }
                }
            }
            LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                when (sourceFilter.value) {
                    "official" -> item {
                        OfficialLibrarySection(scope, sourceFilter, official, officialError, saving, currentBaseId, bases, detailBase, items, loading)
                    }
                    "skill" -> {
                        // The error line and the empty hint can both show, because the hint
                        // depends only on the list being empty.
                        skillError.value?.let { item { Text(it, color = MelvaNiaTheme.rose, fontSize = 12.sp) } }
                        if (skillItems.value.isEmpty()) item { Text("还没有 Skill，点「导入 Skill」添加。", color = MelvaNiaTheme.textMuted, fontSize = 13.sp) }
                        // These rows have no key, so they are tracked by position.
                        items(skillItems.value) { skill ->
                            Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                                // A blank name falls back to skillKey.
                                Text(skill.optString("name").ifBlank { skill.optString("skillKey") }, color = MelvaNiaTheme.textPrimary, fontWeight = FontWeight.SemiBold)
                                Text(skill.optString("description"), color = MelvaNiaTheme.textSecondary, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                            }
                        }
                    }
                    else -> {
                        // "own" keeps only rows with isOwn, while "all" keeps every row. For
                        // example, with three bases of which one is own, the own chip shows one
                        // row.
                        val shown = bases.value.filter { sourceFilter.value != "own" || it.isOwn }
                        // The reading text appears only when nothing is shown, so a reload that
                        // keeps earlier rows leaves them on screen.
                        if (loading.value && shown.isEmpty()) item { Text("读取中…", color = MelvaNiaTheme.textMuted) }
                        else if (shown.isEmpty()) item { Text("还没有知识库，点「新建知识库」或订阅官方库。", color = MelvaNiaTheme.textMuted, fontSize = 13.sp) }
                        // Keyed by id, so rows keep their identity when a reload reorders or adds
                        // bases.
                        items(shown, key = { it.id }) { base ->
                            Surface(Modifier.fillMaxWidth().clickable { scope.launch { openKnowledgeBase(base, currentBaseId, detailBase, items) } },
                                shape = RoundedCornerShape(12.dp), color = MelvaNiaTheme.surfaceCard, border = BorderStroke(1.dp, MelvaNiaTheme.borderGlass)) {
                                Column(Modifier.padding(12.dp)) {
                                    Text(base.name.ifBlank { "未命名知识库" }, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = MelvaNiaTheme.textPrimary)
                                    Text("${base.kindLabel} · ${base.entryCount} 条", fontSize = 12.sp, color = MelvaNiaTheme.textSecondary)
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // closeBase is passed as onBack, so the header arrow and system back close the base
            // the same way.
            KnowledgeBaseEntries(open, items, nav, onBack = ::closeBase,
                onImport = { importing = true }, onOcrImport = { ocrImporting = true })
        }
    }

    // name is remembered inside this branch, so it is forgotten when the dialog closes and starts
    // empty each time it opens.
    if (creating) {
        var name by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { if (!saving.value) creating = false },
            title = { Text("新建知识库") },
            text = { OutlinedTextField(name, { name = it.take(128) }, singleLine = true, label = { Text("名称") }) },
            confirmButton = {
                TextButton(onClick = {
                    saving.value = true
                    scope.launch {
                        try {
                            // The input is capped at 128 characters, and the button needs a
                            // non-blank name, so the trimmed name sent here is not empty.
                            io { Api.createKnowledgeBase(name.trim()) }
                            // The dialog closes only after a successful create. On failure it
                            // stays open with the typed name, and onDismissRequest ignores
                            // dismissal while saving is true.
                            creating = false
                            Snack.show("已新建知识库「${name.trim()}」")
                            // The list is reloaded so the new base appears; it is not opened.
                            loadKnowledgeBases(bases, loading)
                        } catch (e: Exception) {
                            Snack.show("新建失败：${friendlyError(e)}")
                        }
                        saving.value = false
                    }
                }, enabled = name.isNotBlank() && !saving.value) { Text("创建") }
            },
            dismissButton = { TextButton(onClick = { creating = false }) { Text("取消") } },
        )
    }
    // Both import dialogs need an open base. Closing the base therefore also removes any import
    // dialog that is showing.
    val base = detailBase.value
    // After a folder import, the dialog closes and the same base is reopened so both its entry
    // count and its entries are reread.
    if (importing && base != null) KnowledgeImportMobile(base.id, base.name, onClose = { importing = false }, onDone = {
        importing = false
        scope.launch { reopen(base.id) }
    })
    // A successful import from recognized text shows the returned message and reloads the base the
    // same way.
    if (ocrImporting && base != null) OcrReferenceImportMobile(null, base.id, onDismiss = { ocrImporting = false }, onDone = { message ->
        Snack.show(message)
        scope.launch { reopen(base.id) }
    })
    // A finished skill import switches to the skill chip and refreshes the skill list.
    if (skillImporting) SkillImportMobile(onClose = { skillImporting = false }, onImported = {
        sourceFilter.value = "skill"
        scope.launch { refreshSkillItems(skillItems, skillError) }
    })
}

/** 一个知识库的条目：分类筛选、搜索，点开看详情；自己的参考库可导入。 */
@Composable
private fun KnowledgeBaseEntries(
    base: KnowledgeBaseRow,
    items: MutableState<List<KnowledgeEntryRow>?>,
    nav: Nav,
    onBack: () -> Unit,
    onImport: () -> Unit,
    onOcrImport: () -> Unit,
) {
    // All three states are keyed on base.id, so opening another base resets the category, the
    // query and any search results.
    var category by remember(base.id) { mutableStateOf("") }
    var query by remember(base.id) { mutableStateOf("") }
    var found by remember(base.id) { mutableStateOf<List<KnowledgeEntryRow>?>(null) }
    // Works as a debounce: each change to query cancels the running effect, so a request is sent
    // only after 300 ms without typing. For example, quickly typing "a" then "ab" cancels the "a"
    // run during its delay, so only "ab" is searched.
    LaunchedEffect(base.id, query) {
        // A blank query drops the search results, so the base's full item list shows again.
        if (query.isBlank()) { found = null; return@LaunchedEffect }
        delay(300)
        // A failed search sets found to null, so the view falls back to the full list rather than
        // showing no results.
        found = try {
            io { Api.searchKnowledge(base.id, query.trim()) }.objects().map(::KnowledgeEntryRow)
        } catch (e: Exception) {
            Snack.show("搜索失败：${friendlyError(e)}"); null
        }
    }
    // Search results take priority over the loaded items. The value is null only while items are
    // still loading and no search result exists.
    val all = found ?: items.value
    Column(Modifier.fillMaxSize()) {
        KnowledgePageHeader(base.name.ifBlank { "知识库" }, onBack)
        Text("${base.kindLabel} · ${base.entryCount} 条", Modifier.padding(horizontal = 16.dp), fontSize = 12.sp, color = MelvaNiaTheme.textSecondary)
        if (base.isOwn && base.kind == "reference") Row(Modifier.padding(horizontal = 8.dp)) {
            TextButton(onClick = onImport) { Text("导入文件夹") }
            TextButton(onClick = onOcrImport) { Text("从识别文本添加") }
        }
        OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth().padding(horizontal = 16.dp), singleLine = true, label = { Text("搜索条目") })
        // Counts come from the full item list, not the search results, so chip numbers stay the
        // base's totals during a search.
        val counts = items.value.orEmpty().groupingBy { it.category }.eachCount()
        // With no loaded entries the chip row is not drawn at all.
        if (counts.isNotEmpty()) Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp).horizontalScroll(rememberScrollState())) {
            ChannelChip("全部", category.isEmpty()) { category = "" }
            counts.forEach { (key, n) -> ChannelChip("${knowledgeCategoryLabel(key)} $n", category == key) { category = key } }
        }
        // The category filter is applied on top of search results. For example, ten hits with
        // three in "hook" show three rows when the hook chip is picked.
        val shown = all?.filter { category.isEmpty() || it.category == category }
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            when {
                shown == null -> item { Text("读取中…", color = MelvaNiaTheme.textMuted) }
                // The empty message depends on whether a search is active.
                shown.isEmpty() -> item { Text(if (query.isBlank()) "这个知识库还没有条目。" else "没有找到相关条目。", color = MelvaNiaTheme.textMuted, fontSize = 13.sp) }
                else -> items(shown, key = { it.id }) { e ->
                    Column(Modifier.fillMaxWidth().clickable { nav.go(Screen.KnowledgeDetail(e.id, e.title, base.name, base.isOwn)) }.padding(vertical = 6.dp)) {
                        Text(e.title, color = MelvaNiaTheme.textPrimary, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // Entries whose sourceKind is "import" get an import marker after the
                        // category label.
                        Text(knowledgeCategoryLabel(e.category) + (if (e.sourceKind == "import") " · 导入" else ""), fontSize = 11.sp, color = MelvaNiaTheme.violet)
                        if (e.snippet.isNotBlank()) Text(e.snippet, fontSize = 12.sp, color = MelvaNiaTheme.textSecondary, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
    }
}
