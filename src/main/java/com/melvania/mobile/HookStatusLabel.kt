/*
 * Shows a status label whose text and color both come from the caller, in semibold small text.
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
internal fun HookStatusLabel(label: String, color: Color) {
    // Uses the same 7dp by 2dp padding and 11sp size as the discarded, planted, resolved and stale
    // labels.
    Text(
        label,
        modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp),
        color = color,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold
    )
}
