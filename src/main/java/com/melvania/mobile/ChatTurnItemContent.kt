/*
 * Shows one chat turn as a card in a lazy list and wires its retry button to send, which gets all
 * the shared chat state. Each composition reads turns, busy and selectedModel, so a change to any
 * of them redraws the card.
 */
package com.melvania.mobile

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.io.File
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Item content for one chat turn in the `LazyColumn`. Retry is offered only
 * while no run is active and a model is selected, and resends the turn's
 * user text.
 */
internal class ChatTurnItemContent(
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val bookDir: File,
    private val store: RunStore,
    private val turns: MutableState<List<ChatTurn>>,
    private val busy: MutableState<Boolean>,
    private val selectedModel: MutableState<GatewayModelInfo?>,
    private val input: MutableState<String>,
    private val pendingDelete: MutableState<Pair<String, (Boolean) -> Unit>?>,
    private val activeLoop: MutableState<MobileAgentLoop?>,
    private val history: MutableState<List<JSONObject>>,
) {
    @Composable
    operator fun LazyItemScope.invoke(i: Int) {
        val turnItem = turns.value[i]
        val isBusyState = busy.value
        val sel = selectedModel.value
        val canRetry = !isBusyState && sel != null
        // The closure is keyed on the scope, context, book folder, store and index, so it is kept
        // across recompositions of the same item. It captures only the index, not the turn.
        val onRetryClosure = remember<() -> Unit>(scope, ctx, bookDir, store, i) {
            { retry(i) }
        }
        ChatTurnCard(turnItem, canRetry, onRetryClosure)
    }

    /**
     * Reads the turn again at call time, so the text sent is whatever the list holds at index i
     * then. The input field's contents are not used here.
     */
    fun retry(i: Int) {
        send(
            scope = scope,
            selectedModel = selectedModel,
            busy = busy,
            turns = turns,
            input = input,
            bookDir = bookDir,
            store = store,
            ctx = ctx,
            pendingDelete = pendingDelete,
            activeLoop = activeLoop,
            history = history,
            text = turns.value[i].userText,
            clearInput = false,
        )
    }
}
