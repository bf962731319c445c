/*
 * Renders a card that gathers the to-dos of every book on the shelf into one list. State for the
 * loaded views, stale books, missing books and the loading flag is keyed on the shelf's ids and
 * handed to loadCrossBookTodos to fill. Each recomposition then builds the rows by passing
 * id–title pairs and the current views to crossBookTodos. A load runs on first display, when the
 * ids or local edit times change, and when refresh is tapped. Tapping an actionable row hands the
 * to-do and its destination to onPick, and status lines under the list name the books whose to-dos
 * may be out of date.
 */
package com.melvania.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
fun CrossBookTodosCard(
    shelf: List<JSONObject>,
    titleOf: (JSONObject) -> String,
    onPick: (CrossBookTodo, String) -> Unit
) {
    // This id list is the key for the remembered state below, so a change in the shelf's ids or
    // their order drops the loaded views and starts again with loading set to true.
    val ids = shelf.map { it.optString("id") }
    val views = remember(ids) { mutableStateOf<Map<String, CockpitView>>(emptyMap()) }
    val stale = remember(ids) { mutableStateOf<List<String>>(emptyList()) }
    val missing = remember(ids) { mutableStateOf<List<String>>(emptyList()) }
    val loading = remember(ids) { mutableStateOf(true) }
    // Not keyed on ids, so the expanded or collapsed choice survives a shelf change.
    val expanded = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // 每本书在本地的正文修改时间；有任何一本改过时强制重新读取
    val chapterChanges = ids.map { WritingChanges.time(it) }
    // The same closure serves the automatic load and the refresh link, and passes the force flag
    // straight through to the loader.
    val reload = { force: Boolean ->
        loadCrossBookTodos(scope, loading, shelf, titleOf, views, stale, missing, force)
    }
    // Restarts whenever the ids or any book's edit time changes.
    LaunchedEffect(ids, chapterChanges) {
        // Forces the load when at least one book has an edit time above zero, so times [0, 1700]
        // give true and [0, 0] give false.
        reload(chapterChanges.any { it > 0L })
    }

    // 正文修改时间比快照生成时间新的书
    val awaitingSnapshot = ids.filter { id ->
        val changed = WritingChanges.time(id)
        // A missing view or an unparsable generatedAt counts as time 0, so a locally edited book
        // with no snapshot is always listed. For example, an edit at 5000 with a snapshot at 4000
        // is listed, and the same edit with a snapshot at 6000 is not.
        changed > 0L && (views.value[id]?.generatedAt?.parseEventInstant()
            ?.toEpochMilli() ?: 0L) < changed
    }

    // Recomputed from the current views on every recomposition, so rows follow each load without
    // being stored separately.
    val todos = crossBookTodos(
        shelf.map { it.optString("id") to titleOf(it) },
        views.value
    )
    // 每行的颜色点按书架上的名称取色，取不到时用书名
    val spaceNames = shelf.associate { it.optString("id") to it.optString("name").ifEmpty { null } }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = MelvaNiaTheme.surfaceDark,
        border = BorderStroke(1.dp, MelvaNiaTheme.borderGlass)
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Counts distinct book ids, so five to-dos from books a, a, a, b, b read as 5
                // items across 2 books.
                Text(
                    text = if (todos.isEmpty()) "跨书待办"
                    else "待办 ${todos.size} 件 · ${todos.map { it.bookId }.toSet().size} 本书",
                    modifier = Modifier.weight(1f),
                    color = MelvaNiaTheme.textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
                // Disabled while loading, so a tap cannot start a second load on top of a running
                // one; a tap always forces the reload.
                Text(
                    if (loading.value) "读取中…" else "刷新",
                    color = MelvaNiaTheme.primary,
                    fontSize = 12.sp,
                    modifier = Modifier.clickable(enabled = !loading.value) { reload(true) }
                )
            }
            // 默认只显示前三件，展开后显示全部
            val shown = if (expanded.value) todos else todos.take(3)
            shown.forEach { todo ->
                val spaceName = spaceNames[todo.bookId] ?: todo.bookTitle
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The dot's colour depends only on the name, so every row of one book shares a
                    // colour.
                    Text(
                        "●",
                        color = bookDotColor(spaceName),
                        fontSize = 10.sp,
                        modifier = Modifier.padding(top = 3.dp)
                    )
                    Text(
                        text = buildAnnotatedString {
                            withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) {
                                append("《${todo.bookTitle}》")
                            }
                            append(" · ${todo.text}")
                        },
                        color = MelvaNiaTheme.textPrimary,
                        fontSize = 12.5.sp,
                        lineHeight = 17.sp,
                        modifier = Modifier.weight(1f)
                    )
                    // 只有能跳转的待办才显示操作
                    todoDestination(todo.kind)?.let { dest ->
                        Text(
                            todoActionLabel(todo.kind),
                            color = MelvaNiaTheme.primary,
                            fontSize = 12.sp,
                            modifier = Modifier
                                .clickable { onPick(todo, dest) }
                                .padding(start = 2.dp)
                        )
                    }
                }
            }
            // The toggle appears only when take(3) actually hides rows.
            if (todos.size > 3) {
                Text(
                    if (expanded.value) "收起" else "展开全部（${todos.size}）",
                    color = MelvaNiaTheme.primaryLight,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clickable { expanded.value = !expanded.value }
                )
            }
            // This message replaces the list only when it is empty.
            if (todos.isEmpty()) {
                Text(
                    text = when {
                        // The checks run in order: still loading, then nothing read at all, then
                        // "no debts" only when no book is awaiting, stale or missing, and
                        // otherwise a prompt to refresh.
                        loading.value -> "正在读取各本书的待办…"
                        views.value.isEmpty() -> "还没有读到任何一本书的待办"
                        awaitingSnapshot.isEmpty() && stale.value.isEmpty() && missing.value.isEmpty() -> "所有书都没有欠账"
                        else -> "待办可能已变化，请刷新查看"
                    },
                    color = MelvaNiaTheme.textMuted,
                    fontSize = 12.sp
                )
            }
            // Hidden during a load, because the awaiting list is measured against views that are
            // about to be replaced.
            if (!loading.value && awaitingSnapshot.isNotEmpty()) {
                Text(
                    text = awaitingSnapshot.joinToString("") { id ->
                        "《${titleOf(shelf.first { it.optString("id") == id })}》"
                    } +
                        "：正文已修改，等待电脑端更新待办",
                    color = MelvaNiaTheme.textMuted,
                    fontSize = 11.5.sp,
                    lineHeight = 16.sp
                )
            }
            // 读不到最新快照、显示的是上次读到的书
            if (!loading.value && stale.value.isNotEmpty()) {
                Text(
                    text = stale.value.joinToString("") { "《$it》" } +
                        "：托管电脑不在线或读不到，显示的是上次读到的",
                    color = MelvaNiaTheme.textMuted,
                    fontSize = 11.5.sp,
                    lineHeight = 16.sp
                )
            }
            // 电脑端还没有生成快照的书
            if (!loading.value && missing.value.isNotEmpty()) {
                Text(
                    text = missing.value.joinToString("") { "《$it》" } +
                        "：看不到待办——电脑端还没为它生成快照" +
                        "（托管电脑开着、青羽更新到新版后会自动生成）",
                    color = MelvaNiaTheme.textMuted,
                    fontSize = 11.5.sp,
                    lineHeight = 16.sp
                )
            }
        }
    }
}

/** 书名 → 固定的圆点颜色：同一个名字总是同一种颜色。 */
private fun bookDotColor(name: String): Color {
    val palette = listOf(MelvaNiaTheme.primary, MelvaNiaTheme.emerald, MelvaNiaTheme.amber, MelvaNiaTheme.cyan, MelvaNiaTheme.violet, MelvaNiaTheme.rose)
    // floorMod keeps the index non-negative even for negative hash codes: a hash of -7 with six
    // colours gives index 5.
    return palette[Math.floorMod(name.hashCode(), palette.size)]
}
