/*
 * Draws a thin bar showing how hooks split across four statuses: planted, resolved, abandoned and
 * planned. The counts are fixed when the instance is built. Invoking it renders a rounded row
 * whose child boxes share the width in proportion to each count.
 */
package com.melvania.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

internal class StoryHooksBarRow(private val plantedCount: Int, private val resolvedCount: Int, private val abandonedCount: Int, private val plannedCount: Int) {
        @Composable
        operator fun LazyItemScope.invoke() {
                val total = (plantedCount + resolvedCount + abandonedCount + plannedCount).coerceAtLeast(1)
                // Bar split into segments weighted by the count of hooks in each status
                Row(modifier = Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(4.dp))) {
                    // A segment is emitted only for a positive count, because Compose rejects a
                    // weight of zero, so a status with no hooks takes no width. For example,
                    // planted 3, resolved 1 and the others 0 give amber 3/4 and emerald 1/4 of the
                    // width. All zero leaves the row empty.
                    if (plantedCount > 0) {
                        Box(modifier = Modifier.weight(plantedCount.toFloat()).fillMaxHeight().background(MelvaNiaTheme.amber))
                    }
                    if (resolvedCount > 0) {
                        Box(modifier = Modifier.weight(resolvedCount.toFloat()).fillMaxHeight().background(MelvaNiaTheme.emerald))
                    }
                    if (abandonedCount > 0) {
                        Box(modifier = Modifier.weight(abandonedCount.toFloat()).fillMaxHeight().background(MelvaNiaTheme.textMuted.copy(alpha = 0.5f)))
                    }
                    if (plannedCount > 0) {
                        Box(modifier = Modifier.weight(plannedCount.toFloat()).fillMaxHeight().background(MelvaNiaTheme.primary.copy(alpha = 0.55f)))
                    }
                }
        }
    }
