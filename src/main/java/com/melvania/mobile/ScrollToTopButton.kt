/*
 * Renders a small floating button that, when tapped, launches a coroutine in the supplied scope to
 * animate the given list back to its first item through ScrollToTopEffect. Because invoke has an
 * AnimatedVisibilityScope receiver, it can only be called inside AnimatedVisibility content; the
 * body itself does not use that receiver.
 */
package com.melvania.mobile

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VerticalAlignTop
import androidx.compose.material3.Icon
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Scroll-to-top FAB for the reader list.
 */
internal class ScrollToTopButton(
    private val scope: CoroutineScope,
    private val listState: LazyListState
) {
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        // Remembered per scope and list state; the scroll runs in a launched coroutine.
        val onClick: () -> Unit = remember(scope, listState) { { scope.launch { ScrollToTopEffect(listState)() } } }
        // Each tap starts a separate coroutine; nothing here cancels a scroll already in progress.
        SmallFloatingActionButton(
            onClick = onClick,
            containerColor = MelvaNiaTheme.surfaceDark,
            contentColor = MelvaNiaTheme.primaryLight
        ) {
            Icon(
                Icons.Filled.VerticalAlignTop,
                contentDescription = stringResource(R.string.scroll_to_top),
                modifier = Modifier.size(24.dp)
            )
        }
    }
}
