/*
 * Renders the panel for an annotation whose original location no longer matches the text, and lets
 * the user re-anchor it to a manually typed line range. The panel has two modes, chosen by the
 * caller-owned `relocating` flag: a single amber button, or two digit-only line fields with submit
 * and cancel buttons. The composable keeps no state of its own. It only flips `relocating`, edits
 * `newStart`/`newEnd`, and hands the submit to `act` along with the shared busy, toast, loading
 * and reload holders. `relocateAnnotation` then runs inside that `act` block.
 */
package com.melvania.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * 原文位置失效时：手动指定新的起止行号，重新锚定批注。
 */
@Composable
private fun AnnotationDetailContent(
    relocating: MutableState<Boolean>,
    newStart: MutableState<String>,
    newEnd: MutableState<String>,
    scope: CoroutineScope,
    annId: String,
    ann: AnnotationInfo,
    busy: MutableState<Boolean>,
    toast: MutableState<String>,
    loading: MutableState<Boolean>,
    curAnn: MutableState<AnnotationInfo>,
    replies: MutableState<List<ReplyInfo>>,
    timelineEvents: MutableState<List<JSONObject>>,
    loadError: MutableState<String>,
) {
    // Stacks, top to bottom, a warning header, an explanation of why the highlight was lost, and
    // then either the entry button or the edit controls.
    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Icon(Icons.Default.WarningAmber, contentDescription = null,
                tint = MelvaNiaTheme.amber, modifier = Modifier.size(16.dp))
            Text("原文位置已因后续改动失效", color = MelvaNiaTheme.amber, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(4.dp))
        Text("上面「「」」引用的是批注创建时的原文快照。文件改动较大，系统无法自动找回对应位置，请打开文件核对后，在下方手动指定新的行号区间重新锚定。",
            color = MelvaNiaTheme.textSecondary, fontSize = 11.5.sp, lineHeight = 16.sp)
        Spacer(Modifier.height(10.dp))
        // Entering edit mode clears both fields, so values typed in an earlier, cancelled attempt
        // never prefill the new one.
        if (!relocating.value) {
            OutlinedButton(
                onClick = { relocating.value = true; newStart.value = ""; newEnd.value = "" },
                shape = RoundedCornerShape(8.dp),
                border = BorderStroke(1.dp, MelvaNiaTheme.amber)
            ) { Text("选择新位置", color = MelvaNiaTheme.amber) }
        } else {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The filter keeps digits only, so pasting "12a3" stores "123". The fields can
                // never hold a sign or decimal point, but they can still be empty or too long to
                // fit an Int.
                OutlinedTextField(
                    value = newStart.value, onValueChange = { newStart.value = it.filter { ch -> ch.isDigit() } },
                    modifier = Modifier.weight(1f), label = { Text("开始行") }, singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(focusedTextColor = MelvaNiaTheme.textPrimary, unfocusedTextColor = MelvaNiaTheme.textPrimary)
                )
                OutlinedTextField(
                    value = newEnd.value, onValueChange = { newEnd.value = it.filter { ch -> ch.isDigit() } },
                    modifier = Modifier.weight(1f), label = { Text("结束行") }, singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(focusedTextColor = MelvaNiaTheme.textPrimary, unfocusedTextColor = MelvaNiaTheme.textPrimary)
                )
            }
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The enabled check only proves both fields are non-blank. `toIntOrNull` still
                // guards overflow: "99999999999" is all digits yet parses to null, so the click
                // does nothing. No check is made that start ≤ end.
                Button(
                    onClick = {
                        val s = newStart.value.toIntOrNull(); val e = newEnd.value.toIntOrNull()
                        if (s != null && e != null) {
                            // `act` receives the caller's busy/toast/loading holders and the
                            // holders it reloads into. `relocating` is reset inside the same
                            // block, so the edit row only closes once `relocateAnnotation` has
                            // returned.
                            act(scope, busy, toast, loading, annId, curAnn, replies, timelineEvents, loadError) {
                                relocateAnnotation(ann, s, e)
                                relocating.value = false
                            }
                        }
                    },
                    shape = RoundedCornerShape(8.dp),
                    enabled = newStart.value.isNotBlank() && newEnd.value.isNotBlank() && !busy.value,
                    colors = ButtonDefaults.buttonColors(containerColor = MelvaNiaTheme.amber)
                ) { Text("恢复高亮", color = Color.Black, fontWeight = FontWeight.SemiBold) }
                // Cancel only hides the edit row. The typed values remain in `newStart`/`newEnd`
                // until the entry button clears them on the next attempt.
                OutlinedButton(onClick = { relocating.value = false }, shape = RoundedCornerShape(8.dp)) { Text("取消") }
            }
        }
    }
}
