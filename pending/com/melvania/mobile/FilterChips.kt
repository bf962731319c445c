/*
 * Shows four pill-shaped chips in a FlowRow. Each chip pairs a filter code with a label that
 * carries a count taken from files or st. Clicking a chip writes its code into the shared filter
 * state, which is read here on each recomposition, so the chip whose code matches is drawn
 * highlighted.
 */
package com.melvania.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The four filter chips (all/todo/done/ann) with their counts; clicking one selects that filter. */
internal class FilterChips(
    private val files: List<ChapterFile>,
    private val st: WritingBookState,
    private val filter: MutableState<String>,
) {
    @Composable operator fun FlowRowScope.invoke() {
        listOf("all" to "\u5168\u90e8 (${files.size})", "todo" to "\u5f85\u7ed3\u7b97 (${st.unsettled.size})",
                "done" to "\u5df2\u7ed3\u7b97 (${st.settled.size})", "ann" to "\u6709\u6279\u6ce8 (${files.count { it.openAnnotations > 0 }})")
                .forEach { (code, label) ->
                    val on = filter.value == code
                    // remember keyed on code keeps one click lambda per chip across recompositions
                    // instead of allocating a new one each time.
                    Surface(modifier = Modifier.clickable(onClick = remember(code) { { filter.value = code } }), shape = RoundedCornerShape(50),
                            color = if (on) MelvaNiaTheme.primary.copy(0.12f) else MelvaNiaTheme.surfaceDark,
                            border = BorderStroke(1.dp, if (on) MelvaNiaTheme.primary else MelvaNiaTheme.borderGlass)
                    ) { FilterChipLabel(on, label)() }
                }
    }
}
