/*
 * Renders the body of the knowledge import dialog as an object that is called like a composable,
 * with all of its state held in MutableState holders owned by the caller. The folder button only
 * launches the given picker; this class never sets the file list itself. It lets the user map each
 * first-level folder to a category and toggle numbering stripping. The import button runs
 * importKnowledgeMobileFolder in the given scope, shows the message it returns, then clears busy
 * and calls onDone. While busy is true, all the buttons, category menus and the checkbox are
 * disabled.
 */
package com.melvania.mobile

import android.content.ContentResolver
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Scrollable body of the knowledge import dialog: folder picking, category mapping and the import action. */
internal class KnowledgeImportMobileContent(
    private val baseName: String,
    private val picker: ManagedActivityResultLauncher<Uri?, Uri?>,
    private val busy: MutableState<Boolean>,
    private val files: MutableState<List<ImportFile>?>,
    private val categories: MutableState<Map<String, String>>,
    private val strip: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val result: MutableState<ImportResult?>,
    private val onClose: () -> Unit,
    private val scope: CoroutineScope,
    private val resolver: ContentResolver,
    private val baseId: String,
    private val onDone: () -> Unit
) {
    /**
     * Declared as invoke so the caller can render an instance with plain call syntax, such as
     * content().
     */
    @Composable
    operator fun invoke() {
        // The 640.dp height cap together with verticalScroll keeps the dialog bounded, so a long
        // list of folders scrolls instead of growing the dialog.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 640.dp)
                .verticalScroll(rememberScrollState())
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text("导入知识", fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Text("导入到「$baseName」。选择手机目录，按一级目录确认用途分类。", color = MelvaNiaTheme.textSecondary, fontSize = 12.sp)

            // Passes null as the picker input, so no starting location is suggested.
            OutlinedButton(
                onClick = { picker.launch(null) },
                enabled = !busy.value,
                content = { Text("选择 Markdown 目录") }
            )

            if (busy.value) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }

            // Read once per composition and captured by the import lambda, which uses this
            // snapshot with !!. That is sound only because the import button is enabled just when
            // this list is non-null and non-empty.
            val selected = files.value
            selected?.let { sources ->
                Text("找到 ${sources.size} 个 Markdown 文件；重复导入同一路径会更新条目。", fontSize = 12.sp)

                // Rows follow the map's iteration order. The copy made on each change is a
                // LinkedHashMap, so picking a category does not reorder the rows.
                for ((folder, category) in categories.value) {
                    // Keyed by folder so each row keeps its own menu-open flag. A different folder
                    // landing in the same position gets a fresh closed flag.
                    val expanded = remember(folder) { mutableStateOf(false) }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        // An empty folder key stands for files directly in the chosen directory
                        // and is shown with the root label.
                        Text(
                            folder.ifEmpty { "根目录" },
                            modifier = Modifier.weight(1f),
                            fontSize = 12.sp
                        )
                        Box {
                            TextButton(
                                onClick = { expanded.value = true },
                                enabled = !busy.value,
                                content = { CategoryLabel(category) }
                            )
                            DropdownMenu(
                                expanded = expanded.value,
                                onDismissRequest = { expanded.value = false }
                            ) {
                                for (item in KnowledgeCategoryOrder) {
                                    DropdownMenuItem(
                                        text = { CategoryLabel(item) },
                                        onClick = {
                                            categories.value = LinkedHashMap(categories.value).also {
                                                it[folder] = item
                                            }
                                            expanded.value = false
                                        },
                                        enabled = true
                                    )
                                }
                            }
                        }
                    }
                }

                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    Checkbox(
                        checked = strip.value,
                        onCheckedChange = { strip.value = it },
                        enabled = !busy.value
                    )
                    Text(
                        "剥掉标题中的编号，原名保留为别名",
                        modifier = Modifier.padding(top = 14.dp),
                        fontSize = 12.sp
                    )
                }

                // Previews at most the first five paths, one per line.
                if (sources.isNotEmpty()) {
                    Text(sources.take(5).joinToString("\n") { it.path }, color = MelvaNiaTheme.textMuted, fontSize = 11.sp)
                }
            }

            message.value?.let {
                Text(it, color = MelvaNiaTheme.rose, fontSize = 12.sp)
            }

            // Filled through the onResult callback during the import, separately from the returned
            // message.
            result.value?.let { summary ->
                Text(
                    "已新增 ${summary.created} 条，更新 ${summary.updated} 条，跳过 ${summary.skipped} 条空文件或超大文件。",
                    fontSize = 12.sp
                )
            }

            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End
            ) {
                TextButton(
                    onClick = onClose,
                    enabled = !busy.value,
                    content = { Text("取消") }
                )
                // The button is enabled only when selected is non-null and non-empty, since the
                // safe-call chain yields true only in that case. Setting busy before launching
                // disables the controls at once. Clearing message hides any earlier error during
                // the new run.
                TextButton(
                    onClick = {
                        busy.value = true
                        message.value = null
                        scope.launch {
                            // The returned string replaces the message, and a null return leaves
                            // no error text shown.
                            message.value = importKnowledgeMobileFolder(
                                resolver = resolver,
                                baseId = baseId,
                                files = selected!!,
                                categories = categories.value,
                                stripNumbering = strip.value,
                                onResult = { result.value = it }
                            )
                            // Busy is reset and onDone is called only after the import call has
                            // returned.
                            busy.value = false
                            onDone()
                        }
                    },
                    enabled = !busy.value && selected?.isEmpty()?.not() == true,
                    content = { Text("导入") }
                )
            }
        }
    }
}
