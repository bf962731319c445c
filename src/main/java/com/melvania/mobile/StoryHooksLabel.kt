/*
 * Renders a small text label styled to show whether it is the active one.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class StoryHooksLabel(private val active: Boolean, private val label: String) {
        @Composable
        operator fun invoke() {
                // Active labels use the primary colour in bold, inactive ones the secondary text
                // colour at normal weight. Font size and padding are the same in both states, so
                // switching state does not shift the layout.
                Text(text = label,
                    color = if (active) MelvaNiaTheme.primary else MelvaNiaTheme.textSecondary,
                    fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp))
        }
    }
