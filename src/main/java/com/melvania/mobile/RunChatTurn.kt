package com.melvania.mobile

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** Run a chat turn, appending each step event to the turn's card as it arrives. */
internal suspend fun runChatTurn(
    loop: MobileAgentLoop,
    text: String,
    history: MutableState<List<JSONObject>>,
    turns: MutableState<List<ChatTurn>>,
    turnIndex: Int,
) = loop.run(
    history = history.value,
    userText = text,
    onStep = { step ->
        updateTurn(turns, turnIndex) { it.copy(steps = it.steps + step) }
    },
)
