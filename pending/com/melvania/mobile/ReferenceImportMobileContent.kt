/*
 * Renders a Compose form for importing a text file from the phone as a reference book. It reads
 * and writes all of its state through MutableState objects passed in by the caller. The user picks
 * a file through the caller's launcher, edits a title, chooses an encoding name, then starts the
 * upload, which runs importReference in the given coroutine scope. While busy is true every
 * control is disabled. importReference reports part counts, errors and completion back through
 * lambdas that write those same states.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// The state is owned by the caller, which also updates uri and fileName from the picker result.
@Composable
private fun ReferenceImportMobileContent(
    picker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    resolver: ContentResolver,
    wsId: String,
    onImported: (JSONObject) -> Unit,
    onClose: () -> Unit,
    scope: CoroutineScope,
    uriState: MutableState<Uri?>,
    fileNameState: MutableState<String>,
    titleState: MutableState<String>,
    encodingState: MutableState<String>,
    partsState: MutableIntState,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    expandedState: MutableState<Boolean>) {
    // Delegating to the caller's state holders means each write here updates the caller's state
    // and triggers recomposition wherever those states are read.
    var uri by uriState
    var fileName by fileNameState
    var title by titleState
    var encoding by encodingState
    var parts by partsState
    var busy by busyState
    var error by errorState
    var expanded by expandedState
    Column(
        modifier = Modifier.fillMaxWidth().padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text("从手机导入参考书", color = MelvaNiaTheme.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Text(
            "选择 TXT 或 Markdown；文件经当前空间分片传到托管电脑，合并后加入电脑的参考书架。成功后自动清理空间中的暂存文件。",
            color = MelvaNiaTheme.textSecondary, fontSize = 12.sp
        )
        // The picker is offered every MIME type, so the file type is not narrowed at this point.
        OutlinedButton(
            onClick = { picker.launch(arrayOf("*/*")) },
            enabled = !busy) { Text("选择 TXT / Markdown") }
        if (fileName.isNotBlank()) {
            Text(fileName, color = MelvaNiaTheme.textSecondary, fontSize = 12.sp)
        }
        // Input is cut to its first 80 characters, so pasting a 100-character name keeps only the
        // first 80.
        OutlinedTextField(
            value = title,
            onValueChange = { next -> title = next.take(80) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
            label = { Text("参考书名称") },
            singleLine = true
        )
        // The Box anchors the dropdown to the encoding button; the chosen label string is later
        // passed to importReference exactly as listed.
        Box {
            OutlinedButton(onClick = { expanded = true }, enabled = !busy) {
                Text("编码：$encoding", maxLines = 1)
            }
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                listOf(
                    "UTF-8",
                    "UTF-8 BOM",
                    "GB18030",
                    "GB2312",
                    "Shift-JIS",
                    "EUC-JP",
                    "ISO-2022-JP",
                    "EUC-KR",
                    "UTF-16LE",
                    "UTF-16BE"
                ).forEach { item ->
                    DropdownMenuItem(
                        text = { Text(item) },
                        onClick = {
                            encoding = item
                            expanded = false
                        })
                }
            }
        }
        Text(
            "编码不确定时先选 UTF-8；提示无法解码时可改选 GB18030 等。最多 64 MiB 或 4000 万字符。",
            color = MelvaNiaTheme.textSecondary, fontSize = 11.sp
        )
        // The indicator has no progress value, so it animates indeterminately; the part count
        // shown beside it is updated by the parts lambda passed to importReference.
        if (busy) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            Text(
                "已传 $parts 段，请保持页面打开。",
                color = MelvaNiaTheme.textSecondary,
                fontSize = 12.sp
            )
        }
        // The message stays visible until the next upload attempt clears it.
        error?.let {
            Text(it, color = MelvaNiaTheme.amber, fontSize = 12.sp)
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top
        ) {
            // Cancel is disabled while uploading, so this button cannot close the form
            // mid-transfer.
            TextButton(onClick = onClose, enabled = !busy) { Text("取消") }
            // Setting busy before launching disables this button and the other controls, which
            // prevents a second concurrent import. The part count restarts at 0 and any old error
            // is cleared. The uri is read once into selected, and title and encoding are passed as
            // their values at click time.
            Button(
                enabled = !busy && uri != null && title.isNotBlank(),
                onClick = {
                    val selected = uri ?: return@Button
                    busy = true
                    error = null
                    parts = 0
                    scope.launch {
                        // The trailing lambda is the only shown path that clears busy. The other
                        // two lambdas let importReference update the part counter and the error
                        // text.
                        importReference(
                            resolver,
                            selected,
                            wsId,
                            onImported,
                            title, encoding, { parts = it }, { error = it }) { busy = false }
                    }
                }) { Text("开始上传") }
        }
    }
}
