/*
 * Draws the last row of an annotation list and asks for the next page through loadMoreAnns. The
 * row gets the shared state holders for the cursor, the loading flag, the has-more flag, the
 * filter, the list, the total and the toast message, and passes all of them to loadMoreAnns. A
 * load can start on its own, from an effect keyed on the list size, or by hand. While loading, the
 * row shows a spinner, and otherwise a button.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

@Composable
fun LazyItemScope.LoadMoreItemContent(
    scope: CoroutineScope,
    statusFilter: MutableState<String>,
    anns: MutableState<List<AnnotationInfo>>,
    annCursor: MutableState<String?>,
    loadingMoreAnns: MutableState<Boolean>,
    annHasMore: MutableState<Boolean>,
    annTotal: MutableIntState,
    toastMsg: MutableState<String?>
) {
    // Requests the next page whenever the loaded list grows while this item is shown
    LaunchedEffect(anns.value.size) {
        // The effect skips the call when no further pages are flagged or when a load is already
        // flagged as running.
        if (annHasMore.value && !loadingMoreAnns.value) {
            loadMoreAnns(
                scope,
                annCursor,
                loadingMoreAnns,
                annHasMore,
                statusFilter,
                anns,
                annTotal,
                toastMsg
            )
        }
    }
    Box(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        contentAlignment = Alignment.Center
    ) {
        // Reading loadingMoreAnns here makes the row recompose and swap between spinner and button
        // whenever the flag changes.
        if (loadingMoreAnns.value) {
            CircularProgressIndicator(
                Modifier.size(22.dp),
                color = MelvaNiaTheme.primary,
                strokeWidth = 2.dp
            )
        } else {
            // The button calls loadMoreAnns directly, without the has-more and loading checks that
            // the effect applies first.
            TextButton(
                onClick = {
                    loadMoreAnns(
                        scope,
                        annCursor,
                        loadingMoreAnns,
                        annHasMore,
                        statusFilter,
                        anns,
                        annTotal,
                        toastMsg
                    )
                },
                modifier = Modifier.heightIn(min = 48.dp),
                content = { MoreButtonLabel(anns, annTotal) }
            )
        }
    }
}
