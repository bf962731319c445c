/*
 * Shows a workspace's writing-task annotations as a pull-to-refresh list, with state for loading,
 * rows and error kept per workspace id. load() fetches the workspace's annotations inside io,
 * turns each JSON object into a row with bookJobRow and drops the ones that are not tasks. A pull
 * sets refreshing before calling load, and load's finally clears both flags. Tapping a row's card
 * passes its annotation id to the navigator.
 */
package com.melvania.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Surface
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** List content shown inside the pull-to-refresh box of the book jobs screen. */
@Composable
private fun BoxScope.BookJobsPullToRefreshContent(
    wsName: String,
    loading: MutableState<Boolean>,
    rows: MutableState<List<BookJobRow>?>,
    error: MutableState<String?>,
    openAnnotation: (String) -> Unit,
) {
    // Items appear in a fixed order: the title header, then the loading text, then any error, then
    // the rows.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            BookJobsWorkspaceHeader(wsName)
        }
        // The loading text shows only before the first result arrives; during a refresh, loading
        // is true but the old rows stay on screen instead.
        if (loading.value && rows.value == null) {
            item { Text("Loading…", color = MelvaNiaTheme.textMuted, style = MaterialTheme.typography.bodyMedium) }
        }
        // The error shows above the rows. A failed reload never clears rows, so the older list
        // stays visible under the message.
        error.value?.let { msg ->
            item { BookJobsErrorMessage(msg) }
        }
        rows.value?.let { list ->
            if (list.isEmpty()) {
                item {
                    Text("No annotations to display.", color = MelvaNiaTheme.textMuted, style = MaterialTheme.typography.bodyMedium)
                }
            } else {
                // Rows are keyed by annotationId, so each id must appear only once in the list or
                // LazyColumn throws.
                items(list, key = { it.annotationId }) { row ->
                    BookJobRowItem(row, openAnnotation)
                }
            }
        }
    }
}

/** 书级写作任务页：这本书里带「写作任务」标签的系统批注，下拉刷新。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BookJobsScreen(wsId: String, wsName: String, nav: Nav) {
    // Keying these three states on wsId resets them to a fresh loading state whenever the
    // workspace changes.
    val loading = remember(wsId) { mutableStateOf(true) }
    val rows = remember(wsId) { mutableStateOf<List<BookJobRow>?>(null) }
    val error = remember(wsId) { mutableStateOf<String?>(null) }
    // Not keyed on wsId; load's finally clears it after every attempt.
    val refreshing = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The finally block resets loading and refreshing on both success and failure, so the spinner
    // never stays stuck after an exception.
    fun load() = scope.launch {
        loading.value = true; error.value = null
        try {
            val arr = io { Api.workspaceAnnotations(wsId) }
            // mapNotNull skips entries that are not objects and any annotation that bookJobRow
            // rejects.
            rows.value = (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(::bookJobRow) }
        } catch (e: Exception) {
            error.value = friendlyError(e)
        } finally { loading.value = false; refreshing.value = false }
    }
    // Runs the first load, and runs it again for each new wsId.
    LaunchedEffect(wsId) { load() }
    PageScaffold("写作任务", onBack = nav::back) {
        // refreshing is set before load() so the indicator stays up until the fetch finishes.
        PullToRefreshBox(isRefreshing = refreshing.value, onRefresh = { refreshing.value = true; load() }) {
            BookJobsPullToRefreshContent(wsName, loading, rows, error) { nav.go(Screen.AnnotationDetail(it)) }
        }
    }
}

/** 写作任务批注 → 行；标签里没有「写作任务」的批注不是任务。标题取任务头行「》」之后。 */
internal fun bookJobRow(o: JSONObject): BookJobRow? {
    val a = AnnotationInfo(o)
    if ("写作任务" !in a.labels) return null
    // Uses the body's first line, or an empty string when the body is empty.
    val head = a.body.lineSequence().firstOrNull().orEmpty()
    // The kind is the first label other than "写作任务". The title is the text after "》", so "《书》第一章"
    // gives "第一章". A head line with no "》" is used whole.
    return BookJobRow(a.id, a.labels.firstOrNull { it != "写作任务" } ?: "写作任务",
        head.substringAfter("》", head).trim(), WritingDispatch.statusOf(a, null), a.updatedAt)
}

@Composable
private fun BookJobsWorkspaceHeader(wsName: String) {
    Text("《$wsName》", color = MelvaNiaTheme.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
}

@Composable
private fun BookJobsErrorMessage(msg: String) {
    Text("读取失败：$msg", color = MelvaNiaTheme.rose, fontSize = 12.5.sp)
}

@Composable
private fun BookJobRowItem(row: BookJobRow, openAnnotation: (String) -> Unit) {
    Surface(Modifier.fillMaxWidth().clickable { openAnnotation(row.annotationId) }, shape = RoundedCornerShape(12.dp),
        color = MelvaNiaTheme.surfaceDark, border = BorderStroke(1.dp, MelvaNiaTheme.borderGlass)) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(row.kindLabel, color = MelvaNiaTheme.violet, fontSize = 11.5.sp)
                Text(row.title, color = MelvaNiaTheme.textPrimary, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The update line is left out when updatedAt is blank.
                if (row.updatedAt.isNotBlank()) Text("更新 ${fmtTime(row.updatedAt)}", color = MelvaNiaTheme.textMuted, fontSize = 11.sp)
            }
            Text(row.status.label, color = MelvaNiaTheme.textSecondary, fontSize = 12.sp)
        }
    }
}
