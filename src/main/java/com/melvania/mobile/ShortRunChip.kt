/*
 * Renders the badge as one bold white Text whose label switches on selected and always carries the
 * count n.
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

/** 候选/已选徽标文字。 */
@Composable
internal fun ShortRunChip(selected: Boolean, n: Int) {
    // For example, selected=false with n=2 gives "候选 2".
    val label = if (selected) "已选 $n" else "候选 $n"
    Text(label, modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
        color = Color.White, fontSize = 10.5.sp, fontWeight = FontWeight.Bold)
}
