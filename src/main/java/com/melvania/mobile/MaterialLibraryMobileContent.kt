/*
 * Renders the material panel for one book with Compose. It shows a header with a done button and
 * an error row with retry. Below that it shows either the full text of one opened entry or a
 * browser of libraries, a search field and an entry list. All state comes in as MutableState
 * parameters held by the caller; this code reads it and writes only user choices: source, library,
 * query and the opened entry. Adding or removing a material goes through saveEntry, and opening
 * one goes through openKnowledgeEntry; both set their busy flag first, work on Dispatchers.IO,
 * then clear the flag.
 */
package com.melvania.mobile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Takes 90% of the available height; the detail text and the entry list use weight(1f) to fill
 * whatever the fixed rows leave.
 */
@Composable
internal fun MaterialLibraryMobileContent(
  selected: MutableState<JSONObject?>,
  saving: MutableState<Boolean>,
  error: MutableState<String?>,
  scope: CoroutineScope,
  wsId: String,
  ids: MutableState<List<String>>,
  titles: MutableState<Map<String, String>>,
  ready: MutableState<Boolean>,
  visibleBases: List<JSONObject>,
  baseId: MutableState<String>,
  query: MutableState<String>,
  entries: MutableState<List<JSONObject>>,
  opening: MutableState<Boolean>,
  onDismiss: () -> Unit,
  wsName: String,
  refresh: MutableIntState,
  source: MutableState<String>,
  showOfficial: MutableState<Boolean>,
  loading: MutableState<Boolean>,
  loadingEntries: MutableState<Boolean>,
) {
  Column(
    Modifier.fillMaxWidth().fillMaxHeight(0.90f).padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(8.dp),
  ) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
      Column(Modifier.weight(1f)) {
        Text("素材工坊", color = MelvaNiaTheme.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text("当前书：$wsName", color = MelvaNiaTheme.textSecondary, fontSize = 12.sp)
      }
      TextButton(onClick = onDismiss, enabled = !saving.value) { Text("完成") }
    }
    Text("素材用于规划和写作参考，不会作为本书设定。较长的素材会按参考字数截取。", color = MelvaNiaTheme.textSecondary, fontSize = 12.sp)
    // Read into a local so the null check smart-casts; the row disappears once a save or retry
    // clears the error.
    val mutationError = error.value
    if (mutationError != null) Row(verticalAlignment = Alignment.CenterVertically) {
      Text(mutationError, Modifier.weight(1f), color = MelvaNiaTheme.rose, fontSize = 12.sp)
      // Retry only increments the refresh counter, and is blocked while a save is in flight.
      TextButton(onClick = { refresh.intValue = refresh.intValue + 1 }, enabled = !saving.value) { Text("重试") }
    }
    // A non-null selection switches the whole body to the detail view; the back button clears it,
    // which restores the browser.
    val opened = selected.value
    if (opened != null) {
      TextButton(onClick = { selected.value = null }) { Text("返回素材库") }
      Text(opened.optString("title"), color = MelvaNiaTheme.textPrimary, fontWeight = FontWeight.Bold)
      Text(knowledgeCategoryLabel(opened.optString("category")), color = MelvaNiaTheme.textSecondary, fontSize = 12.sp)
      Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())) {
        MarkdownView(opened.optString("content"))
      }
      val itemId = opened.optString("id")
      // The add flag is computed at click time from membership, so one button both adds and
      // removes; for example, ids [a, b] and itemId c gives add = true.
      Button(
        onClick = { saveEntry(scope, saving, error, wsId, ids, itemId, itemId !in ids.value) },
        modifier = Modifier.fillMaxWidth(),
        enabled = ready.value && !saving.value,
      ) {
        // Checked in order, so a book that already has 6 entries, including this one, still shows
        // the remove label rather than the full notice.
        Text(
          when {
            saving.value -> "保存中…"
            itemId in ids.value -> "移出本书"
            ids.value.size >= 6 -> "本书已选 6 份"
            else -> "加入本书"
          }
        )
      }
    } else {
      // The limit of 6 appears in this view only as text.
      Text("本书已选 ${ids.value.size} / 6", color = MelvaNiaTheme.textPrimary, fontWeight = FontWeight.SemiBold)
      if (ids.value.isNotEmpty()) LazyColumn(Modifier.heightIn(max = 100.dp)) {
        val selectedList = ids.value
        items(selectedList.size, key = { index -> selectedList[index] }) { sourceIndex ->
          val id = selectedList[sourceIndex]
          Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Falls back to the raw id when titles has no name for it, e.g. before titles are
            // loaded.
            Text("${sourceIndex + 1}. ${titles.value[id] ?: id}", Modifier.weight(1f), fontWeight = FontWeight.Bold, color = MelvaNiaTheme.textPrimary, fontSize = 13.sp)
            // Removal from the summary list passes add = false directly, with no membership check.
            TextButton(onClick = { saveEntry(scope, saving, error, wsId, ids, id, false) }, enabled = ready.value && !saving.value) { Text("移出", fontSize = 12.sp) }
          }
        }
      }
      Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        // Changing the source also clears the search text, so a query typed for one source is not
        // reused on the other.
        FilterChip(selected = source.value == "official", onClick = { source.value = "official"; query.value = "" }, label = { Text("系统素材") })
        FilterChip(selected = source.value == "personal", onClick = { source.value = "personal"; query.value = "" }, label = { Text("个人素材") })
        if (source.value == "official") TextButton(onClick = { showOfficial.value = true }) { Text("管理库", fontSize = 12.sp) }
      }
      if (visibleBases.isNotEmpty()) LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        items(visibleBases.size, key = { index -> visibleBases[index].optString("id") }) { index ->
          val item = visibleBases[index]
          val id = item.optString("id")
          // Clicking the already active library is ignored, so the query is cleared only on a real
          // change.
          FilterChip(selected = id == baseId.value, onClick = { if (id != baseId.value) { baseId.value = id; query.value = "" } }, label = { Text(item.optString("name")) })
        }
      }
      OutlinedTextField(
        value = query.value,
        onValueChange = { query.value = it },
        modifier = Modifier.fillMaxWidth(),
        enabled = baseId.value.isNotBlank(),
        label = { Text("搜索当前素材库") },
        singleLine = true,
      )
      // Checked in order: while libraries load, the loading text wins even if visibleBases is
      // empty; entry loading is only reported once libraries exist.
      when {
        loading.value -> Text("正在读取素材…", color = MelvaNiaTheme.textSecondary)
        visibleBases.isEmpty() -> Text(if (source.value == "official") "还没有订阅官方库，请点「管理库」选择。" else "还没有个人参考库。", color = MelvaNiaTheme.textSecondary)
        loadingEntries.value -> Text("正在读取素材…", color = MelvaNiaTheme.textSecondary)
        // An empty result reads as an empty library when the query is blank, and as no match
        // otherwise.
        entries.value.isEmpty() -> Text(if (query.value.isBlank()) "这个素材库暂时没有内容。" else "没有找到相关素材。", color = MelvaNiaTheme.textSecondary)
        else -> {
          LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            val results = entries.value
            items(results.size, key = { index -> results[index].optString("id") }) { index ->
              val entry = results[index]
              val entryId = entry.optString("id")
              // Rows are locked while an entry is opening, so a second tap cannot start a parallel
              // fetch.
              BaseListItem(
                title = entry.optString("title"),
                summary = knowledgeCategoryLabel(entry.optString("category")),
                selected = entryId in ids.value,
                locked = opening.value,
                onClick = { openKnowledgeEntry(scope, error, opening, selected, entry) },
              )
            }
            // The hint shows only when a non-blank query returns exactly 50 entries; 49 or 51 show
            // nothing.
            if (query.value.isNotBlank() && entries.value.size == 50) item { Text("结果较多，请换更具体的搜索词", Modifier.fillMaxWidth().padding(12.dp), color = MelvaNiaTheme.textSecondary, fontSize = 12.sp) }
          }
        }
      }
      if (opening.value) Text("正在读取素材正文…", fontSize = 12.sp, color = MelvaNiaTheme.textSecondary)
    }
  }
}

