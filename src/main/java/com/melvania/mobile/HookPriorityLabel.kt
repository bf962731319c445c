/*
 * Shows a hook's kind and its priority level on one line of small primary-colored text, joined by
 * a middle dot.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun HookPriorityLabel(hook: StoryHookInfo) {
    // Only priorities 1 and 3 get their own labels. Any other value, such as 2, 0 or 7, maps to
    // the middle label.
    val pl = when (hook.priority) {
        1 -> "\u9ad8"
        3 -> "\u4f4e"
        else -> "\u4e2d"
    }
    Text(
        "${storyHookKindLabel(hook.kind)} \u00b7 $pl",
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        color = MelvaNiaTheme.primary,
        fontSize = 10.5.sp
    )
}
