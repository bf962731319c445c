/*
 * Displays today's cost from a shared state holding a usage JSON object. Reading the state's value
 * during composition makes Compose redraw the text whenever another holder assigns a new object.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * Card content showing today's cost, or a dash while no usage data is available.
 */
class UsageCostContent(private val usageToday: MutableState<JSONObject?>) {
    @Composable
    fun invoke(receiver: ColumnScope) {
        // A missing or non-numeric costCny field falls back to 0.0, so the dash appears only while
        // the state holds null.
        Text(
            usageToday.value?.let { fmtPoints(it.optDouble("costCny", 0.0)) } ?: "—",
            Modifier.padding(16.dp),
            color = MelvaNiaTheme.textPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
