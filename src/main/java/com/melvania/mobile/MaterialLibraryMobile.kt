/*
 * Shows a dialog where the user picks reference materials for one workspace's book and manages
 * subscriptions to official material bases. Each piece of state is remembered per wsId, so opening
 * a different workspace starts from fresh defaults. Keyed LaunchedEffects form a chain: loading
 * bases and selected ids feeds the visible-base filter, which picks baseId, which drives loading
 * the entry list, while the selected ids drive the title lookup. The content composable receives
 * the MutableState holders themselves, so its writes feed back into these effects. The private
 * helpers below run the blocking Api calls on Dispatchers.IO and turn JSONArray replies into
 * lists.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

@Composable
fun MaterialLibraryMobile(wsId: String, wsName: String, onDismiss: () -> Unit) {
    // Coroutine scope for click handlers; its jobs are cancelled when this composable leaves the
    // composition.
    val scope = rememberCoroutineScope()
    // Which tab is shown: "official" lists bases whose kind is official; any other value lists
    // only the user's own reference bases.
    val sourceState = remember(wsId) { mutableStateOf("official") }
    var source by sourceState
    var bases by remember(wsId) { mutableStateOf<List<JSONObject>>(emptyList()) }
    val baseIdState = remember(wsId) { mutableStateOf("") }
    var baseId by baseIdState
    val entriesState = remember(wsId) { mutableStateOf<List<JSONObject>>(emptyList()) }
    var entries by entriesState
    val idsState = remember(wsId) { mutableStateOf<List<String>>(emptyList()) }
    var ids by idsState
    val titlesState = remember(wsId) { mutableStateOf<Map<String, String>>(emptyMap()) }
    var titles by titlesState
    val selectedState = remember(wsId) { mutableStateOf<JSONObject?>(null) }
    val queryState = remember(wsId) { mutableStateOf("") }
    var query by queryState
    // Counter whose increments rerun both the base load and the entry load; the value itself is
    // never read.
    val refreshState = remember(wsId) { mutableIntStateOf(0) }
    var refresh by refreshState
    val loadingState = remember(wsId) { mutableStateOf(true) }
    var loading by loadingState
    val loadingEntriesState = remember(wsId) { mutableStateOf(false) }
    var loadingEntries by loadingEntriesState
    val openingState = remember(wsId) { mutableStateOf(false) }
    val savingState = remember(wsId) { mutableStateOf(false) }
    var saving by savingState
    val readyState = remember(wsId) { mutableStateOf(false) }
    var ready by readyState
    val errorState = remember(wsId) { mutableStateOf<String?>(null) }
    var error by errorState
    val showOfficialState = remember(wsId) { mutableStateOf(false) }
    var showOfficial by showOfficialState
    // Null means the official list is still loading; an empty list means the load succeeded with
    // nothing to show.
    var official by remember(wsId) { mutableStateOf<List<JSONObject>?>(null) }
    var officialError by remember(wsId) { mutableStateOf<String?>(null) }
    var officialRefresh by remember(wsId) { mutableIntStateOf(0) }

    LaunchedEffect(wsId, refresh) {
        loading = true
        error = null
        try {
            // Bases and selected ids come back together from one IO call, so they are assigned in
            // the same pass.
            val result = withContext(Dispatchers.IO) { loadMaterials(wsId) }
            bases = result.first
            ids = result.second
            ready = true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = "素材读取失败：${friendlyError(e)}"
        }
        // Left unset when the effect is cancelled; the restarted effect sets loading again anyway.
        loading = false
    }

    // Recomputed on every recomposition from bases and source, without a separate load.
    val visibleBases = bases.filter {
        if (source == "official") it.optString("kind") == "official"
        else it.optString("kind") == "reference" && it.optBoolean("isOwn")
    }
    LaunchedEffect(visibleBases, source) {
        // Keeps baseId inside the current tab: after switching from official to own bases, a stale
        // id is replaced by the first visible base, or by an empty string when none are visible.
        if (visibleBases.none { it.optString("id") == baseId }) {
            baseId = visibleBases.firstOrNull()?.optString("id").orEmpty()
        }
    }

    LaunchedEffect(baseId, query, refresh) {
        // Clears old results first, so a new base or query never shows the previous base's entries
        // while loading.
        entries = emptyList()
        if (baseId.isBlank()) return@LaunchedEffect
        loadingEntries = true
        try {
            // Debounce: each keystroke changes query and restarts this effect, which cancels the
            // pending delay, so only a query left unchanged for 200 ms reaches the server. A blank
            // query loads at once.
            if (query.isNotBlank()) delay(200)
            entries = withContext(Dispatchers.IO) { loadEntries(query, baseId) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = "素材列表读取失败：${friendlyError(e)}"
        } finally {
            loadingEntries = false
        }
    }

    LaunchedEffect(ids) {
        // No try block is needed here because buildTitles catches failures for each id itself.
        titles = withContext(Dispatchers.IO) { buildTitles(ids) }
    }

    // Loads only while the official dialog is open; officialRefresh reruns it after a retry or a
    // subscription change.
    LaunchedEffect(showOfficial, officialRefresh) {
        if (!showOfficial) return@LaunchedEffect
        official = null
        officialError = null
        try {
            official = withContext(Dispatchers.IO) { loadOfficialMaterials() }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            officialError = friendlyError(e)
        }
    }

    // Dismissing is ignored while a save is running, so the dialog cannot close partway through a
    // write.
    Dialog(onDismissRequest = { if (!saving) onDismiss() }) {
        Surface(shape = RoundedCornerShape(18.dp), color = MelvaNiaTheme.surfaceDark) {
            MaterialLibraryMobileContent(
                selected = selectedState, saving = savingState, error = errorState, scope = scope, wsId = wsId,
                ids = idsState, titles = titlesState, ready = readyState, visibleBases = visibleBases, baseId = baseIdState,
                query = queryState, entries = entriesState, opening = openingState, onDismiss = onDismiss, wsName = wsName,
                refresh = refreshState, source = sourceState, showOfficial = showOfficialState, loading = loadingState,
                loadingEntries = loadingEntriesState,
            )
        }
    }
    if (showOfficial) {
        AlertDialog(
            onDismissRequest = { if (!saving) showOfficial = false },
            confirmButton = { TextButton(onClick = { showOfficial = false }, enabled = !saving) { Text("关闭") } },
            title = { Text("官方素材库") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("订阅后即可浏览并选择素材。", fontSize = 12.sp)
                    // Copied into a local val so the when branches can smart-cast it; a delegated
                    // var cannot be smart-cast.
                    val currentOfficial = official
                    when {
                        officialError != null -> {
                            Text("读取失败：${officialError}", color = MelvaNiaTheme.rose, fontSize = 12.sp)
                            TextButton(onClick = { officialRefresh++ }) { Text("重试") }
                        }
                        currentOfficial == null -> Text("正在读取…")
                        currentOfficial.isEmpty() -> Text("目前没有开放订阅的官方库。")
                        else -> LazyColumn(Modifier.heightIn(max = 380.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Keyed by base id, so rows keep their identity when the list reloads
                            // after a subscription toggle.
                            items(currentOfficial, key = { it.optString("id") }) { item ->
                                Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color.Transparent)) {
                                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                        Text(item.optString("name").ifBlank { "未命名素材" }, fontSize = 14.sp)
                                        Text("${item.optInt("entryCount")} 条 · ${item.optString("ownerName").ifBlank { "MelvaNia" }}", color = MelvaNiaTheme.textSecondary, fontSize = 12.sp)
                                        val subscribed = item.optBoolean("subscribed")
                                        FilledTonalButton(
                                            onClick = {
                                                saving = true
                                                scope.launch {
                                                    try {
                                                        // Sends the opposite of the subscribed flag read
                                                        // when this row was composed, turning subscribe and
                                                        // unsubscribe into one button.
                                                        withContext(Dispatchers.IO) { setOfficialSubscription(item.optString("id"), !subscribed) }
                                                        // Reloads the official list to refresh the
                                                        // subscribed flags, and bumps refresh so the main
                                                        // picker reloads bases and shows or drops the
                                                        // subscribed base.
                                                        officialRefresh++
                                                        refresh++
                                                    } catch (e: Exception) {
                                                        officialError = friendlyError(e)
                                                    } finally {
                                                        // Runs on success and on failure alike, so the
                                                        // buttons and dismissal are re-enabled either way.
                                                        saving = false
                                                    }
                                                }
                                            },
                                            enabled = !saving,
                                        ) { Text(if (subscribed) "取消订阅" else "订阅") }
                                    }
                                }
                            }
                        }
                    }
                }
            },
        )
    }
}

/**
 * Elements that are not JSON objects are skipped rather than turned into nulls.
 */
