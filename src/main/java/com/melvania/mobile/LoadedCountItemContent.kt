/*
 * Shows a small, muted, centered footer saying that all items are loaded, with the count read from
 * the current list size. Because it reads anns.value, the footer recomposes when the list changes.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LazyItemScope.LoadedCountItemContent(anns: MutableState<List<AnnotationInfo>>) {
    Text(
        "已全部加载（共 ${anns.value.size} 条）",
        Modifier
            .fillMaxWidth()
            .padding(vertical = 10.dp),
        color = MelvaNiaTheme.textMuted,
        fontSize = 12.sp,
        textAlign = TextAlign.Center
    )
}
