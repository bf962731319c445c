/*
 * Keeps one workspace's cover image and revision states current by calling refreshCover each time
 * a matching sync-change event is collected from the realtime flow.
 */
package com.melvania.mobile

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.flow.FlowCollector

/** Refreshes one book's cover whenever a sync change arrives for its workspace. */
internal class BookCoverSyncCollector(
    private val workspaceId: String,
    private val image: MutableState<ImageBitmap?>,
    private val revision: MutableState<String?>,
) : FlowCollector<RealtimeEvent> {
    override suspend fun emit(value: RealtimeEvent) {
        // Other event kinds and sync changes for other workspaces are ignored.
        if (value is RealtimeEvent.SyncChanged && value.workspaceId == workspaceId) {
            refreshCover(workspaceId, image, revision)
        }
    }
}
