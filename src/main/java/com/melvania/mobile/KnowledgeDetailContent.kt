/*
 * Renders the header of a knowledge item's detail view with Jetpack Compose. It shows a bold
 * title, then a horizontally scrolling row of tinted chips followed by a size and character-count
 * hint, then an optional scrolling row of tags. Title, source kind, byte size, content and tags
 * are read through MutableState, so Compose recomposes this header when any of them changes.
 * baseName and catName are plain strings that only change when the caller passes new ones. Each
 * chip is a translucent Surface wrapping a private label whose text color matches the chip tint,
 * all taken from MelvaNiaTheme.
 */
package com.melvania.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Chips appear in a fixed order: base name, category, import marker, then the size hint.
 */
@Composable
fun KnowledgeDetailContent(
    title: MutableState<String>,
    baseName: String,
    catName: String,
    sourceKind: MutableState<String>,
    contentBytes: MutableState<Int>,
    content: MutableState<String>,
    tags: MutableState<List<String>>
) {
    // Header
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = title.value,
            color = MelvaNiaTheme.textPrimary,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 24.sp
        )
        Spacer(Modifier.height(8.dp))

        // 信息行
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // An empty or whitespace-only base name drops the chip entirely instead of drawing an
            // empty one.
            if (baseName.isNotBlank()) {
                Surface(
                    color = MelvaNiaTheme.primary.copy(alpha = 0.12f),
                    shape = RoundedCornerShape(6.dp)
                ) {
                    BaseNameLabel(baseName)
                }
            }
            // The category chip has no guard, so an empty catName still draws a small padded chip.
            Surface(
                color = MelvaNiaTheme.violet.copy(alpha = 0.12f),
                shape = RoundedCornerShape(6.dp)
            ) {
                CategoryLabel(catName)
            }
            // This is an exact, case-sensitive match, so only the value "import" adds the marker
            // chip.
            if (sourceKind.value == "import") {
                Surface(
                    color = MelvaNiaTheme.cyan.copy(alpha = 0.12f),
                    shape = RoundedCornerShape(6.dp)
                ) {
                    ImportLabel()
                }
            }
            // 大小与字数提示（小字）
            val sizeLabel = if (contentBytes.value >= 1024) {
                "%.1f KB".format(contentBytes.value / 1024.0f)
            } else "${contentBytes.value} B"
            // length counts UTF-16 units, so a character outside the Basic Multilingual Plane adds
            // two to this count.
            val charCount = content.value.length
            // The size switches to kilobytes at 1024 bytes with one decimal, so 1536 shows 1.5 KB
            // and 1023 shows 1023 B.
            Text(
                text = "$sizeLabel · 约 $charCount 字",
                modifier = Modifier.padding(start = 2.dp),
                color = MelvaNiaTheme.textMuted,
                fontSize = 11.sp
            )
        }

        // 标签
        if (tags.value.isNotEmpty()) {
            // This row keeps its own scroll state, separate from the info row above it.
            Row(
                modifier = Modifier.padding(top = 8.dp).horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Tags keep list order, and a duplicate tag is drawn as its own chip.
                for (tag in tags.value) {
                    Surface(
                        color = MelvaNiaTheme.surfaceDark,
                        shape = RoundedCornerShape(4.dp),
                        border = BorderStroke(0.5.dp, MelvaNiaTheme.borderGlass)
                    ) {
                        TagLabel(tag)
                    }
                }
            }
        }
    }
}

@Composable
private fun BaseNameLabel(baseName: String) {
    Text(baseName, Modifier.padding(horizontal = 6.dp, vertical = 2.dp), color = MelvaNiaTheme.primary, fontSize = 11.sp)
}

@Composable
private fun CategoryLabel(catName: String) {
    Text(catName, Modifier.padding(horizontal = 6.dp, vertical = 2.dp), color = MelvaNiaTheme.violet, fontSize = 11.sp)
}

@Composable
private fun ImportLabel() {
    Text("导入", Modifier.padding(horizontal = 6.dp, vertical = 2.dp), color = MelvaNiaTheme.cyan, fontSize = 11.sp)
}

@Composable
private fun TagLabel(tag: String) {
    // The '#' is added here, so tag values should not already carry one.
    Text("#$tag", Modifier.padding(horizontal = 5.dp, vertical = 1.dp), color = MelvaNiaTheme.textSecondary, fontSize = 10.sp)
}
