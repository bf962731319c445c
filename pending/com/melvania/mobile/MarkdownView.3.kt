package com.melvania.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 轻量 Markdown 正文渲染：把正文解析成块后逐块纵向排列（间距 4dp）；
 * 没有可渲染的块时以弱化色显示原文，原文为空白则显示占位文字。
 */
@Composable
fun MarkdownView(markdown: String, modifier: Modifier = Modifier) {
    // Keyed on markdown, so parsing reruns only when the text changes, not on every recomposition.
    val blocks = remember(markdown) { parseMarkdownBlocks(markdown) }
    if (blocks.isEmpty()) {
        Text(
            text = if (markdown.isBlank()) "（正文为空）" else markdown,
            color = MelvaNiaTheme.textMuted,
            fontSize = 12.5.sp,
            modifier = modifier.padding(vertical = 4.dp),
        )
        // Returning here keeps the fallback text and the block column from both rendering.
        return
    }
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        blocks.forEach { MdBlockContent(it) }
    }
}
