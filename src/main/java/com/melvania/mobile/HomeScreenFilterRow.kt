/*
 * Draws the home screen's filter chips inside a FlowRow: five status chips, an orphan toggle and a
 * proposals toggle. Chip counts come from the annotation list in anns and are recomputed on each
 * recomposition. Tapping a chip writes to shared MutableState that the caller's screen reads.
 * Switching proposals on also starts a proposal load through the given scope and loading/item
 * states.
 */
package com.melvania.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Status filter chips plus the "orphaned only" and "proposals" toggles of the home screen.
internal class HomeScreenFilterRow(
  private val onlyOrphaned: MutableState<Boolean>,
  private val showProposals: MutableState<Boolean>,
  private val scope: CoroutineScope,
  private val anns: MutableState<List<AnnotationInfo>>,
  private val statusFilter: MutableState<String>,
  private val proposalsLoading: MutableState<Boolean>,
  private val proposalItems: MutableState<List<JSONObject>>
) {
  
  /**
   * Declared as an extension on FlowRowScope, so it can only be called inside a FlowRow content
   * block, where all seven chips wrap as one flow.
   */
  @OptIn(ExperimentalLayoutApi::class)
  @Composable
  operator fun FlowRowScope.invoke() {
    val filtered = anns.value
    val totalCount = filtered.size
    // Statuses are matched by exact string, so any other status only adds to totalCount; for
    // example, 3 "pending" plus 1 "archived" gives 待处理 (3) and 全部 (4).
    val pendingCount = filtered.count { it.status == "pending" }
    val resolvedCount = filtered.count { it.status == "resolved" }
    val processingCount = filtered.count { it.status == "processing" }
    val waitingCount = filtered.count { it.status == "waiting_user" }
    // The empty-string key is the "all" filter. A count of zero drops the number from its label
    // rather than showing "(0)".
    val filters = listOf(
      "pending" to (if (pendingCount > 0) "待处理 ($pendingCount)" else "待处理"),
      "waiting_user" to (if (waitingCount > 0) "等我确认 ($waitingCount)" else "等我确认"),
      "processing" to (if (processingCount > 0) "处理中 ($processingCount)" else "处理中"),
      "resolved" to (if (resolvedCount > 0) "已解决 ($resolvedCount)" else "已解决"),
      "" to (if (totalCount > 0) "全部 ($totalCount)" else "全部批注")
    )
    for ((filter, label) in filters) {
      // A chip is highlighted only if statusFilter equals its key, so a value outside these five
      // keys leaves every status chip unhighlighted.
      val isActive = statusFilter.value == filter
      Surface(
        modifier = Modifier.clickable { statusFilter.value = filter },
        shape = RoundedCornerShape(50),
        color = if (isActive) MelvaNiaTheme.primary.copy(alpha = 0.12f) else MelvaNiaTheme.surfaceDark,
        border = BorderStroke(1.dp, if (isActive) MelvaNiaTheme.primary else MelvaNiaTheme.borderGlass)
      ) {
        HomeScreenFilterChipLabel(isActive, label)
      }
    }

    // Counted over the whole list, not the status-filtered subset.
    val orphanCount = filtered.count { needsRelocation(it) }
    val orphanOnly = onlyOrphaned.value
    Surface(
      modifier = Modifier.clickable { onlyOrphaned.value = !onlyOrphaned.value },
      shape = RoundedCornerShape(50),
      color = if (orphanOnly) MelvaNiaTheme.amber.copy(alpha = 0.14f) else MelvaNiaTheme.surfaceDark,
      border = BorderStroke(1.dp, if (onlyOrphaned.value) MelvaNiaTheme.amber else MelvaNiaTheme.borderGlass)
    ) {
      HomeScreenOrphanLabel(orphanCount, onlyOrphaned)
    }

    // 提案筛选
    val showProposalsVal = showProposals.value
    Surface(
      modifier = Modifier.clickable {
        showProposals.value = !showProposals.value
        // The toggle flips first, so the load runs only on the off-to-on change, and every reopen
        // fetches again.
        if (showProposals.value) {
          homeScreenLoadProposals(scope, proposalsLoading, proposalItems)
        }
      },
      shape = RoundedCornerShape(50),
      color = if (showProposalsVal) MelvaNiaTheme.violet.copy(alpha = 0.14f) else MelvaNiaTheme.surfaceDark,
      border = BorderStroke(1.dp, if (showProposals.value) MelvaNiaTheme.violet else MelvaNiaTheme.borderGlass)
    ) {
      HomeScreenProposalsLabel(showProposals)
    }
  }
}
