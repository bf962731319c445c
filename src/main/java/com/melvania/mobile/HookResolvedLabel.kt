/*
 * Shows the chapter in which a hook was resolved, as bold small text in the theme's emerald ink.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun HookResolvedLabel(hook: StoryHookInfo) {
    // Unlike the planted label, a null resolvedChapter puts no placeholder in place of the number,
    // so only a blank gap sits between the fixed words.
    Text(
        "\u7b2c ${hook.resolvedChapter ?: ""} \u7ae0\u6536\u56de",
        modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp),
        color = MelvaNiaTheme.emeraldInk,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold
    )
}
