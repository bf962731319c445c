/*
 * Draws a scrollable Compose panel for importing a skill from a picked file or folder. The caller
 * owns every MutableState the panel uses, so the caller, this panel and the import routine all
 * work on the same values. The user launches a picker, may choose an encoding, then presses
 * import. Import sets busy, clears the message and calls importSkill in a coroutine, passing it
 * the selection, encoding, name, directory flag, busy and message states.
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Keeps no state of its own. Each value read through the state fields in invoke triggers
 * recomposition when the caller or importSkill changes it.
 */
internal class SkillImportMobileContent(
    private val filePicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val folderPicker: ManagedActivityResultLauncher<Uri?, Uri?>,
    private val busy: MutableState<Boolean>,
    private val selected: MutableState<Uri?>,
    private val name: MutableState<String>,
    private val directory: MutableState<Boolean>,
    private val showEncodings: MutableState<Boolean>,
    private val encoding: MutableState<String>,
    private val message: MutableState<String?>,
    private val onClose: () -> Unit,
    private val scope: CoroutineScope,
    private val resolver: ContentResolver,
    private val onImported: () -> Unit,
) {
    /**
     * Declared as operator invoke, so the caller draws the panel by calling the instance like a
     * composable function.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("导入 Skill", color = MelvaNiaTheme.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text("选择 Markdown 文件，或选择含 SKILL.md 和 references 的目录。内容会保存到你的 Skill 库；同名标识再次导入会更新。", color = MelvaNiaTheme.textSecondary, fontSize = 12.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                val launchFile = remember(filePicker) { { filePicker.launch(arrayOf("*/*")) } }
                OutlinedButton(
                    onClick = launchFile,
                    enabled = !busy.value,
                    content = SkillImportButtonLabels.chooseFileLabel,
                )
                // The folder picker is launched with null as its input.
                val launchFolder = remember(folderPicker) { { folderPicker.launch(null) } }
                OutlinedButton(
                    onClick = launchFolder,
                    enabled = !busy.value,
                    content = SkillImportButtonLabels.chooseFolderLabel,
                )
            }
            // Shown only once a uri is selected. A blank name falls back to the word for directory
            // or file, depending on the directory flag.
            if (selected.value != null) {
                Text(
                    "已选择：${name.value.ifBlank { if (directory.value) "目录" else "文件" }}",
                    color = MelvaNiaTheme.textSecondary,
                    fontSize = 12.sp,
                )
            }
            Box(contentAlignment = Alignment.TopStart) {
                // Has no keys because it only sets showEncodings to true.
                val openEncodings = remember { { showEncodings.value = true } }
                TextButton(
                    onClick = openEncodings,
                    enabled = !busy.value,
                    content = SkillImportEncodingLabel(encoding),
                )
                // The menu receives both the encoding and showEncodings states. Dismissing it sets
                // showEncodings back to false.
                DropdownMenu(
                    expanded = showEncodings.value,
                    onDismissRequest = { showEncodings.value = false },
                    content = SkillImportEncodingMenu(encoding, showEncodings),
                )
            }
            // The progress bar is visible only while busy is true.
            if (busy.value) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            message.value?.let {
                Text(it, color = MelvaNiaTheme.textSecondary, fontSize = 12.sp)
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(
                    onClick = onClose,
                    enabled = !busy.value,
                    content = SkillImportButtonLabels.closeLabel,
                )
                // Keyed on scope, resolver and onImported only. Selected, busy and the other
                // states are read inside the lambda, so each click sees their current values.
                val onClick: () -> Unit = remember(scope, resolver, onImported) {
                    {
                        // A click does nothing if no uri is selected. The button is also disabled
                        // in that case.
                        selected.value?.let { uri ->
                            busy.value = true
                            // Busy is set before the coroutine starts, so every button is disabled
                            // at once and a second click cannot start another import. Clearing the
                            // message removes text from an earlier attempt.
                            message.value = null
                            // The import runs in the caller's scope, so its lifetime follows that
                            // scope.
                            scope.launch {
                                importSkill(
                                    onImported = onImported,
                                    directory = directory,
                                    name = name,
                                    resolver = resolver,
                                    uri = uri,
                                    encoding = encoding,
                                    message = message,
                                    busy = busy,
                                )
                            }
                        }
                    }
                }
                // Enabled only when a uri is selected and no import is in progress.
                Button(
                    onClick = onClick,
                    enabled = selected.value != null && !busy.value,
                    content = SkillImportButtonLabels.importLabel,
                )
            }
        }
    }
}
