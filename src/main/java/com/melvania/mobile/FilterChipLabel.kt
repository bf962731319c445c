/*
 * Draws one chip's text, padded 12dp horizontally and 6dp vertically at 12sp, with colour and
 * weight switched by the on flag.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Label text of a single filter chip; bold and primary-coloured when selected. */
internal class FilterChipLabel(
    private val on: Boolean,
    private val label: String,
) {
    /**
     * FilterChips sets on by comparing the filter state with this chip's code, and it builds a new
     * instance on each recomposition.
     */
    @Composable operator fun invoke() {
        Text(label, modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                color = if (on) MelvaNiaTheme.primary else MelvaNiaTheme.textSecondary,
                fontSize = 12.sp, fontWeight = if (on) FontWeight.Bold else FontWeight.Normal)
    }
}
