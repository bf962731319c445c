package com.melvania.mobile

import androidx.compose.foundation.layout.Arrangement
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
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            BookJobsWorkspaceHeader(wsName)
        }
        // Shown only before the first load. A refresh with rows already present keeps the list
        // visible.
        if (loading.value && rows.value == null) {
            item { Text("Loading…", color = TextDim, style = MaterialTheme.typography.bodyMedium) }
        }
        // An error appears above any existing rows instead of replacing them.
        error.value?.let { msg ->
            item { BookJobsErrorMessage(msg) }
        }
        // Null means not loaded yet. An empty list means the load finished with no annotations.
        rows.value?.let { list ->
            if (list.isEmpty()) {
                item {
                    Text("No annotations to display.", color = TextDim, style = MaterialTheme.typography.bodyMedium)
                }
            } else {
                // annotationId must be unique because LazyColumn throws on duplicate keys.
                items(list, key = { it.annotationId }) { row ->
                    BookJobRowItem(row, openAnnotation)
                }
            }
        }
    }
}
