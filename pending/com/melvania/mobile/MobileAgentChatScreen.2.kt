package com.melvania.mobile

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Reading .value inside composition or a snapshot observer records the read, so callers recompose
 * when the matching setter writes.
 */
private fun interruptedNoteOf(interruptedNote: MutableState<String>) = interruptedNote.value
private fun setInterruptedNote(interruptedNote: MutableState<String>, value: String) { interruptedNote.value = value }

private fun modelsOf(models: MutableState<List<GatewayModelInfo>>) = models.value
private fun setModels(models: MutableState<List<GatewayModelInfo>>, value: List<GatewayModelInfo>) { models.value = value }

internal fun selectedModelOf(selectedModel: MutableState<GatewayModelInfo?>) = selectedModel.value
private fun setSelectedModel(selectedModel: MutableState<GatewayModelInfo?>, value: GatewayModelInfo?) { selectedModel.value = value }
private fun loadingModelsOf(loadingModels: MutableState<Boolean>) = loadingModels.value
private fun setLoadingModels(loadingModels: MutableState<Boolean>, value: Boolean) { loadingModels.value = value }
private fun modelsErrorOf(modelsError: MutableState<String?>) = modelsError.value
private fun setModelsError(modelsError: MutableState<String?>, value: String?) { modelsError.value = value }
/**
 * intValue reads the primitive directly, avoiding the boxed Int that .value on MutableIntState
 * returns.
 */
private fun modelsRefreshOf(modelsRefresh: MutableIntState) = modelsRefresh.intValue
private fun setModelsRefresh(modelsRefresh: MutableIntState, value: Int) { modelsRefresh.intValue = value }
private fun showAssistantPickerOf(showAssistantPicker: MutableState<Boolean>) = showAssistantPicker.value

private fun setShowAssistantPicker(showAssistantPicker: MutableState<Boolean>, value: Boolean) {
    showAssistantPicker.value = value
}
internal fun historyOf(history: MutableState<List<JSONObject>>) = history.value
private fun setHistory(history: MutableState<List<JSONObject>>, value: List<JSONObject>) { history.value = value }
internal fun turnsOf(turns: MutableState<List<ChatTurn>>) = turns.value
/**
 * State changes only register when a new list is assigned here; mutating the held list in place
 * would not notify readers.
 */
private fun setTurns(turns: MutableState<List<ChatTurn>>, value: List<ChatTurn>) { turns.value = value }
private fun inputOf(input: MutableState<String>) = input.value
internal fun setInput(input: MutableState<String>, value: String) { input.value = value }
internal fun busyOf(busy: MutableState<Boolean>) = busy.value
private fun setBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }
private fun activeLoopOf(activeLoop: MutableState<MobileAgentLoop?>) = activeLoop.value
private fun setActiveLoop(activeLoop: MutableState<MobileAgentLoop?>, value: MobileAgentLoop?) {
    activeLoop.value = value
}
private fun pendingDeleteOf(pendingDelete: MutableState<Pair<String, (Boolean) -> Unit>?>) = pendingDelete.value

/**
 * Assigning a new pair drops any earlier callback without calling it here; null leaves nothing
 * pending.
 */
internal fun setPendingDelete(pendingDelete: MutableState<Pair<String, (Boolean) -> Unit>?>, value: Pair<String, (Boolean) -> Unit>?) {
    pendingDelete.value = value
}
