package com.melvania.mobile

// TEMPORARY until issue 5 lands agentTaskRow / AgentTaskCard (AgentTasksMobile.kt) on main: delete at rebase.

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal fun agentTaskRow(j: org.json.JSONObject): AgentTaskRow = TODO()
@Composable internal fun AgentTaskCard(row: AgentTaskRow, busy: Boolean, onRetry: () -> Unit, onCancel: () -> Unit, onDelete: () -> Unit, onOpen: (() -> Unit)?) { Text(row.id) }
