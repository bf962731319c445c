/*
 * Builds the scrolling chapter list for a workspace inside a pull-to-refresh box. The workspace
 * header always comes first. When the book state holds chapters, a summary, an optional unsettled
 * banner and the filter controls follow. The body then shows one of three things: a loading
 * footer, an empty-book message or the filtered rows. The loading, error, refresh and filter flags
 * are MutableState holders shared with the caller, so changes made elsewhere recompose this list.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope

internal class PullToRefreshContent(
    private val wsName: String,
    private val st: WritingBookState?,
    private val openSettlement: () -> Unit,
    private val files: List<ChapterFile>,
    private val loading: MutableState<Boolean>,
    private val loadError: MutableState<String>,
    private val scope: CoroutineScope,
    private val state: MutableState<WritingBookState?>,
    private val wsId: String,
    private val rows: List<ChapterFile>,
    private val openChapter: (ChapterFile) -> Unit,
    private val filter: MutableState<String>,
    private val refreshing: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(box: BoxScope) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item { WsNameHeader(wsName = wsName) }
            if (st != null && st.chapters.isNotEmpty()) {
                item { ChaptersSummary(st) }
                if (st.unsettled.isNotEmpty()) {
                    item { UnsettledBanner(st, openSettlement) }
                }
                item { ChapterFilters(st, files, filter) }
            }
            // The footer shows only when there is no state and no load is running. With st null
            // and loading true, the code skips it and falls through to the row branch.
            if (st == null && !loading.value) {
                item {
                    LoadingFooter(
                        loading = loading,
                        loadError = loadError,
                        scope = scope,
                        state = state,
                        wsId = wsId,
                        refreshing = refreshing,
                    )
                }
            } else if (st != null && st.chapters.isEmpty()) {
                item { EmptyBox("还没有章节。先到「设定」里写好至少一条，再开始写。") }
            } else {
                // Each row is keyed by its ch value, so ch must be unique within rows or
                // LazyColumn throws on the duplicate key.
                items(
                    count = rows.size,
                    key = { rows[it].ch },
                ) { index ->
                    ChapterRow(rows, st, openChapter, index)
                }
                // Tells a filter that hides every chapter apart from a book with no files: rows
                // empty while files is non-empty shows the filter message.
                if (rows.isEmpty() && files.isNotEmpty()) {
                    item { EmptyBox("当前筛选没有章节。") }
                }
            }
            item { Spacer(Modifier.height(86.dp)) }
        }
    }
}
