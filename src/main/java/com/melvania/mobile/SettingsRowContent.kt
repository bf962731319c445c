/*
 * Renders one selectable settings option as a centered column, with a label row and an optional
 * check mark above a smaller description line. The three values are fixed at construction and read
 * each time invoke runs inside a composition, so showing a different selection means building a
 * new instance. The selected flag drives every styling choice, switching colors, font weight and
 * the icon together.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Content of a selectable settings option: the label (with a check mark when
 * selected) on top and the description below.
 */
class SettingsRowContent(private val selected: Boolean, private val desc: String, private val label: String) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier
                .padding(horizontal = 4.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                Text(
                    label,
                    fontSize = 12.sp,
                    color = if (selected) MelvaNiaTheme.primary else MelvaNiaTheme.textPrimary,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium
                )
                if (selected) {
                    // A null content description marks the icon as decorative for accessibility
                    // services, so the selection is not announced through the icon, and the label
                    // text reads the same in both states.
                    Icon(Icons.Filled.CheckCircle, null, Modifier.size(13.dp), tint = MelvaNiaTheme.primary)
                }
            }
            // The 3 dp gap equals the label-to-icon spacing in the row above.
            Spacer(Modifier.height(3.dp))
            Text(
                desc,
                fontSize = 10.sp,
                color = if (selected) MelvaNiaTheme.primaryLight else MelvaNiaTheme.textMuted
            )
        }
    }
}
