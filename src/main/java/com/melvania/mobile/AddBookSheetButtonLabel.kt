/*
 * Fills a button row with one of two things: a small white spinner while busy is true, or a
 * one-line label about the book being created.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 创建按钮的内容：忙时显示进度圈，否则显示要创建的书名。 */
@Composable
internal fun RowScope.AddBookSheetButtonLabel(
    busy: MutableState<Boolean>,
    newName: MutableState<String>
) {
    if (busy.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            strokeWidth = 2.dp,
            color = Color.White
        )
    } else {
        // A blank name shows a prompt asking for a title first. Otherwise the name is trimmed and
        // quoted, so "  Sea  " reads 创建《Sea》.
        Text(if (newName.value.isBlank()) "先起个书名" else "创建《${newName.value.trim()}》", fontSize = 13.sp, maxLines = 1)
    }
}
