/*
 * Draws a full-width card with rounded corners and a border as one item in a lazy list. Tapping
 * anywhere on the card calls onOpenLibrary. Its body is OcrCenterLibraryContent, which shares the
 * libTotal state.
 */
package com.melvania.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.OcrCenterSurface(
    onOpenLibrary: () -> Unit,
    libTotal: MutableIntState,
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onOpenLibrary() },
        shape = RoundedCornerShape(12.dp),
        color = MelvaNiaTheme.surfaceCard,
        border = BorderStroke(1.dp, MelvaNiaTheme.borderGlass),
    ) {
        // Passing the state object instead of its int lets the content read the count itself and
        // recompose when it changes.
        OcrCenterLibraryContent(libTotal = libTotal)
    }
}
