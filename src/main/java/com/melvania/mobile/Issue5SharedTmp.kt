package com.melvania.mobile

// TEMPORARY until its owner lands on main: MarkdownView (issue 4). Delete this file at that rebase.

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun MarkdownView(markdown: String, modifier: Modifier = Modifier) {
    Text(markdown, modifier, color = MelvaNiaTheme.textPrimary)
}
