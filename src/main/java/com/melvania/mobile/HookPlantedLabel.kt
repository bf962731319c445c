/*
 * Shows the chapter a hook is planned to be planted in, as bold small text in the primary color.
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
internal fun HookPlantedLabel(hook: StoryHookInfo) {
    // A null plantedChapter prints "?" where the chapter number would go, so the label still reads
    // as a complete phrase.
    Text(
        "\u8ba1\u5212\u7b2c ${hook.plantedChapter ?: "?"} \u7ae0\u57cb",
        modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp),
        color = MelvaNiaTheme.primary,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold
    )
}
