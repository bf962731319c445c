/*
 * Renders a form for adding OCR-recognized texts into a personal reference base: the user picks a
 * base and a category, loads pages of OCR texts, ticks some of them and submits. Every piece of UI
 * state is passed in as MutableState owned by the caller, so this composable only reads and writes
 * it and keeps none of its own. Loading goes through loadPage and submitting goes through
 * importOcrTextReferences inside the given scope. The shared busy flag disables the controls while
 * either call is running, and error holds the last failure message.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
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
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
private fun OcrReferenceImportMobileContent(
  scope: CoroutineScope,
  baseMenu: MutableState<Boolean>,
  busy: MutableState<Boolean>,
  bases: MutableState<List<JSONObject>>,
  baseId: MutableState<String>,
  createBase: MutableState<Boolean>,
  categoryMenu: MutableState<Boolean>,
  category: MutableState<String>,
  error: MutableState<String?>,
  page: MutableIntState,
  items: MutableState<List<OcrTextRow>>,
  total: MutableIntState,
  selected: MutableState<Set<String>>,
  onDismiss: () -> Unit,
  workspaceId: String,
  onDone: (String) -> Unit,
) {
  Column(
    modifier =
      Modifier
        .fillMaxWidth()
        .heightIn(max = 720.dp)
        .verticalScroll(rememberScrollState())
        .padding(18.dp),
    verticalArrangement = Arrangement.spacedBy(8.dp),
  ) {
    Text("从 OCR 文本库加入参考", fontWeight = FontWeight.Bold, fontSize = 17.sp)
    Text(
      "选择识别好的文本和个人参考库。重复加入会更新同一份文本；长文本自动分段。",
      color = MelvaNiaTheme.textSecondary,
      fontSize = 12.sp,
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
      Box(modifier = Modifier.weight(1f)) {
        TextButton(
          onClick = { baseMenu.value = true },
          enabled = !busy.value,
        ) {
          // Shows the 1-based position of the base whose "id" equals baseId. For example, a match
          // at index 2 reads "参考库 3". When baseId is blank or matches no base, the placeholder is
          // shown instead.
          Text(
            bases.value.firstOrNull { baseId.value == stringValue(it, "id") }?.let { bases.value.indexOf(it) }?.let { "参考库 ${it + 1}" } ?: "选择参考库",
          )
        }
        DropdownMenu(expanded = baseMenu.value, onDismissRequest = { baseMenu.value = false }) {
          // Entries are labelled by position rather than by any base field, so they agree with the
          // button label above.
          bases.value.forEachIndexed { index, base ->
            DropdownMenuItem(
              text = { Text("参考库 ${index + 1}") },
              onClick = { baseId.value = stringValue(base, "id"); baseMenu.value = false },
            )
          }
        }
      }
      // Only raises the createBase flag; the caller decides what happens when it is set.
      TextButton(
        onClick = { createBase.value = true },
        enabled = !busy.value,
      ) {
        Text("新建")
      }
    }
    Box {
      TextButton(
        onClick = { categoryMenu.value = true },
        enabled = !busy.value,
      ) {
        Text("分类 · ${referenceCategoryLabel(category.value)}")
      }
      DropdownMenu(expanded = categoryMenu.value, onDismissRequest = { categoryMenu.value = false }) {
        REFERENCE_CATEGORIES.forEach { item ->
          DropdownMenuItem(
            text = { Text(item.label) },
            onClick = { category.value = item.value; categoryMenu.value = false },
          )
        }
      }
    }

    // Stays visible until the next import attempt clears it.
    error.value?.let { message ->
      Text(message, color = MelvaNiaTheme.rose, fontSize = 12.sp)
    }
    if (busy.value) {
      LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }
    // A page value of 0 means nothing has been read yet, so this button requests page 1 and
    // disappears once a page number is set.
    if (!busy.value && page.intValue == 0) {
      TextButton(
        onClick = { loadPage(scope, busy, error, items, total, page, 1) },
      ) {
        Text("读取 OCR 文本")
      }
    }
    // Shown only after at least one page request has finished with no items, not before the first
    // load.
    if (!busy.value && page.intValue > 0 && items.value.isEmpty()) {
      Text("OCR 文本库还是空的，请先识别并保存文本。", fontSize = 12.sp)
    }
    for (item in items.value) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        // Selection is a set of text ids, so ticking an already selected item changes nothing and
        // unticking removes only that id.
        Checkbox(
          checked = selected.value.contains(item.id),
          onCheckedChange = { enabled ->
            selected.value = if (enabled) selected.value + item.id else selected.value - item.id
          },
          enabled = !busy.value,
        )
        Column(
          modifier = Modifier.weight(1f),
          verticalArrangement = Arrangement.Top,
          horizontalAlignment = Alignment.Start,
        ) {
          Text(item.sourceName.ifBlank { "未命名" }, fontSize = 13.sp)
          Text(
            "${item.charCount} 字 · 已用 ${item.usageCount} 次",
            color = MelvaNiaTheme.textMuted,
            fontSize = 11.sp,
          )
        }
      }
    }
    // Offered while fewer rows are held than the reported total. It requests the next page number;
    // for example, page 1 leads to page 2.
    if (items.value.size < total.intValue) {
      TextButton(
        onClick = { loadPage(scope, busy, error, items, total, page, page.intValue + 1) },
        enabled = !busy.value,
      ) {
        Text("加载更多")
      }
    }
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.End,
    ) {
      TextButton(
        onClick = { onDismiss() },
        enabled = !busy.value,
      ) {
        Text("取消")
      }
      TextButton(
        onClick = {
          busy.value = true
          error.value = null
          scope.launch {
            try {
              // Takes a snapshot of the selected ids when the coroutine runs, so later ticks do
              // not change this request.
              val ids = selected.value.toList()
              val response = importOcrTextReferences(
                workspaceId = workspaceId,
                baseId = baseId.value,
                textIds = ids,
                category = category.value,
              )
              // optInt yields 0 when the key is absent, so the message then reports zero segments.
              val imported = response.optInt("importedSegmentCount")
              onDone("已加入 $imported 段。")
            } catch (err: Exception) {
              // Falls back to a fixed message when the exception carries none.
              error.value = err.message ?: "加入参考库失败"
            } finally {
              // Runs after both success and failure, so the controls are re-enabled even after
              // onDone has been called.
              busy.value = false
            }
          }
        },
        enabled = !busy.value && baseId.value.isNotBlank() && selected.value.isNotEmpty(),
      ) {
        Text("加入")
      }
    }
  }
}
