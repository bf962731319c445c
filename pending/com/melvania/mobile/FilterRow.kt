/*
 * Places the filter chips as one lazy list item, in a full-width FlowRow that wraps chips onto new
 * lines with 8dp gaps both ways; files, st and the shared filter state pass straight through to
 * FilterChips.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** List item holding the filter chips in a full-width FlowRow. */
internal class FilterRow(
    private val files: List<ChapterFile>,
    private val st: WritingBookState,
    private val filter: MutableState<String>,
) {
    @Composable operator fun LazyItemScope.invoke() {
        FlowRow(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // FilterChips.invoke is an extension on FlowRowScope, so it can only be called through
            // with inside the FlowRow block.
            with(FilterChips(files, st, filter)) { invoke() }
        }
    }
}