/** Adds or removes one material for this book; the list then follows what the server kept. */
internal fun saveEntry(
  scope: CoroutineScope,
  saving: MutableState<Boolean>,
  error: MutableState<String?>,
  wsId: String,
  ids: MutableState<List<String>>,
  id: String,
  add: Boolean,
) {
  // Set before launching so the save buttons disable at once, and any earlier error is cleared for
  // the new attempt.
  saving.value = true
  error.value = null
  scope.launch {
    try {
      // The list is replaced by what saveAndFetch returns rather than edited locally, so it
      // matches the server even if the add or remove was not applied as asked.
      ids.value = withContext(Dispatchers.IO) { saveAndFetch(add, id, wsId) }
      Snack.show("本书参考素材已更新")
    } catch (e: Exception) {
      error.value = "保存失败：${friendlyError(e)}"
    }
    // Runs after both success and a caught failure, so the buttons are enabled again in either
    // case.
    saving.value = false
  }
}

/** Reads the entry's full text and opens it; a failure shows as the dialog's error. */
internal fun openKnowledgeEntry(
  scope: CoroutineScope,
  error: MutableState<String?>,
  opening: MutableState<Boolean>,
  selected: MutableState<JSONObject?>,
  entry: JSONObject,
) {
  // Unlike saveEntry, this leaves any earlier error in place.
  opening.value = true
  scope.launch {
    try {
      // On failure the selection is left unchanged, so the panel stays on the list and shows the
      // error above it.
      selected.value = withContext(Dispatchers.IO) { Api.knowledgeEntry(entry.optString("id")) }
    } catch (e: Exception) {
      error.value = "素材正文读取失败：${friendlyError(e)}"
    }
    opening.value = false
  }
}

/** One entry of a library: title, category, and whether this book has chosen it. */
@Composable
private fun BaseListItem(title: String, summary: String, selected: Boolean, locked: Boolean, onClick: () -> Unit) {
  // The whole row is the tap target; while locked it ignores taps but still renders.
  Row(
    Modifier.fillMaxWidth().clickable(enabled = !locked, onClick = onClick).padding(vertical = 8.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Column(Modifier.weight(1f)) {
      Text(title, color = MelvaNiaTheme.textPrimary, fontSize = 14.sp)
      Text(summary, color = MelvaNiaTheme.textSecondary, fontSize = 12.sp)
    }
    // Marks entries whose id is already in the book's list.
    if (selected) Text("已选", color = MelvaNiaTheme.amber, fontSize = 12.sp)
  }
}
