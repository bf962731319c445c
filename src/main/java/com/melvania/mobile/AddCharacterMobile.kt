/*
 * Collects a name, a short summary and a tier for a new character and saves them as a drafted
 * setting entry in the workspace's canon knowledge base. AddCharacterDialog holds all form state
 * in remembered MutableStates, derives the duplicate, incomplete and valid flags from `details` on
 * each recomposition, and passes everything to AddCharacterDialogContent. saveCharacter takes the
 * same state holders and runs addCharacterRequest off the main thread. That request drafts the
 * text with addCharacterSettingDraft, and ensureSetting writes it through Api. Closing a form that
 * has edits shows a confirmation AlertDialog over it.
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
fun AddCharacterDialog(wsId: String, details: JSONObject, onDismiss: () -> Unit, onSaved: () -> Unit) {
    val nameState = remember { mutableStateOf("") }
    val roleState = remember { mutableStateOf("") }
    // The close lambda compares against this same literal to decide whether the form is untouched,
    // so both must change together.
    val tierState = remember { mutableStateOf("配角") }
    val busyState = remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }
    val confirmCloseState = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val canon = details.optJSONObject("canon")
    val characters = canon?.optJSONArray("characters")
    val canonLimited = details.optJSONObject("canonLimited")
    val limited = canonLimited?.optJSONArray("categories")
    // The character list cannot be trusted if reading failed or it was truncated.
    val incomplete = details.optBoolean("canonReadFailed") || details.optJSONObject("fileReadFailed")?.optBoolean("ladder") == true || (0 until (limited?.length() ?: 0)).any { limited?.optString(it) == "character" }
    // If `details` lacks characterTemplate, this is blank, and valid stays false, so saving is
    // impossible.
    val template = details.optString("characterTemplate")
    // The entered name clashes with an existing character's name or alias.
    val duplicate = (0 until (characters?.length() ?: 0)).any { index -> val character = characters?.optJSONObject(index); val aliases = character?.optJSONArray("aliases"); character?.optString("name")?.trim() == nameState.value.trim() || (0 until (aliases?.length() ?: 0)).any { aliases?.optString(it)?.trim() == nameState.value.trim() } }
    // The name must be 1 to 12 characters after trimming, and the summary at most 40, which allows
    // an empty one. For example, " Ann " counts as 3. Including !busy makes valid false for the
    // whole request.
    val valid = nameState.value.trim().length in 1..12 && roleState.value.trim().length <= 40 && !duplicate && !incomplete && template.isNotBlank() && !busyState.value
    // Closing an edited form asks for confirmation first.
    val close = remember(onDismiss) { { if (!busyState.value) { if (nameState.value.isBlank() && roleState.value.isBlank() && tierState.value == "配角") onDismiss() else confirmCloseState.value = true } } }
    Dialog(onDismissRequest = close) {
        Surface(shape = RoundedCornerShape(18.dp), color = MelvaNiaTheme.surfaceDark) {
            AddCharacterDialogContent(
                duplicate = duplicate,
                incomplete = incomplete,
                template = template,
                name = nameState,
                busy = busyState,
                role = roleState,
                tier = tierState,
                error = errorState,
                onDismiss = onDismiss,
                valid = valid,
                scope = scope,
                wsId = wsId,
                onSaved = onSaved,
                confirmClose = confirmCloseState,
            )
        }
    }
    // Confirming clears the flag before calling onDismiss, and cancelling only clears it,
    // returning to the form.
    if (confirmCloseState.value) {
        val onCloseRequest = remember { { confirmCloseState.value = false } }
        val confirmOnClick = remember(onDismiss) { { confirmCloseState.value = false; onDismiss() } }
        val dismissOnClick = remember { { confirmCloseState.value = false } }
        AlertDialog(
            onDismissRequest = onCloseRequest,
            confirmButton = { TextButton(onClick = confirmOnClick) { ConfirmButtonText() } },
            dismissButton = { TextButton(onClick = dismissOnClick) { DismissButtonText() } },
            title = { DialogTitle() },
            text = { DialogText() },
        )
    }
}

/**
 * Does nothing when valid is false. Busy is set and the old error is cleared before launching, so
 * the UI locks at once.
 */
fun saveCharacter(
    valid: Boolean,
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    onSaved: () -> Unit,
    template: String,
    wsId: String,
    roleState: MutableState<String>,
    nameState: MutableState<String>,
    tierState: MutableState<String>,
) {
    if (valid) {
        busyState.value = true
        errorState.value = null
        scope.launch {
            try {
                // The state values are read here, when the request runs. onSaved then runs back on
                // the scope's own context, and only if this did not throw.
                withContext(Dispatchers.IO) { addCharacterRequest(template, wsId, roleState, nameState, tierState) }
                onSaved()
            } catch (error: Exception) {
                // Any failure, including the duplicate-title error from ensureSetting, becomes the
                // shown error text. The fallback is used when the exception has no message.
                errorState.value = error.message ?: "添加失败，请重试。"
            } finally {
                // Runs on success and failure alike, which re-enables the form.
                busyState.value = false
            }
        }
    }
}

/**
 * The entry title is the prefix plus the trimmed name: " Ann " gives "人物设定 · Ann". The result is
 * the JSON returned for the created entry.
 */
private suspend fun addCharacterRequest(
    template: String,
    wsId: String,
    roleState: MutableState<String>,
    nameState: MutableState<String>,
    tierState: MutableState<String>,
): JSONObject = ensureSetting(
    wsId,
    "人物设定 · ${nameState.value.trim()}",
    addCharacterSettingDraft(template, nameState.value, roleState.value, tierState.value),
)

/** 新人物的设定草稿：姓名、分级、摘要，其下是电脑端给的完整人物卡模板，留待填写。 */
internal fun addCharacterSettingDraft(template: String, name: String, role: String, tier: String): String =
    "# ${name.trim()}\n- 分级：$tier\n- 摘要：${role.trim()}\n\n${template.trim()}\n"

/**
 * 在本书设定集（kind=canon 的知识库，没有就建一个）里新建一条人物设定；
 * 同名条目已存在时拒绝，不覆盖。
 */
internal suspend fun ensureSetting(wsId: String, title: String, content: String): JSONObject = withContext(Dispatchers.IO) {
    val bases = Api.knowledgeBases()
    // Takes the first base with kind "canon" belonging to this workspace. Only when none exists is
    // a new one created.
    val canon = (0 until bases.length()).mapNotNull { bases.optJSONObject(it) }
        .firstOrNull { it.optString("kind") == "canon" && it.optString("workspaceId") == wsId }
        ?: Api.createCanonBase(wsId, "本书设定集")
    val baseId = canon.optString("id")
    // Disabled entries are included, so a disabled entry with the same title still blocks the
    // save.
    val entries = Api.knowledgeEntries(baseId, includeDisabled = true)
    if ((0 until entries.length()).any { entries.optJSONObject(it)?.optString("title") == title }) {
        // The message names the clashing title and reaches the user through saveCharacter's catch.
        throw IllegalStateException("设定集里已经有「$title」。")
    }
    // Stored with kind "character" and an empty list as the last argument.
    Api.createKnowledgeEntry(baseId, title, "character", content, emptyList())
}

/**
 * Fixed texts for the discard-confirmation dialog: confirm discards the form, and dismiss keeps
 * editing.
 */
@Composable
private fun ConfirmButtonText() = Text("放弃")

@Composable
private fun DismissButtonText() = Text("继续填写")

@Composable
private fun DialogTitle() = Text("放弃添加人物？")

@Composable
private fun DialogText() = Text("已填写的内容还没有保存。")
