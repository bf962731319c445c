/*
 * Draws one entry of a short-story list as a Compose column. It shows a title line, a line of
 * channel, genre and tags, and then one of two lower sections based on the entry's workspace id.
 * If the id is in pendingProfiles, an amber notice appears, and a button to resume saving appears
 * while the entry is selected. Otherwise the selected entry expands into ShortDetail. Every piece
 * of screen-level state arrives as a MutableState holder that the caller shares, so this item
 * reads and writes the same values as other entries.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

/**
 * Holds one ShortRow plus the callbacks and shared state holders that invoke needs. Only
 * selectedState, busyState, profilesState, hostWsIdState, removeErrorState and removeRequestState
 * are read or written here; the rest are only passed on to continueCreation or ShortDetail.
 */
internal class ShortRowItem(
    private val row: ShortRow,
    private val pendingProfiles: Set<String>,
    private val scope: CoroutineScope,
    private val hostWsIdState: MutableState<String>,
    private val hosts: List<JSONObject>,
    private val localRows: List<ShortRow>,
    private val openAnnotation: (String) -> Unit,
    private val openReader: (String, String, String) -> Unit,
    private val selectedState: MutableState<String?>,
    private val busyState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val loadingState: MutableState<Boolean>,
    private val workspacesState: MutableState<List<JSONObject>>,
    private val profilesState: MutableState<Map<String, JSONObject>>,
    private val taxState: MutableState<ShortTaxonomy?>,
    private val removeErrorState: MutableState<String?>,
    private val removeRequestState: MutableState<ShortRow?>,
) {

    /**
     * The body reads selectedState, busyState, profilesState and hostWsIdState, so writes to any
     * of them recompose this item.
     */
    @Composable
    fun invoke() {
            // The word count uses integer division, so 8500 target words shows as 8 千字. The meta
            // line drops blank channel and genre names. Tags are joined with 、, and " · " goes
            // before them only when a name is left: channel A, blank genre and tags x and y give
            // "A · x、y". With no names and no tags, the line is omitted.
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp),
                content = {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        content = {
                            Text(
                                text = "《${row.title}》",
                                modifier = Modifier.weight(1f),
                                color = MelvaNiaTheme.textPrimary,
                                fontSize = 13.5.sp,
                                fontWeight = FontWeight.SemiBold,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                            )
                            Text(
                                text = "${row.meta.targetWords / 1000} 千字 · ${shortSections(row.meta.targetWords)} 节",
                                color = MelvaNiaTheme.textMuted,
                                fontSize = 11.sp,
                            )
                        },
                    )
                    val parts = listOf(row.meta.channelName, row.meta.genreName).filter { it.isNotBlank() }
                    val meta = parts.joinToString(" · ")
                    if (meta.isNotBlank() || row.meta.tagNames.isNotEmpty()) Text(
                        meta + if (row.meta.tagNames.isEmpty()) "" else
                            (if (parts.isEmpty()) "" else " · ") + row.meta.tagNames.joinToString("、"),
                        color = MelvaNiaTheme.textSecondary,
                        fontSize = 11.5.sp,
                    )
                    // The workspace exists but its short profile has not been saved yet.
                    if (pendingProfiles.contains(row.wsId)) {
                        // Appears for every pending entry, whether or not it is selected.
                        Text(
                            text = "空间已建好，短篇档案还需保存。",
                            color = MelvaNiaTheme.amber,
                            fontSize = 11.5.sp,
                        )
                        // Only the selected pending entry gets the resume button, so at most one
                        // such button shows per matching selection.
                        if (selectedState.value == row.wsId) {
                            // The click lambda is remembered against scope, hostWsIdState and row,
                            // so it is rebuilt only when one of those changes.
                            TextButton(
                                onClick = remember(scope, hostWsIdState, row) {
                                    {
                                        // Passes the shared loading, workspace, profile and
                                        // taxonomy holders, so the resumed save can update them.
                                        // busyState disables the button and switches its label
                                        // while the save runs.
                                        continueCreation(
                                            scope,
                                            busyState,
                                            errorState,
                                            loadingState,
                                            workspacesState,
                                            profilesState,
                                            taxState,
                                            hostWsIdState,
                                            row
                                        )
                                    }
                                },
                                enabled = !busyState.value,
                                content = {
                                    Text(if (busyState.value) "保存中…" else "继续保存")
                                },
                            )
                        }
                    } else if (selectedState.value == row.wsId) {
                        // createdHere is true when an entry in localRows has the same workspace
                        // id. The default host comes from the current value of hostWsIdState.
                        ShortDetail(
                            s = row,
                            hosts = hosts,
                            profiles = profilesState.value,
                            defaultHostWsId = hostWsIdState.value,
                            createdHere = localRows.any { it.wsId == row.wsId },
                            openReader = openReader,
                            openAnnotation = openAnnotation,
                            onRemove = remember(row) {
                                {
                                    // Clears any earlier removal error before the new request, so
                                    // an old message does not show with this one.
                                    removeErrorState.value = null
                                    // Records this row as the pending removal in shared state. No
                                    // deletion happens here.
                                    removeRequestState.value = row
                                }
                            },
                        )
                    }
                },
            )
    }
}
