/*
 * Draws a horizontally scrollable row of status filter chips as one item in a lazy list. The
 * counts for four statuses arrive precomputed, while the "all" chip counts the shared hook list
 * directly. Tapping a chip writes its status code into the shared filter state. Each chip's
 * highlight comes from comparing its code with that state, so the owner of the state stays the
 * single source of truth for the selection.
 */
package com.melvania.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The four counts are fixed when the object is built and only change when the caller builds a new
 * instance. The hook list and the filter are states that are read during composition.
 */
internal class StoryHooksFilterItem(
    private val plantedCount: Int,
    private val plannedCount: Int,
    private val resolvedCount: Int,
    private val abandonedCount: Int,
    private val hooksState: MutableState<List<StoryHookInfo>>,
    private val statusFilterState: MutableState<String>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Row(
            modifier               = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement  = Arrangement.spacedBy(8.dp),
            verticalAlignment      = Alignment.Top,
        ) {
            // Each pair holds a status code and its label, and the empty code means no filter. For
            // example, with 7 hooks the first label ends in (7), and that chip is selected when
            // the filter holds "".
            val chips = listOf(
                ("" to "全部 (${hooksState.value.size})"),
                ("planted" to "悬置中 ($plantedCount)"),
                ("planned" to "计划中 ($plannedCount)"),
                ("resolved" to "已回收 ($resolvedCount)"),
                ("abandoned" to "已放弃 ($abandonedCount)"),
            )
            chips.forEach { (code, label) ->
                val selected = statusFilterState.value == code
                Surface(
                    modifier = Modifier.clickable { statusFilterState.value = code },
                    shape    = RoundedCornerShape(50),
                    color    = if (selected) MelvaNiaTheme.primary.copy(alpha = 0.12f) else MelvaNiaTheme.surfaceDark,
                    border   = BorderStroke(1.dp, if (selected) MelvaNiaTheme.primary else MelvaNiaTheme.borderGlass),
                ) {
                    StoryHookFilterChipContent(selected, label)
                }
            }
        }
    }

}
