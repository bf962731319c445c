/*
 * Draws four shortcut cards in two rows inside a lazy list item. Three of them search the current
 * `nodes` listing for a folder whose name matches a keyword and jump into it. The fourth hands the
 * workspace id and name to a caller-supplied callback. All navigation goes through the shared
 * `path` state, and all feedback goes through `toast`; this class never reloads `nodes` itself, so
 * matches come only from whatever listing the caller has already loaded.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FactCheck
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Tune
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 快捷目录：2×2 网格。 */
internal class FilesQuickDirectories(
    private val path: MutableState<String>,
    private val nodes: MutableState<List<NodeInfo>>,
    private val toast: MutableState<String>,
    private val openChapterSettlement: (String, String) -> Unit,
    private val wsId: String,
    private val wsName: String,
) {
    /**
     * Declared as a `LazyItemScope` extension, so it can only be called while emitting an item of
     * a lazy list, although the body does not use the receiver.
     */
    @Composable
    fun LazyItemScope.Content() {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Each card takes `weight(1f)`, so the two cards in a row split the width left after
            // the 10dp gap equally.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                QuickDirectoryCard(
                    modifier = Modifier.weight(1f),
                    title = "章节",
                    hint = "正文章节与分卷",
                    icon = Icons.Filled.Folder,
                    accent = MelvaNiaTheme.primary,
                    onClick = {
                        val node = nodes.value.firstOrNull {
                            // Files are skipped, and only the direct children in `nodes` are
                            // searched. `firstOrNull` takes the first directory in list order that
                            // contains the CJK character or, after lowercasing, "chap" or "novel".
                            // For example, "Chapters" lowercases to "chapters" and matches.
                            it.isDir &&
                                (
                                    it.name.contains("章") ||
                                        it.name.lowercase().contains("chap") ||
                                        it.name.lowercase().contains("novel")
                                )
                        }
                        if (node != null) {
                            // Writing the matched node's path into the shared state is the only
                            // navigation step taken here.
                            path.value = node.path
                        } else {
                            // Reached whenever no child directory matches, including when `nodes`
                            // is empty.
                            toast.value = "尚未创建「章节」专用目录"
                        }
                    },
                )
                QuickDirectoryCard(
                    modifier = Modifier.weight(1f),
                    title = "设定",
                    hint = "世界观与人物设定",
                    icon = Icons.Filled.Tune,
                    accent = MelvaNiaTheme.cyan,
                    onClick = {
                        val node = nodes.value.firstOrNull {
                            // Same rule with different keywords, and each card searches on its
                            // own. A folder named "NovelWorld" therefore matches both this card
                            // (via "world") and the chapters card (via "novel").
                            it.isDir &&
                                (
                                    it.name.contains("设") ||
                                        it.name.lowercase().contains("setting") ||
                                        it.name.lowercase().contains("world")
                                )
                        }
                        if (node != null) {
                            path.value = node.path
                        } else {
                            toast.value = "尚未创建「设定」专用目录"
                        }
                    },
                )
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                QuickDirectoryCard(
                    modifier = Modifier.weight(1f),
                    title = "素材",
                    hint = "灵感碎片与文风",
                    icon = Icons.Filled.Inventory2,
                    accent = MelvaNiaTheme.amber,
                    onClick = {
                        val node = nodes.value.firstOrNull {
                            // Matching is by substring, so "Resources" lowercases to "resources",
                            // which contains "source", and is selected here.
                            it.isDir &&
                                (
                                    it.name.contains("素") ||
                                        it.name.lowercase().contains("material") ||
                                        it.name.lowercase().contains("source")
                                )
                        }
                        if (node != null) {
                            path.value = node.path
                        } else {
                            toast.value = "尚未创建「素材」专用目录"
                        }
                    },
                )
                // This card does not look at `nodes` at all. It passes the workspace id and name
                // captured at construction to the callback, so it never shows a toast.
                QuickDirectoryCard(
                    modifier = Modifier.weight(1f),
                    title = "章节结算",
                    hint = "进度与伏笔复盘",
                    icon = Icons.Filled.FactCheck,
                    accent = MelvaNiaTheme.emerald,
                    onClick = { openChapterSettlement(wsId, wsName) },
                )
            }
        }
    }
}
