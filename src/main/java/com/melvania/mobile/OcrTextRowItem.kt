/*
 * Renders one OCR text record as a list row: a header, a text preview, an optional panel of
 * documents that reference the text, and an action bar. The caller owns all state and passes it in
 * as MutableState holders. Several of these (expandedId, usagesForId, copiedId, confirmDelId) each
 * hold one row id, so at most one row at a time can be expanded, show usages, show copy feedback,
 * or be armed for deletion. The action buttons write these holders and launch coroutines in the
 * caller's scope to fetch usages and to delete. Deleting also edits the shared items and total,
 * and it may call reloadOcr to refill the list.
 */
package com.melvania.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Link
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A counter at file level, shared by every row, that stamps each press of the action-bar copy
 * button. A delayed reset clears copiedId only if no newer copy happened in the meantime. For
 * example, copy row A at 0s (seq 1), then row B at 1.5s (seq 2). At 2s, A's coroutine sees 1 ≠ 2
 * and leaves B's feedback in place. At 3.5s, B's coroutine clears it.
 */
private var copyFeedbackSeq = 0

@Composable
fun OcrTextRowItem(
    row: OcrTextRow,
    expandedId: MutableState<String?>,
    clipboard: ClipboardManager,
    usagesForId: MutableState<String?>,
    usagesLoading: MutableState<Boolean>,
    usages: MutableState<List<Pair<String, String>>>,
    scope: CoroutineScope,
    copiedId: MutableState<String?>,
    editDraft: MutableState<OcrEditDraft?>,
    confirmDelId: MutableState<String?>,
    items: MutableState<List<OcrTextRow>>,
    total: MutableState<Int>,
    loadingMore: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    loadError: MutableState<String?>,
    catFilter: MutableState<String?>,
    searchQ: MutableState<String>,
    pageNumber: MutableIntState,
) {
    // Derived from the shared expandedId on each recomposition. When another row sets its own id,
    // this row collapses without any other code running.
    val expanded = expandedId.value == row.id
    Column(Modifier.padding(12.dp)) {
        Row(
            Modifier.clickable {
                // Toggle the expanded state of this row
                expandedId.value = if (expandedId.value == row.id) null else row.id
            },
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A fixed 44dp tile with a tinted background that holds the document icon. It carries
            // no state.
            Box(
                Modifier.size(44.dp).clip(RoundedCornerShape(8.dp))
                    .background(MelvaNiaTheme.primary.copy(alpha = 0.12f)),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.Filled.Description,
                    null,
                    modifier = Modifier.size(22.dp),
                    tint = MelvaNiaTheme.primary
                )
            }
            // The weight of 1f makes this column take all the width the icon tile and the copy
            // chip leave, so long names shrink to an ellipsis instead of pushing the chip out of
            // the row.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(
                    row.sourceName,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = MelvaNiaTheme.textPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                    Surface(
                        shape = RoundedCornerShape(4.dp),
                        color = MelvaNiaTheme.surfaceCardHover
                    ) {
                        Text(
                            row.engine,
                            Modifier.padding(horizontal = 5.dp, vertical = 2.dp),
                            fontSize = 9.sp,
                            color = MelvaNiaTheme.textMuted
                        )
                    }
                    // The usage badge appears only for a positive count. A record with no
                    // references shows just the engine tag.
                    if (row.usageCount > 0) {
                        Surface(
                            shape = RoundedCornerShape(4.dp),
                            color = MelvaNiaTheme.emerald.copy(alpha = 0.14f)
                        ) {
                            Text(
                                "×${row.usageCount}",
                                Modifier.padding(horizontal = 5.dp, vertical = 2.dp),
                                fontSize = 9.sp,
                                fontWeight = FontWeight.Medium,
                                color = MelvaNiaTheme.emerald
                            )
                        }
                    }
                    // An empty category is replaced with a placeholder label, so the metadata line
                    // never ends in a bare separator.
                    Text(
                        "${fmtTime(row.createdAt)} · ${row.charCount} 字 · ${row.category.ifEmpty { "未分类" }}",
                        fontSize = 10.sp,
                        color = MelvaNiaTheme.textMuted,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            // The header copy chip only writes the full, untrimmed text to the clipboard. Unlike
            // the action-bar copy button, it does not set copiedId, so its label never changes to
            // the copied state.
            Surface(
                modifier = Modifier.clickable {
                    clipboard.setText(AnnotatedString(row.textContent))
                },
                shape = RoundedCornerShape(50),
                color = MelvaNiaTheme.primary.copy(alpha = 0.08f),
                border = BorderStroke(1.dp, MelvaNiaTheme.primary.copy(alpha = 0.6f))
            ) {
                Row(
                    Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(3.dp)
                ) {
                    Icon(
                        Icons.Filled.ContentCopy,
                        null,
                        modifier = Modifier.size(11.dp),
                        tint = MelvaNiaTheme.primary
                    )
                    Text("复制", fontSize = 10.sp, fontWeight = FontWeight.Medium, color = MelvaNiaTheme.primary)
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        // IntrinsicSize.Min gives the row the height of its tallest child, the text. This lets the
        // 2dp accent bar's fillMaxHeight match however many lines the text shows.
        Row(
            Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min)
                .clip(RoundedCornerShape(4.dp))
                .clickable {
                    // Uses the same toggle as the header. Tapping the preview text expands or
                    // collapses the row in the same way.
                    expandedId.value = if (expandedId.value == row.id) null else row.id
                },
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            Box(
                Modifier
                    .width(2.dp)
                    .fillMaxHeight()
                    .background(MelvaNiaTheme.primary.copy(alpha = 0.45f))
            )
            // The text is trimmed only for display. Whitespace-only content shows a placeholder,
            // while copying still uses row.textContent unchanged. Collapsed, the preview stops at
            // three lines with an ellipsis; expanded, it shows every line.
            Text(
                row.textContent.trim().ifEmpty { "（空文本）" },
                Modifier.weight(1f).padding(horizontal = 0.dp, vertical = 1.dp),
                fontSize = 12.sp,
                lineHeight = 18.sp,
                color = MelvaNiaTheme.textSecondary,
                overflow = if (expanded) TextOverflow.Clip else TextOverflow.Ellipsis,
                maxLines = if (expanded) Int.MAX_VALUE else 3
            )
        }
        // The usages panel is drawn only under the row whose id is in usagesForId. The
        // usagesLoading and usages holders are shared by all rows, so what they contain belongs to
        // whichever row opened the panel last.
        if (usagesForId.value == row.id) {
            Spacer(Modifier.height(8.dp))
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                color = MelvaNiaTheme.surfaceDark,
                border = BorderStroke(0.5.dp, MelvaNiaTheme.borderGlass)
            ) {
                Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Icon(
                            Icons.Filled.Link,
                            null,
                            modifier = Modifier.size(11.dp),
                            tint = MelvaNiaTheme.primary
                        )
                        Text("引用该文本的文档", fontSize = 11.sp, fontWeight = FontWeight.Medium, color = MelvaNiaTheme.textPrimary)
                    }
                    when {
                        // The branches are checked in order. The loading spinner takes priority,
                        // an empty list shows the no-references message, and only a non-empty
                        // result is drawn as cards.
                        usagesLoading.value -> Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            CircularProgressIndicator(Modifier.size(12.dp), strokeWidth = 2.dp)
                            Text("加载中…", fontSize = 11.sp, color = MelvaNiaTheme.textMuted)
                        }
                        usages.value.isEmpty() -> Text("暂无文档引用该文本", fontSize = 11.sp, color = MelvaNiaTheme.textMuted)
                        else -> Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Each Pair is unpacked with its first value as the bold title line
                            // and its second as the muted subtitle. Both are cut to one line.
                            usages.value.forEach { (dn, dp) ->
                                Surface(
                                    modifier = Modifier.fillMaxWidth(),
                                    shape = RoundedCornerShape(8.dp),
                                    color = MelvaNiaTheme.surfaceCardHover,
                                    border = BorderStroke(0.5.dp, MelvaNiaTheme.borderGlass)
                                ) {
                                    Row(
                                        Modifier
                                            .padding(horizontal = 10.dp, vertical = 8.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                                    ) {
                                        Box(
                                            Modifier
                                                .width(2.dp)
                                                .height(18.dp)
                                                .background(MelvaNiaTheme.primary)
                                        )
                                        Column(Modifier.weight(1f)) {
                                            Text(dn, fontSize = 11.sp, fontWeight = FontWeight.Medium, color = MelvaNiaTheme.textPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                            Text(dp, fontSize = 9.sp, color = MelvaNiaTheme.textMuted, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
            // Copies the raw text, marks this row in copiedId so the label and color switch, and
            // records a new sequence number. The coroutine waits two seconds and then compares
            // numbers, so only the latest copy's timer clears the feedback.
            TextButton(
                onClick = {
                    clipboard.setText(AnnotatedString(row.textContent))
                    copiedId.value = row.id
                    val seq = ++copyFeedbackSeq
                    scope.launch {
                        kotlinx.coroutines.delay(2000)
                        if (seq == copyFeedbackSeq) copiedId.value = null
                    }
                },
                modifier = Modifier.height(30.dp),
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
            ) {
                Icon(Icons.Filled.ContentCopy, null, Modifier.size(12.dp))
                Spacer(Modifier.width(4.dp))
                Text(
                    if (copiedId.value == row.id) "已复制" else "复制",
                    fontSize = 11.sp,
                    color = if (copiedId.value == row.id) MelvaNiaTheme.emerald else MelvaNiaTheme.textMuted
                )
            }
            // Only builds an OcrEditDraft snapshot of the row's current fields and stores it in
            // editDraft. The draft is a separate value, so changing it does not touch the row in
            // items.
            TextButton(
                onClick = {
                    editDraft.value = OcrEditDraft(
                        id = row.id,
                        sourceName = row.sourceName,
                        category = row.category,
                        textContent = row.textContent
                    )
                },
                modifier = Modifier.height(30.dp),
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
            ) {
                Icon(Icons.Filled.Edit, null, Modifier.size(12.dp))
                Spacer(Modifier.width(4.dp))
                Text("编辑", fontSize = 11.sp, color = MelvaNiaTheme.textMuted)
            }
            // Pressing the button while this row's panel is open hides it. Otherwise usagesForId
            // is set before the coroutine starts, so the panel opens at once, and it moves away
            // from any other row that had it open.
            TextButton(
                onClick = {
                    if (usagesForId.value == row.id) usagesForId.value = null
                    else {
                        usagesForId.value = row.id
                        scope.launch {
                            usagesLoading.value = true
                            // The result overwrites the shared list only if this row still
                            // matches usagesForId.
                            val result = fetchOcrUsages(row.id, row.textContent)
                            // Suppose the user opened another row's usages while this fetch was
                            // running. This result is then dropped, and the loading flag is left
                            // for the newer request to reset.
                            if (usagesForId.value == row.id) {
                                usages.value = result
                                usagesLoading.value = false
                            }
                        }
                    }
                },
                modifier = Modifier.height(30.dp),
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
            ) {
                Icon(Icons.Filled.Link, null, Modifier.size(12.dp))
                Spacer(Modifier.width(4.dp))
                // The usage count is added to the label only when it is positive, matching the
                // header badge.
                Text("引用${if (row.usageCount > 0) "×${row.usageCount}" else ""}", fontSize = 11.sp, color = MelvaNiaTheme.textMuted)
            }
            // Deleting takes two presses. The first press arms this row in confirmDelId. A second
            // press on the same row starts the delete. Arming a different row replaces this one,
            // which returns this row to the first step.
            TextButton(
                onClick = {
                    if (confirmDelId.value == row.id) {
                        scope.launch {
                            // All later steps depend on deleteOcrText returning true. On false,
                            // the list, total and confirmDelId are left as they were, so the
                            // button still reads as armed.
                            if (deleteOcrText(row.id)) {
                                // The total is decremented only if the row was still in the loaded
                                // list. maxOf keeps it from going below zero. For example, with
                                // total 1, removing the last row leaves 0, not -1.
                                val removed = items.value.firstOrNull { it.id == row.id }
                                if (removed != null) {
                                    items.value = items.value.filter { it.id != row.id }
                                    total.value = maxOf(0, total.value - 1)
                                }
                                confirmDelId.value = null
                                // A reload happens when the server holds more rows than are loaded
                                // and no load-more is already running. The reload uses the current
                                // category filter, search text and page holder. For example, with
                                // 20 of 45 loaded, deleting one leaves 19 < 44, so reloadOcr
                                // refills the list.
                                if (items.value.size < total.value && !loadingMore.value) {
                                    reloadOcr(items, total, loadingMore, loading, loadError, catFilter.value, searchQ.value, pageNumber)
                                }
                            }
                        }
                    } else {
                        confirmDelId.value = row.id
                    }
                },
                modifier = Modifier.height(30.dp),
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
            ) {
                Icon(Icons.Filled.Delete, null, Modifier.size(12.dp))
                Spacer(Modifier.width(4.dp))
                // The label switches to the confirm wording while confirmDelId holds this row's
                // id, which shows the user the next press will delete.
                Text(
                    if (confirmDelId.value == row.id) "确认删除" else "删除",
                    fontSize = 11.sp,
                    color = MelvaNiaTheme.textMuted
                )
            }
        }
    }
}
