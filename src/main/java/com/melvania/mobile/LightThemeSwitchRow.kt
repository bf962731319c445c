/*
 * A Compose settings row pairing a two-line label with a switch that reflects and changes the
 * theme mode held by MelvaNiaTheme. The switch reads themeMode on each composition and writes back
 * through setTheme, so MelvaNiaTheme owns the state and this row keeps none.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object LightThemeSwitchRow {
    /**
     * Stored as a ColumnScope extension lambda rather than a function, so callers must invoke it
     * inside a Column.
     */
    val content: @Composable ColumnScope.() -> Unit = {
        Row(
            modifier = Modifier.padding(14.dp).fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Stacks a bold title over a smaller muted subtitle, 2dp apart.
            Column(
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                Text(
                    "\u6d45\u8272\u4e3b\u9898",
                    color = MelvaNiaTheme.textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    "\u59cb\u7ec8\u4f7f\u7528\u6d45\u8272\u4e3b\u9898",
                    color = MelvaNiaTheme.textMuted,
                    fontSize = 11.5.sp
                )
            }
            // Only the exact string "light" turns the switch on; any other mode value shows it
            // off.
            val isLight = MelvaNiaTheme.themeMode == "light"
            Switch(
                checked = isLight,
                // Switching off falls back to following the system theme.
                onCheckedChange = { checked ->
                    MelvaNiaTheme.setTheme(if (checked) "light" else "system")
                },
                colors = SwitchDefaults.colors(
                    checkedThumbColor = Color.White,
                    checkedTrackColor = MelvaNiaTheme.primary
                )
            )
        }
    }
}
