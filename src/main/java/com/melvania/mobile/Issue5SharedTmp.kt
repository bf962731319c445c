package com.melvania.mobile

// TEMPORARY until their owners land on main: MarkdownView (issue 4), MelvaNiaTheme.warning
// (lead). Delete this file at that rebase.

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

val MelvaNiaTheme.warning: Color get() = amber

@Composable
fun MarkdownView(markdown: String, modifier: Modifier = Modifier) {
    Text(markdown, modifier, color = MelvaNiaTheme.textPrimary)
}
