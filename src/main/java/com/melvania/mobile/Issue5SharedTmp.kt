package com.melvania.mobile

// TEMPORARY until their owners land on main: MarkdownView (issue 4), deviceIcon and
// devicePlatformLabel (issue 6), MelvaNiaTheme.warning (lead). Delete this file at that rebase.

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

val MelvaNiaTheme.warning: Color get() = amber

@Composable
fun MarkdownView(markdown: String, modifier: Modifier = Modifier) {
    Text(markdown, modifier, color = MelvaNiaTheme.textPrimary)
}

fun deviceIcon(platform: String): ImageVector = Icons.Filled.Computer

fun devicePlatformLabel(platform: String): String = platform
