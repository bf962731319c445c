/*
 * Shows a workspace's book canon as a filterable list of entries, and lets the user create a
 * missing canon or, when the canon reports isOwn, add an entry. Every piece of state is keyed on
 * wsId, so switching workspace discards the canon, the list, the filter and the dialog drafts, and
 * LaunchedEffect then loads again. Each network call runs on Dispatchers.IO inside this
 * composable's scope and writes its result back into Compose state. The shared loading flag
 * disables the buttons while any request is running. Tapping an entry passes its id and title, the
 * canon name and the canon's isOwn flag to the caller through openEntry.
 */
package com.melvania.mobile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.melvania.mobile.Api.postJson
import org.json.JSONObject

@Composable
fun BookCanonEntries(
    wsId: String,
    wsName: String,
    openEntry: (entryId: String, title: String, ownerName: String, canEdit: Boolean) -> Unit,
) {
    // Coroutines launched from this scope are cancelled when the composable leaves composition.
    val scope = rememberCoroutineScope()
    // All state is reset when the workspace changes.
    var base by remember(wsId) { mutableStateOf<JSONObject?>(null) }
    var entries by remember(wsId) { mutableStateOf<List<JSONObject>>(emptyList()) }
    var loading by remember(wsId) { mutableStateOf(false) }
    // Becomes true only after a successful fetch or create, so a failed first load never shows the
    // create-canon prompt.
    var loaded by remember(wsId) { mutableStateOf(false) }
    // Shown both above the list and inside the create dialog, and cleared on every success.
    var lastError by remember(wsId) { mutableStateOf<String?>(null) }
    // The empty string means no filter, which is the first chip; any other value must equal an
    // entry's category field exactly.
    var category by remember(wsId) { mutableStateOf("") }
    var showCreate by remember(wsId) { mutableStateOf(false) }
    var createTitle by remember(wsId) { mutableStateOf("") }
    // Preselected in the create dialog and not reset after a save, so the next entry keeps the
    // last chosen category.
    var createCategory by remember(wsId) { mutableStateOf("character") }
    var createContent by remember(wsId) { mutableStateOf("") }
    // One list drives both the filter chips and the dialog's category chips, so the two always
    // offer the same categories.
    val categories = listOf("position", "idea", "world", "character", "faction", "outline", "chapter", "glossary")

    // The loading guard makes a second refresh tap during any running request do nothing.
    fun load() {
        if (loading) return
        loading = true
        scope.launch {
            try {
                // The first part of the returned pair is the canon object or null, and the second
                // part is its entries.
                val loadedBase = withContext(Dispatchers.IO) { fetchBookCanon(wsId) }
                base = loadedBase.first
                entries = loadedBase.second
                lastError = null
                loaded = true
            } catch (e: Exception) {
                // On failure base and entries keep their previous values, so the old list stays
                // visible under the error.
                lastError = "读取设定集失败：${friendlyError(e)}"
            }
            // Reached after both success and a caught failure, which re-enables the buttons.
            loading = false
        }
    }

    // Runs on first composition and again each time wsId changes, after the keyed state above has
    // been reset.
    LaunchedEffect(wsId) { load() }

    Text("本书设定与大纲", color = MelvaNiaTheme.textPrimary, fontWeight = FontWeight.Bold)
    Text("这里读取本书的完整设定集。打开条目可查看正文并按权限修改。", color = MelvaNiaTheme.textSecondary, fontSize = 12.sp)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        TextButton(onClick = ::load, enabled = !loading) { Text("刷新") }
        // A missing isOwn field or a null base hides the button.
        if (base?.optBoolean("isOwn") == true) {
            TextButton(onClick = { showCreate = true }, enabled = !loading) { Text("新建") }
        }
    }
    lastError?.let { Text(it, color = MelvaNiaTheme.amber, fontSize = 12.sp) }
    if (loading) Text("正在读取…", color = MelvaNiaTheme.textMuted, fontSize = 12.sp)
    // Shown only after a successful load found no canon, not while the first load is pending or
    // after it failed.
    if (loaded && base == null) {
        Text("这本书还没有设定集，可以先创建。", color = MelvaNiaTheme.textSecondary, fontSize = 12.sp)
        Button(
            onClick = {
                loading = true
                scope.launch {
                    try {
                        // The reply must contain a "base" object; if it is absent, error throws,
                        // and the catch turns that into the message.
                        base = withContext(Dispatchers.IO) {
                            postJson(
                                "${inkbrainBase()}/api/workspaces/$wsId/book-canon",
                                JSONObject().put("name", "$wsName 的设定集")
                            ).optJSONObject("base") ?: error("设定集创建失败")
                        }
                        // A newly created canon has no entries, so the list is cleared rather than
                        // fetched again.
                        entries = emptyList()
                        lastError = null
                        loaded = true
                    } catch (e: Exception) {
                        lastError = friendlyError(e)
                    } finally {
                        loading = false
                    }
                }
            },
            enabled = !loading,
        ) { Text("创建设定集") }
    }
    // currentBase is captured so that click handlers and the entry URL use the canon shown in this
    // composition.
    base?.let { currentBase ->
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Prepending the empty string puts the "all" chip in front of the real categories.
            listOf("").plus(categories).forEach { item ->
                FilterChip(
                    selected = category == item,
                    onClick = { category = item },
                    label = { Text(if (item.isEmpty()) "全部" else knowledgeCategoryLabel(item)) },
                )
            }
        }
        // Example: with category "world", only entries whose category is exactly "world" remain;
        // an entry without the field reads as "" and appears only under "all".
        val visible = entries.filter { category.isEmpty() || it.optString("category") == category }
        // Hidden while loading, so a refresh does not flash the empty notice.
        if (visible.isEmpty() && !loading) Text("还没有此类设定。", color = MelvaNiaTheme.textMuted, fontSize = 12.sp)
        visible.forEach { entry ->
            Surface(
                modifier = Modifier.fillMaxWidth().clickable {
                    // canEdit is the canon's isOwn flag rather than a per-entry value, so every
                    // entry of an owned canon opens with the same permission.
                    openEntry(
                        entry.optString("id"),
                        entry.optString("title"),
                        currentBase.optString("name"),
                        currentBase.optBoolean("isOwn"),
                    )
                },
                shape = RoundedCornerShape(12.dp),
                color = MelvaNiaTheme.surfaceCard,
            ) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text(entry.optString("title"), color = MelvaNiaTheme.textPrimary, fontWeight = FontWeight.SemiBold)
                    // optBoolean defaults to true, so an entry with no enabled field counts as
                    // enabled; only an explicit false adds the disabled suffix.
                    Text(
                        knowledgeCategoryLabel(entry.optString("category")) +
                            if (entry.optBoolean("enabled", true)) "" else " · 已停用",
                        color = MelvaNiaTheme.textSecondary,
                        fontSize = 12.sp,
                    )
                }
            }
        }
        if (showCreate) {
            // Tapping outside the dialog is ignored while loading is true, so the dialog stays up
            // until the save finishes.
            AlertDialog(
                onDismissRequest = { if (!loading) showCreate = false },
                title = { Text("新建设定条目") },
                confirmButton = {
                    TextButton(
                        enabled = !loading && createTitle.isNotBlank() && createContent.isNotBlank(),
                        onClick = {
                            loading = true
                            scope.launch {
                                try {
                                    // The POST returns the updated canon, which replaces base; the
                                    // entry list is then fetched again rather than patched
                                    // locally.
                                    base = withContext(Dispatchers.IO) {
                                        postJson(
                                            "${inkbrainBase()}/api/workspaces/$wsId/book-canon/${currentBase.optString("id")}/entries",
                                            JSONObject().put("category", createCategory)
                                                .put("title", createTitle).put("content", createContent),
                                        ).optJSONObject("base") ?: error("条目保存失败")
                                    }
                                    // The id comes from the response just stored in base, not from
                                    // currentBase.
                                    entries = withContext(Dispatchers.IO) { listBookCanonEntries(base!!.optString("id")) }
                                    // The dialog closes and the drafts clear only after both calls
                                    // succeed; on failure the dialog stays open with the typed
                                    // text kept and the error shown inside it.
                                    showCreate = false
                                    createTitle = ""
                                    createContent = ""
                                    lastError = null
                                } catch (e: Exception) {
                                    lastError = friendlyError(e)
                                } finally {
                                    loading = false
                                }
                            }
                        },
                    ) { Text(if (loading) "保存中…" else "创建") }
                },
                dismissButton = { TextButton(enabled = !loading, onClick = { showCreate = false }) { Text("取消") } },
                text = {
                    Column(
                        modifier = Modifier.heightIn(max = 460.dp).verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        lastError?.let { Text(it, color = MelvaNiaTheme.amber, fontSize = 12.sp) }
                        OutlinedTextField(
                            createTitle,
                            { createTitle = it.take(256) },
                            label = { Text("标题") },
                            singleLine = true,
                        )
                        Row(
                            modifier = Modifier.horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(5.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            categories.forEach { item ->
                                FilterChip(
                                    selected = createCategory == item,
                                    onClick = { createCategory = item },
                                    label = { Text(knowledgeCategoryLabel(item)) },
                                )
                            }
                        }
                        // Content has no length cap, but the confirm button stays disabled until
                        // both title and content are non-blank.
                        OutlinedTextField(
                            createContent,
                            { createContent = it },
                            label = { Text("正文") },
                            minLines = 5,
                        )
                    }
                },
            )
        }
    }
}
