/*
 * Renders the editor for one character card's text as a Compose column with a title, a hint, a
 * text field, an optional error line and Cancel/Save buttons. All mutable state is owned by the
 * caller and passed in as MutableState, so this view reads and writes it directly and recomposes
 * when it changes. Cancel and Save are handed to closeCharacterCardEditor and
 * saveCharacterCardEditor along with the original text and the shared states.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class CharacterCardEditorBody(
    private val character: JSONObject,
    private val text: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val original: String,
    private val confirmClose: MutableState<Boolean>,
    private val onDismiss: () -> Unit,
    private val scope: CoroutineScope,
    private val source: JSONObject,
    private val onSaved: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The 700.dp height cap, together with the field's weight(1f, fill = false), lets the text
        // field shrink so the error line and buttons stay visible.
        Column(
            Modifier.fillMaxWidth().heightIn(max = 700.dp).padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("改人物卡：" + character.optString("name"), fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text(
                "只修改这一张人物卡，同一条设定里的其他内容会保留。",
                color = MelvaNiaTheme.textSecondary,
                fontSize = 12.sp,
            )
            // The field is disabled while busy, so the text cannot change during a save.
            OutlinedTextField(
                value = text.value,
                onValueChange = { text.value = it },
                modifier = Modifier.fillMaxWidth().weight(1f, fill = false),
                enabled = !busy.value,
                label = { Text("人物卡内容") },
                maxLines = 22,
                minLines = 8,
            )
            // The error line appears only while the error state is non-null.
            error.value?.let { Text(it, color = MelvaNiaTheme.amber, fontSize = 12.sp) }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
              // Cancel goes through closeCharacterCardEditor with the original text and
              // confirmClose rather than calling onDismiss directly; it is disabled while busy.
              TextButton(onClick = { closeCharacterCardEditor(original, onDismiss, busy, text, confirmClose) }, enabled = !busy.value) { Text("取消") }
              // Saving is only possible for non-blank text that differs from the loaded card.
              TextButton(
                onClick = { saveCharacterCardEditor(original, scope, busy, text, error, onSaved, source) },
                enabled = !busy.value && text.value.isNotBlank() && text.value != original,
              ) { Text(if (busy.value) "保存中…" else "保存") }
            }
        }
    }
}
