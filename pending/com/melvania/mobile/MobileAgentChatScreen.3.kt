package com.melvania.mobile

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

private data class ChatTurn(
    val user: String,
    val progress: String? = null,
    val outcome: RunOutcome? = null,
    val running: Boolean = false,
    val error: SessionLimitException? = null
)

private fun send(
    scope: CoroutineScope, selectedModel: MutableState<GatewayModelInfo?>, busy: MutableState<Boolean>,
    turns: MutableState<List<ChatTurn>>, input: MutableState<String>, bookDir: File, store: RunStore,
    ctx: Context,
    pendingDelete: MutableState<Pair<String, (Boolean) -> Unit>?>,
    activeLoop: MutableState<MobileAgentLoop?>,
    history: MutableState<List<JSONObject>>, text: String, clearInput: Boolean
) {
    val model = selectedModel.value ?: return
    /**
     * Busy is set synchronously before launching, so a second send during a run is ignored.
     */
    if (busy.value || text.isBlank()) return
    busy.value = true
    /**
     * The new turn's index, taken before appending; later updates find the turn by it, so the list
     * must not shrink or reorder while a run is in flight.
     */
    val turnIndex = turns.value.size
    turns.value = turns.value + ChatTurn(user = text, running = true)
    if (clearInput) input.value = ""

    scope.launch {
        val outcome = try {
            val key = withContext(Dispatchers.IO) { readKey(ctx) }
            val sessionId = try {
                withContext(Dispatchers.IO) { newSessionId() }
            } catch (limit: SessionLimitException) {
                // The turn shows the limit instead of an outcome.
                updateTurn(turns, turnIndex) { current -> current.copy(running = false, error = limit) }
                busy.value = false
                return@launch
            }
            val client = SessionModelClient(ctx, key, sessionId)
            val reporter = SessionReporter(sessionId)
            val confirmer = SessionConfirmer(pendingDelete)

            val loop = MobileAgentLoop(
                bookDir = bookDir,
                model = model.id,
                client = client,
                reporter = reporter,
                confirmer = confirmer,
                store = store,
                onProgress = { heartbeat(this, sessionId) },
                onInject = { drainInjected(this, sessionId) }
            )
            activeLoop.value = loop
            withContext(Dispatchers.IO) { runTurn(loop, text, history, turns, turnIndex) }
        } catch (e: Exception) {
            RunOutcome.Failed(friendlyError(e))
        } finally {
            activeLoop.value = null
            busy.value = false
        }

        updateTurn(turns, turnIndex) { current -> current.copy(outcome = outcome, running = false) }
        // Only completed turns enter history, so failed or limited turns are never sent back as
        // context. History is extended after runTurn, so the current text is not in it during its
        // own run.
        if (outcome is RunOutcome.Done) {
            history.value = history.value +
                JSONObject().put("role", "user").put("content", text) +
                JSONObject().put("role", "assistant").put("content", outcome.text)
        }
    }
}

/**
 * Copies and reassigns the list so the state holder sees a new value rather than an in-place
 * mutation.
 */
private fun updateTurn(turns: MutableState<List<ChatTurn>>, turnIndex: Int, block: (ChatTurn) -> ChatTurn) {
    val updated = turns.value.toMutableList()
    updated[turnIndex] = block(updated[turnIndex])
    turns.value = updated
}
