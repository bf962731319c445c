/*
 * Shows why a story hook was discarded, as small text in the theme's secondary color.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun HookDiscardedNote(hook: StoryHookInfo) {
    // Only the first six characters of notes appear, so "abcdefgh" shows as "abcdef". Null notes
    // fall back to a fixed literal, but empty notes show nothing after the prefix.
    Text(
        "\u653e\u5f03\uff1a${hook.notes?.take(6) ?: "\u4e0e\u4e3b\u7ebf\u65e0\u5173"}",
        modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp),
        color = MelvaNiaTheme.textSecondary,
        fontSize = 11.sp
    )
}
