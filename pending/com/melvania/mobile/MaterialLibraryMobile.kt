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
    val scope = rememberCoroutineScope()
    // Every piece of state is keyed on wsId, so switching to another book discards the previous
    // book's selection, lists and errors instead of showing them under the new book.
    var source by remember(wsId) { mutableStateOf("official") }
    var bases by remember(wsId) { mutableStateOf<List<JSONObject>>(emptyList()) }
    var baseId by remember(wsId) { mutableStateOf("") }
    var entries by remember(wsId) { mutableStateOf<List<JSONObject>>(emptyList()) }
    var ids by remember(wsId) { mutableStateOf<List<String>>(emptyList()) }
    var titles by remember(wsId) { mutableStateOf<Map<String, String>>(emptyMap()) }
    var selected by remember(wsId) { mutableStateOf<JSONObject?>(null) }
    var query by remember(wsId) { mutableStateOf("") }
    var refresh by remember(wsId) { mutableIntStateOf(0) }
    var loading by remember(wsId) { mutableStateOf(true) }
    var loadingEntries by remember(wsId) { mutableStateOf(false) }
    var opening by remember(wsId) { mutableStateOf(false) }
    var saving by remember(wsId) { mutableStateOf(false) }
    var ready by remember(wsId) { mutableStateOf(false) }
    var error by remember(wsId) { mutableStateOf<String?>(null) }
    var showOfficial by remember(wsId) { mutableStateOf(false) }
    var official by remember(wsId) { mutableStateOf<List<JSONObject>?>(null) }
    var officialError by remember(wsId) { mutableStateOf<String?>(null) }
    var officialRefresh by remember(wsId) { mutableIntStateOf(0) }

    // Runs again whenever refresh is bumped; a subscription change increments it so that newly
    // subscribed bases show up.
    LaunchedEffect(wsId, refresh) {
        loading = true
        error = null
        try {
            val result = withContext(Dispatchers.IO) { loadMaterials(wsId) }
            bases = result.first
            ids = result.second
            ready = true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = "素材读取失败：${friendlyError(e)}"
        }
        loading = false
    }

    // The official tab lists only "official" bases; the other tab lists only reference bases the
    // user owns.
    val visibleBases = bases.filter {
        if (source == "official") it.optString("kind") == "official"
        else it.optString("kind") == "reference" && it.optBoolean("isOwn")
    }
    LaunchedEffect(visibleBases, source) {
        // Keeps the current base while it is still visible; otherwise falls back to the first
        // visible base, or to "" when none is visible, which stops entry loading below.
        if (visibleBases.none { it.optString("id") == baseId }) {
            baseId = visibleBases.firstOrNull()?.optString("id").orEmpty()
        }
    }

    LaunchedEffect(baseId, query, refresh) {
        // Cleared first so the previous base's entries never appear under a newly chosen base.
        entries = emptyList()
        if (baseId.isBlank()) return@LaunchedEffect
        loadingEntries = true
        try {
            // Debounce: each keystroke changes query and restarts this effect, which cancels the
            // pending delay, so a search runs only after 200 ms without typing. An empty query
            // loads immediately.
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
        // Titles are rebuilt for the whole id list whenever it changes, including after a save.
        titles = withContext(Dispatchers.IO) { buildTitles(ids) }
    }

    LaunchedEffect(showOfficial, officialRefresh) {
        // The official catalogue is fetched only while its dialog is open, and again on every
        // retry or subscription toggle.
        if (!showOfficial) return@LaunchedEffect
        // Resetting to null shows the "reading" state rather than the stale list during a reload.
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

    // Adds or removes a reference material for this book and stores the updated id list.
    fun save(id: String, add: Boolean) {
        saving = true
        error = null
        scope.launch {
            try {
                val next = withContext(Dispatchers.IO) { saveAndFetch(add, id, wsId) }
                ids = next
                Snack.show("本书参考素材已更新")
            } catch (e: Exception) {
                error = "保存失败：${friendlyError(e)}"
            }
            saving = false
        }
    }

    // Back and outside taps are ignored while a save or subscription change is in flight.
    Dialog(onDismissRequest = { if (!saving) onDismiss() }) {
        Surface(shape = RoundedCornerShape(18.dp), color = MelvaNiaTheme.surfaceDark) {
            MaterialLibraryContent(
                selected = selected, saving = saving, error = error, scope = scope, wsId = wsId,
                ids = ids, titles = titles, ready = ready, visibleBases = visibleBases, baseId = baseId,
                query = query, entries = entries, opening = opening, onDismiss = onDismiss, wsName = wsName,
                refresh = refresh, source = source, showOfficial = showOfficial, loading = loading,
                loadingEntries = loadingEntries, save = ::save,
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
                    // Copied into a local val so the null and empty checks below can smart-cast
                    // it, which delegated state does not allow.
                    val currentOfficial = official
                    when {
                        officialError != null -> {
                            Text("读取失败：${officialError}", color = MelvaNiaTheme.rose, fontSize = 12.sp)
                            TextButton(onClick = { officialRefresh++ }) { Text("重试") }
                        }
                        currentOfficial == null -> Text("正在读取…")
                        currentOfficial.isEmpty() -> Text("目前没有开放订阅的官方库。")
                        else -> LazyColumn(Modifier.heightIn(max = 380.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Keying by id keeps each card's identity stable when the list is
                            // reloaded after a toggle.
                            items(currentOfficial, key = { it.optString("id") }) { item ->
                                Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color.Transparent)) {
                                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                        Text(item.optString("name").ifBlank { "未命名素材" }, fontSize = 14.sp)
                                        Text("${item.optInt("entryCount")} 条 · ${item.optString("ownerName").ifBlank { "MelvaNia" }}", color = ProductWorkbenchTokens.SecondaryText, fontSize = 12.sp)
                                        val subscribed = item.optBoolean("subscribed")
                                        FilledTonalButton(
                                            onClick = {
                                                saving = true
                                                scope.launch {
                                                    try {
                                                        withContext(Dispatchers.IO) { setOfficialSubscription(item.optString("id"), !subscribed) }
                                                        // Both lists are reloaded because subscribing
                                                        // changes which official bases the main dialog can
                                                        // show.
                                                        officialRefresh++
                                                        refresh++
                                                    } catch (e: Exception) {
                                                        officialError = friendlyError(e)
                                                    } finally {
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
 * Elements that are not JSON objects are skipped.
 */
private fun JSONArray.materialObjects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }
/**
 * A missing array gives an empty list, and blank ids are dropped.
 */
private fun JSONArray?.materialIds(): List<String> = if (this == null) emptyList() else (0 until length()).map { optString(it) }.filter { it.isNotBlank() }
