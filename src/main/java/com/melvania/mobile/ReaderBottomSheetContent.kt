/*
 * Renders the content of a bottom sheet for adding a note to a range of text lines. It shows the
 * chosen range and its text, a note editor with a space-reference inserter, an optional
 * cloud-assistant assignment with model selection, a priority chooser, a labels field and a submit
 * button. All state is hoisted: the caller passes MutableState holders, and this composable reads
 * and writes them through delegated properties. The caller's no-argument submit callback therefore
 * sees every edit made here. Picker dialogs open and close by toggling caller-owned Boolean flags.
 */
package com.melvania.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Inline 批注 sheet 内容（line-anchored）。*/
@Composable
fun ColumnScope.ReaderBottomSheetContent(
    wsId: String,
    selStart: MutableIntState,
    selEnd: MutableIntState,
    lines: MutableState<List<LineInfo>>,
    showRefPickerState: MutableState<Boolean>,
    annBody: MutableState<String>,
    assignAgent: MutableState<Boolean>,
    desk: MutableState<DesktopAgentState?>,
    annDesktopModel: MutableState<String?>,
    showModelPickerState: MutableState<Boolean>,
    annPriority: MutableState<String>,
    annLabels: MutableState<String>,
    busyState: MutableState<Boolean>,
    submit: () -> Unit,
) {
    // ms and me are 0-based line indices shown to the user with 1 added; the header below orders
    // them with min/max.
    val ms by selStart
    val me by selEnd
    // The var delegates write straight back into the caller's holders, so assignments inside
    // lambdas update caller state and trigger recomposition.
    var body by annBody
    val busy by busyState
    var assign by assignAgent
    var deskModel by annDesktopModel
    var showModelPicker by showModelPickerState
    var priority by annPriority
    var labelsCsv by annLabels
    var showRefPicker by showRefPickerState
    // imePadding comes before verticalScroll, so the keyboard's height is taken off the scrollable
    // area and the fields can still scroll into view above it.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp)
            .imePadding().verticalScroll(rememberScrollState()),
    ) {
        // Header: 为第 N–M 行添加批注
        val a = minOf(ms, me); val b = maxOf(ms, me)
        Text(
            "为第 ${a + 1}–${b + 1} 行添加批注",
            color = MelvaNiaTheme.textPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(12.dp))
        val locked = lines.value
            .filter { it.n in (ms + 1)..(me + 1) }
            .joinToString("\n") { it.text }
        // If no line matches or the matched text is only whitespace, the preview card and its
        // spacer are both skipped.
        if (locked.isNotBlank()) {
            Surface(
                Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp),
                color = MelvaNiaTheme.surfaceCard,
            ) {
                Text(
                    locked, color = MelvaNiaTheme.textSecondary, fontSize = 12.sp,
                    modifier = Modifier.padding(10.dp),
                )
            }
            Spacer(Modifier.height(12.dp))
        }
        // Space item reference insert → appends the picked snippet to the body.
        TextButton(
            onClick = { showRefPicker = true },
            contentPadding = PaddingValues(0.dp),
        ) { Text("📎 引用空间条目", color = MelvaNiaTheme.primary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
        // The picker stays composed while the flag is true. Its pick appends the snippet to the
        // current body with no separator added, and dismiss clears the flag.
        if (showRefPicker) {
            SpaceReferencePicker(
                wsId = wsId,
                onDismiss = { showRefPicker = false },
                onPick = { snippet -> body = body + snippet },
            )
        }
        // Controlled field: it displays body and writes every keystroke back to annBody.
        OutlinedTextField(
            value = body, onValueChange = { body = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("添加批注...") },
            minLines = 3,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = MelvaNiaTheme.textPrimary,
                unfocusedTextColor = MelvaNiaTheme.textPrimary,
                focusedContainerColor = MelvaNiaTheme.surfaceCard,
                unfocusedContainerColor = MelvaNiaTheme.surfaceCard,
                focusedBorderColor = MelvaNiaTheme.primary,
                unfocusedBorderColor = MelvaNiaTheme.borderGlass,
            ),
        )
        Spacer(Modifier.height(12.dp))
        // 指派云端助手自动处理 toggle
        Row(
            Modifier.fillMaxWidth()
                .background(MelvaNiaTheme.surfaceCard, RoundedCornerShape(10.dp))
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.size(28.dp).clip(CircleShape).background(MelvaNiaTheme.violet), contentAlignment = Alignment.Center) {
                Icon(Icons.Filled.SmartToy, contentDescription = null, tint = Color.White, modifier = Modifier.size(16.dp))
            }
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text("指派云端助手自动处理", color = MelvaNiaTheme.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                Text("由云端助手在主设备上改写", color = MelvaNiaTheme.textSecondary, fontSize = 11.sp)
            }
            // The switch only flips assignAgent; the assistant section below and the submit rule
            // depend on it.
            Switch(checked = assign, onCheckedChange = { assign = it }, colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = MelvaNiaTheme.violet))
        }

        // This block is shown only while assignment is on. Turning it off hides the block but
        // leaves any chosen deskModel in state.
        if (assign) {
            Spacer(Modifier.height(10.dp))
            // Cloud assistant + model selection: CloudAssistantCard with the
            // host's models, defaultKey pre-selected.
            Column(
                Modifier.fillMaxWidth().background(MelvaNiaTheme.surfaceCard, RoundedCornerShape(10.dp)).padding(horizontal = 12.dp, vertical = 10.dp),
            ) {
                val ds = desk.value
                // An explicit user choice wins, and otherwise the desktop state's defaultKey is
                // used. If both are absent, or desk is null, the key is null.
                val effKey = deskModel ?: desk.value?.defaultKey
                CloudAssistantCard(
                    state = ds,
                    selectedKey = effKey,
                    onPick = { showModelPicker = true },
                )
            }
            if (showModelPicker) {
                // The dialog receives deskModel itself rather than effKey, so it shows no
                // selection until the user has picked one, even when the card shows the default.
                CloudAssistantPickerDialog(
                    state = desk.value,
                    selectedKey = deskModel,
                    onSelect = { deskModel = it },
                    onDismiss = { showModelPicker = false },
                )
            }
        }
        Spacer(Modifier.height(10.dp))

        Text("优先级", color = MelvaNiaTheme.textSecondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(6.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Four fixed options in this order, matched against priority by exact string. A
            // priority value outside these four leaves every chip unselected.
            for ((v, label) in listOf("normal" to "普通", "high" to "高", "urgent" to "紧急", "low" to "低")) {
                val sel = priority == v
                // The selected chip gets a tinted fill and a primary-coloured border; the others
                // use card and glass colours.
                Surface(
                    onClick = { priority = v }, shape = RoundedCornerShape(50),
                    color = if (sel) MelvaNiaTheme.primary.copy(alpha = 0.22f) else MelvaNiaTheme.surfaceCard,
                    border = BorderStroke(1.dp, if (sel) MelvaNiaTheme.primary else MelvaNiaTheme.borderGlass),
                ) {
                    Text(label, color = if (sel) MelvaNiaTheme.textPrimary else MelvaNiaTheme.textSecondary,
                        fontSize = 12.sp, modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp))
                }
            }
        }
        Spacer(Modifier.height(10.dp))

        // Labels are kept as the raw typed text; nothing here splits them on commas.
        OutlinedTextField(
            value = labelsCsv, onValueChange = { labelsCsv = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("标签 (逗号分隔, 可选)") },
            singleLine = true,
            shape = RoundedCornerShape(10.dp),
        )
        Spacer(Modifier.height(16.dp))

        // Submitting needs a non-blank body and no request in flight, and when assigning, no
        // blockedReason. For example, body "fix", busy false, assign true and a non-null
        // blockedReason disable the button. When assign is off the reason is ignored. When desk is
        // null the safe call yields null, so this check passes.
        val canAdd = body.isNotBlank() && !busy &&
            (!assign || desk.value?.blockedReason == null)
        // submit gets no arguments; it must read the same state holders this sheet writes.
        Button(
            onClick = { submit() },
            modifier = Modifier.fillMaxWidth().height(46.dp),
            enabled = canAdd,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = if (assign) MelvaNiaTheme.violet else MelvaNiaTheme.primary,
            ),
        ) {
            // While busy, a spinner replaces the label, and canAdd keeps the button disabled.
            if (busy) CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
            else Text(if (assign) "添加批注并派给助手" else "添加批注", color = Color.White, fontWeight = FontWeight.Bold)
        }
        // A trailing gap inside the scrolling column so the button is not flush with the sheet's
        // bottom edge.
        Spacer(Modifier.height(28.dp))
    }
}