private fun JSONArray.materialObjects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }
/**
 * Null gives an empty list and blank strings are dropped, so a missing or malformed materialIds
 * field reads as no selection.
 */
private fun JSONArray?.materialIds(): List<String> = if (this == null) emptyList() else (0 until length()).map { optString(it) }.filter { it.isNotBlank() }

/** 本书的书档案；本书已选的素材 id 存在它的 settings.materialIds 里。 */
private fun materialProfile(wsId: String): JSONObject? =
    Api.bookProfiles().materialObjects().firstOrNull { it.optString("workspaceId") == wsId }

/** 可选的素材库（自己的与已订阅的），以及本书已选的素材 id。 */
private fun loadMaterials(wsId: String): Pair<List<JSONObject>, List<String>> =
    Api.knowledgeBases().materialObjects() to
        materialProfile(wsId)?.optJSONObject("settings")?.optJSONArray("materialIds").materialIds()

/** 空搜索列出整个库，否则在库内搜索（最多 50 条）。 */
private fun loadEntries(query: String, baseId: String): List<JSONObject> =
    (if (query.isBlank()) Api.knowledgeEntries(baseId) else Api.searchKnowledge(baseId, query.trim())).materialObjects()

/** 已选素材的标题；读不到的条目不列，界面上显示它的 id。 */
private fun buildTitles(ids: List<String>): Map<String, String> = ids.mapNotNull { id ->
    runCatching { Api.knowledgeEntry(id).optString("title") }.getOrNull()?.takeIf { it.isNotBlank() }?.let { id to it }
}.toMap()

