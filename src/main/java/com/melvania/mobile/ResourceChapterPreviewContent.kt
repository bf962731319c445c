/*
 * Renders a chapter preview whose body text and error come from caller-owned state, so this code
 * never loads anything itself. Its only writes are bumping the refresh counter from the refresh
 * and retry buttons; the navigation buttons just invoke the supplied callbacks. The body area
 * picks one of four displays from the two state holders, with the error taking priority.
 */
package com.melvania.mobile

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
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

// Chapter preview content: header, action row, chapter body states and a close button.
internal class ResourceChapterPreviewContent(
    private val chapter: ResChapter,
    private val onDismiss: () -> Unit,
    private val refresh: MutableIntState,
    private val openReader: () -> Unit,
    private val openEditor: () -> Unit,
    private val openWorkbench: () -> Unit,
    private val openSettlement: () -> Unit,
    private val text: MutableState<String?>,
    private val error: MutableState<String?>
) {
    /**
     * Defined as invoke so a caller can treat an instance like a composable function.
     */
    @Composable
    operator fun invoke() {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("第 ${chapter.ch} 章 ${chapter.title}", color = MelvaNiaTheme.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Text(chapter.state, color = MelvaNiaTheme.textSecondary, fontSize = 12.sp)
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Only the counter changes here; any reload depends on whoever observes refresh.
            TextButton(onClick = { refresh.intValue++ }) { Text("刷新") }
            TextButton(onClick = openReader) { Text("阅读") }
            TextButton(onClick = openEditor) { Text("修改") }
            TextButton(onClick = openWorkbench) { Text("改作") }
            // Settlement is only offered for chapters that are not settled yet
            if (!chapter.state.startsWith("已结算")) {
                TextButton(onClick = openSettlement) {
                    SettlementButtonLabel(chapter)
                }
            }
        }
        HorizontalDivider()
        // Copying the value into a local val lets Kotlin smart-cast it to String in the isEmpty
        // and else branches, which the delegated state property would not allow.
        val body = text.value
        // weight(1f) gives the body the height left between the divider and the close button,
        // keeping that button on screen while long text scrolls.
        Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Top) {
            // Error is checked first, so it wins over both a null body and stale text; after that,
            // null means still loading and an empty string is its own case.
            when {
                error.value != null -> {
                    Text("正文读取失败：${error.value}", color = MelvaNiaTheme.rose, fontSize = 12.sp)
                    // Retry bumps the same counter as the refresh button in the action row.
                    TextButton(onClick = { refresh.intValue++ }) { Text("重试") }
                }
                body == null -> Text("正在读取正文…", color = MelvaNiaTheme.textMuted)
                body.isEmpty() -> Text("这一章的正文为空。", color = MelvaNiaTheme.textMuted)
                else -> Text(body, color = MelvaNiaTheme.textPrimary, fontSize = 14.sp, lineHeight = 23.sp)
            }
        }
        TextButton(onClick = onDismiss, Modifier.align(Alignment.End)) { Text("关闭") }
    }
    }
}
