/*
 * Draws a full-width, rounded, amber-tinted card as a lazy list item; tapping it calls
 * openSettlement, and SettlementItemContent draws the card's inner content from st.
 */
package com.melvania.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The clickable amber settlement card shown as a list item; opens the settlement view. */
internal class SettlementItem(
    private val openSettlement: () -> Unit,
    private val st: WritingBookState,
) {
    @Composable operator fun LazyItemScope.invoke() {
        // The fill is amber at 0.1 alpha and the border amber at 0.3; the click goes straight to
        // the caller's callback, so this class keeps no state of its own.
        Surface(
            modifier = Modifier.fillMaxWidth().clickable(onClick = openSettlement),
            shape = RoundedCornerShape(12.dp),
            color = MelvaNiaTheme.amber.copy(0.1f),
            border = BorderStroke(1.dp, MelvaNiaTheme.amber.copy(0.3f))
        ) { SettlementItemContent(st) }
    }
}
