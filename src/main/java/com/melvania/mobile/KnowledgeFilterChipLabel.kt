/*
 * Renders the text of one filter chip, switching color and font weight on the active flag so the
 * selected chip stands out from the rest.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Label of a filter chip; the active one is highlighted. */
@Composable
internal fun KnowledgeFilterChipLabel(active: Boolean, label: String) {
    // The padding sits on the text itself, giving the chip its inner spacing; active chips use the
    // primary color and SemiBold, inactive ones the secondary text color and Normal.
    Text(label, modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp), color = if (active) MelvaNiaTheme.primary else MelvaNiaTheme.textSecondary, fontSize = 12.sp, fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal)
}
