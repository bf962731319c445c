/*
 * Shows the official knowledge bases that can be subscribed to, picking one of four states from
 * two shared state holders: an error with a retry button, a loading line, an empty notice, or a
 * scrolling list. Each row is drawn by knowledgeEntryContent, which receives every shared state
 * plus the row index.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** Official knowledge bases open for subscription, with error, loading and empty states. */
@Composable
internal fun OfficialLibrarySection(scope: CoroutineScope, sourceFilter: MutableState<String>, official: MutableState<List<JSONObject>?>, officialError: MutableState<String?>, saving: MutableState<Boolean>, currentBaseId: MutableState<String>, bases: MutableState<List<KnowledgeBaseRow>>, detailBase: MutableState<KnowledgeBaseRow?>, items: MutableState<List<KnowledgeEntryRow>?>, loading: MutableState<Boolean>) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
      Text("订阅后会出现在官方知识库，并参与写作参考。", fontSize = 12.sp)
      val entries = official.value
      // Both values are read during composition, so any change to the list or the error recomposes
      // this section.
      val oerr = officialError.value
      // The error is checked first, so a failure message wins even while an older list is still
      // held.
      when {
        oerr != null -> {
          Text("读取失败：$oerr", color = MelvaNiaTheme.rose, fontSize = 12.sp)
          // Retry calls KnowledgeScreen_loadOfficial with the same scope and the same error and
          // list states this section reads.
          TextButton(onClick = { KnowledgeScreen_loadOfficial(scope, officialError, official) }) {
            Text("重试")
          }
        }
        // A null list means the data is not loaded yet; the loading parameter plays no part here
        // and is only handed to the rows.
        entries == null -> {
          Text("读取中…", fontSize = 12.sp)
        }
        entries.isEmpty() -> {
          Text("目前没有开放订阅的官方库。", fontSize = 12.sp)
        }
        else -> {
          // Height is capped at 420dp, and longer lists scroll inside this box.
          LazyColumn(modifier = Modifier.heightIn(max = 420.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Keys come from each entry's id string, and Compose requires keys to be unique within
            // one list.
            items(count = entries.size, key = { index: Int -> entries[index].optString("id") }) { index: Int ->
              knowledgeEntryContent(entries, scope, sourceFilter, saving, officialError, official, currentBaseId, bases, detailBase, items, loading, index)
            }
          }
        }
      }
    }
}
