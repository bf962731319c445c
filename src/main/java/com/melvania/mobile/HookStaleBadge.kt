/*
 * Shows a bold badge with a chapter count placed between fixed words, tinted with a color the
 * caller passes in.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun HookStaleBadge(diff: Int, staleBadgeText: Color) {
    // diff is printed as given, with no clamping, so a value such as 0 or -2 shows up unchanged in
    // the text.
    Text(
        "\u60ac\u7f6e $diff \u7ae0",
        modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp),
        color = staleBadgeText,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold
    )
}
