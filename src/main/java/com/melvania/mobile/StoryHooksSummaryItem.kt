/*
 * Wraps the hook statistics in a full-width rounded surface for use as a lazy list item. The
 * statistics are planted, resolved and abandoned counts plus an average pending value. They are
 * fixed at construction, so changed numbers need a new instance. Drawing is passed to
 * StoryHooksSurfaceContent with the four values in order.
 */
package com.melvania.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class StoryHooksSummaryItem(
    private val plantedCount: Int,
    private val resolvedCount: Int,
    private val abandonedCount: Int,
    private val avgPending: Int,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = MelvaNiaTheme.surfaceDark,
            border = BorderStroke(1.dp, MelvaNiaTheme.borderGlass),
        ) {
            StoryHooksSurfaceContent(
                plantedCount,
                resolvedCount,
                abandonedCount,
                avgPending
            )
        }
    }
}
