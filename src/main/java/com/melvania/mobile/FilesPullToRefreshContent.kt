/*
 * Builds the files screen's lazy list from state holders and callbacks supplied by its caller.
 * When filesPath reports an empty path, a header row, a toolbar row and a visible-nodes row open
 * the list. One row per visible node follows. An empty-state row closes the list once loading has
 * settled without error and no nodes are visible. State is read each time invoke composes, so the
 * rows follow changes to those holders.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

internal class FilesPullToRefreshContent(
    private val pathState: MutableState<String>,
    private val wsName: String,
    private val openChapterSettlement: (String, String) -> Unit,
    private val wsId: String,
    private val visibleNodes: List<NodeInfo>,
    private val openBinary: (NodeInfo) -> Unit,
    private val openFile: (NodeInfo) -> Unit,
    private val hostState: MutableState<JSONObject?>,
    private val nodesState: MutableState<List<NodeInfo>>,
    private val toastState: MutableState<String>,
    private val actionTargetState: MutableState<NodeInfo?>,
    private val loadingState: MutableState<Boolean>,
    private val errorState: MutableState<String>,
) {
    @Composable
    operator fun invoke(boxScope: BoxScope) {
        LazyColumn(
            Modifier
                .fillMaxSize(),
            contentPadding = PaddingValues(vertical = 4.dp),
        ) {
            // These three items use the same filesPath check, so they appear and disappear
            // together.
            if (filesPath(pathState).isEmpty()) item {
                FilesHeaderItem(wsName, hostState)
            }
            if (filesPath(pathState).isEmpty()) item {
                FilesToolbarItem(
                    pathState = pathState,
                    nodesState = nodesState,
                    toastState = toastState,
                    openChapterSettlement = openChapterSettlement,
                    wsId = wsId,
                    wsName = wsName,
                )
            }
            if (filesPath(pathState).isEmpty()) item {
                FilesVisibleNodesItem(visibleNodes)
            }
            // Keys come from node ids, so ids must be unique within visibleNodes, because
            // LazyColumn rejects duplicate keys. Content types let rows of the same kind reuse
            // composition.
            items(
                count = visibleNodes.size,
                key = ItemKeyByIndex({ n -> n.id }, visibleNodes),
                contentType = ItemContentTypeByIndex(FilesContentType, visibleNodes),
                itemContent = FilesNodeRowContent(
                    visibleNodes = visibleNodes,
                    pathState = pathState,
                    openBinary = openBinary,
                    openFile = openFile,
                    actionTargetState = actionTargetState,
                ),
            )
            // For example, the empty row shows when loading is false, the error is null and there
            // are zero nodes. It stays hidden while loading or when an error is present.
            if (filesLoading(loadingState) == false && filesError(errorState) == null && visibleNodes.isEmpty()) item {
                FilesEmptyItem(visibleNodes, nodesState)
            }
        }
    }
}
