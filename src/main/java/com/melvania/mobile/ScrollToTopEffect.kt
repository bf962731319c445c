package com.melvania.mobile

import androidx.compose.foundation.lazy.LazyListState

/** Scrolls the reader list back to the first item. */
internal class ScrollToTopEffect(private val listState: LazyListState) {
    suspend operator fun invoke() {
        // Suspends until the animation ends or is cancelled.
        listState.animateScrollToItem(0)
    }
}
