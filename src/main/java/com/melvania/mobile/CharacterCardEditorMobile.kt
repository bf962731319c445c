/*
 * Shows a dialog for editing one character card's body text and writes the edit back to the
 * knowledge entry named by the card's source object. The editor dialog and the discard prompt
 * share four remembered states: the draft text, a busy flag, an error message and confirmDiscard.
 * Every close request passes through closeCharacterCardEditor, which may open the prompt instead
 * of dismissing. Saving runs in a coroutine that reloads the entry on the IO dispatcher, checks it
 * against the card's original body, writes the new content and only then calls onSaved.
 */
package com.melvania.mobile

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun CharacterCardEditor(
    character: JSONObject,
    onDismiss: () -> Unit,
    onSaved: () -> Unit
) {
    val source = character.getJSONObject("source")
    val originalBody = character.optString("body")
    // Keyed on character, so passing a different card object resets the draft, busy flag, error
    // and prompt.
    val text = remember(character) { mutableStateOf(originalBody) }
    val busy = remember(character) { mutableStateOf(false) }
    val error = remember(character) { mutableStateOf<String?>(null) }
    val confirmDiscard = remember(character) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Back presses and taps outside use the same guard, so a running save or an unsaved draft
    // blocks a plain dismiss.
    Dialog(onDismissRequest = { closeCharacterCardEditor(originalBody, onDismiss, busy, text, confirmDiscard) }) {
        Surface(shape = RoundedCornerShape(18.dp), color = MelvaNiaTheme.surfaceDark) {
            CharacterCardEditorBody(
                character,
                text,
                busy,
                error,
                originalBody,
                confirmDiscard,
                onDismiss,
                scope,
                source,
                onSaved
            )()
        }
    }
    // Confirming dismisses without saving; cancelling only hides the prompt and keeps the draft.
    if (confirmDiscard.value) {
        AlertDialog(
            onDismissRequest = { confirmDiscard.value = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmDiscard.value = false
                    onDismiss()
                }) { Text("\u653e\u5f03\u4fee\u6539") }
            },
            dismissButton = { TextButton(onClick = { confirmDiscard.value = false }) { Text("\u7ee7\u7eed\u7f16\u8f91") } },
            title = { Text("\u653e\u5f03\u672c\u6b21\u4fee\u6539\uff1f") },
            text = { Text("\u5f53\u524d\u5195\u8bd1\u8349\u7a3f\u8fd8\u6ca1\u6709\u5199\u5165\u89d2\u8272\u5361\u6e90\u6587\u4ef6\u3002") }
        )
    }
}

// Unsaved edits ask for confirmation before the editor closes; nothing closes while saving.
internal fun closeCharacterCardEditor(
    originalBody: String,
    onDismiss: () -> Unit,
    busy: MutableState<Boolean>,
    text: MutableState<String>,
    confirmDiscard: MutableState<Boolean>
) {
    // During a save the request is dropped without showing the prompt.
    if (busy.value) {
        return
    }
    if (text.value != originalBody) {
        confirmDiscard.value = true
        return
    }
    onDismiss()
}

internal fun saveCharacterCardEditor(
    originalBody: String,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    text: MutableState<String>,
    error: MutableState<String?>,
    onSaved: () -> Unit,
    source: JSONObject
) {
    // Repeat taps while busy, blank drafts and unchanged drafts return without any message.
    if (busy.value || text.value.isBlank() || text.value == originalBody) {
        return
    }
    busy.value = true
    error.value = null
    scope.launch {
        try {
            // The entry is fetched again on every save, so changes made elsewhere since the card
            // loaded are caught by the checks below rather than overwritten.
            withContext(Dispatchers.IO) { saveCharacterCardEdit(source, originalBody, text) }
            onSaved()
        } catch (exception: Exception) {
            // A failure inside onSaved is also caught here; the fallback text is used only when
            // the exception has no message.
            error.value = exception.message ?: "\u4fdd\u5b58\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5\u3002"
        } finally {
            // Runs after onSaved, so busy is still true while onSaved executes.
            busy.value = false
        }
    }
}

private suspend fun saveCharacterCardEdit(source: JSONObject, original: String, text: MutableState<String>): JSONObject {
    val id = source.getString("entryId")
    val latest = Api.knowledgeEntry(id, false)
    val content = latest.getString("content")
    val nextContent = if (source.optBoolean("multi")) {
        // A shared entry holds several cards: replace only the card's single, unambiguous occurrence
        val index = content.indexOf(original)
        if (index < 0 || index != content.lastIndexOf(original)) throw IllegalStateException("人物卡已变动或无法定位，请先更新作品资料；可复制当前草稿。")
        // The draft's trailing whitespace is dropped. For example, with content "A|B|C" and
        // original "B" at index 2, only those characters are replaced.
        content.replaceRange(index, index + original.length, text.value.trimEnd())
    } else {
        // Single-card entry: trailing whitespace is ignored in the check, and then the whole
        // content becomes the untrimmed draft.
        if (content.trimEnd() != original.trimEnd()) throw IllegalStateException("人物卡已在别处修改，请先更新作品资料；可复制当前草稿。")
        text.value
    }
    return Api.updateKnowledgeEntry(id, null, nextContent)
}