/**
 * Lists the official bases shown in the subscription dialog, each carrying its own subscribed
 * flag.
 */
private fun loadOfficialMaterials(): List<JSONObject> = Api.officialKnowledgeBases().materialObjects()

private fun setOfficialSubscription(id: String, subscribed: Boolean) {
    Api.setKnowledgeSubscription(id, subscribed)
}

/** 把一份素材加入或移出本书（每本最多 6 份），写回书档案，返回服务器存下的 id 列表。 */
internal fun saveAndFetch(add: Boolean, id: String, wsId: String): List<String> {
    // With no profile for this workspace, a new empty object is built and sent as the base for the
    // write.
    val profile = materialProfile(wsId) ?: JSONObject()
    // A missing settings object is created and attached to the profile, so the put below always
    // lands inside the profile being saved.
    val settings = profile.optJSONObject("settings") ?: JSONObject().also { profile.put("settings", it) }
    val current = settings.optJSONArray("materialIds").materialIds()
    // The limit applies only to new ids: with six selected, adding a seventh throws
    // IllegalStateException with this message, while re-adding one of the six passes, and distinct
    // keeps the count at six.
    if (add && id !in current && current.size >= 6) error("本书最多选 6 份素材，请先移出一份")
    // Removal uses List minus, which drops only the first occurrence; additions pass through
    // distinct, so ids are not normally repeated.
    settings.put("materialIds", JSONArray(if (add) (current + id).distinct() else current - id))
    val saved = Api.putBookProfile(wsId, isBook = null, base = profile)
    // Returns the list the server stored rather than the local one, so callers show what was
    // actually saved.
    return saved.optJSONObject("settings")?.optJSONArray("materialIds").materialIds()
}
