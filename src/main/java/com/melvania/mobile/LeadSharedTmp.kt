package com.melvania.mobile

// TEMPORARY until the lead's PageScaffold / GlassCard land on main: delete at rebase.

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun PageScaffold(title: String, onBack: (() -> Unit)?, actions: @Composable RowScope.() -> Unit = {}, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            if (onBack != null) IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
            Text(title, Modifier.weight(1f).padding(8.dp), fontSize = 18.sp, fontWeight = FontWeight.Bold, color = MelvaNiaTheme.textPrimary)
            actions()
        }
        content()
    }
}

@Composable
fun GlassCard(modifier: Modifier = Modifier, pad: Int = 14, content: @Composable ColumnScope.() -> Unit) {
    Column(modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(MelvaNiaTheme.surfaceDark).padding(pad.dp), content = content)
}

fun fmtBytes(bytes: Long): String = if (bytes < 1024 * 1024) "${bytes / 1024} KB" else String.format("%.1f MB", bytes / 1048576.0)
internal fun agentTaskRow(j: org.json.JSONObject): AgentTaskRow = TODO()
@Composable internal fun AgentTaskCard(row: AgentTaskRow, busy: Boolean, onRetry: () -> Unit, onCancel: () -> Unit, onDelete: () -> Unit, onOpen: (() -> Unit)?) { Text(row.id) }
fun Api.hostInfo(id: String): org.json.JSONObject = TODO()
fun Api.cancelAgentTask(id: String): org.json.JSONObject = TODO()
