/*
 * Renders the body of a dialog for adding a character: a name field, a summary field, a row of
 * tier chips, warnings, and cancel and add buttons. Every form value and the busy, error and
 * close-confirmation flags are MutableState objects owned by the caller, so this composable only
 * reads and writes them. The valid, duplicate and incomplete flags are computed by the caller and
 * passed in. Adding launches a coroutine on the given scope that calls ensureSetting with a draft
 * from addCharacterSettingDraft, then either calls onSaved or shows the error and clears busy.
 */
package com.melvania.mobile

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun AddCharacterDialogContent(
    incomplete: Boolean,
    template: String,
    duplicate: Boolean,
    onDismiss: () -> Unit,
    valid: Boolean,
    scope: CoroutineScope,
    wsId: String,
    onSaved: () -> Unit,
    name: MutableState<String>,
    busy: MutableState<Boolean>,
    role: MutableState<String>,
    tier: MutableState<String>,
    error: MutableState<String?>,
    confirmClose: MutableState<Boolean>,
) {
    // Capping the height at 600dp and scrolling vertically keeps the buttons reachable when
    // several warnings are visible.
    Column(
        Modifier.fillMaxWidth().heightIn(max = 600.dp).verticalScroll(rememberScrollState()).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("添加人物", fontWeight = FontWeight.Bold, fontSize = 18.sp)
        OutlinedTextField(
            name.value,
            { name.value = it.take(12) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value,
            label = { Text("姓名") },
            singleLine = true,
        )
        // The duplicate warning only appears once something non-blank has been typed.
        if (name.value.isNotBlank() && duplicate) {
            Text("已经有这个人。", color = MelvaNiaTheme.amber, fontSize = 12.sp)
        }
        OutlinedTextField(
            role.value,
            { role.value = it.take(40) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value,
            label = { Text("摘要") },
            singleLine = true,
        )
        Text("分级", color = MelvaNiaTheme.textSecondary)
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Clicking a chip stores its label in tier, so tier always holds one of these five
            // labels. Cancel treats "配角" as the untouched default.
            listOf("主角", "重要配角", "反派", "配角", "群像").forEach { item ->
                FilterChip(
                    selected = tier.value == item,
                    onClick = { tier.value = item },
                    label = { Text(item) },
                    enabled = !busy.value,
                )
            }
        }
        Text(
            "人物会写入本书设定集，并留出完整人物卡供后续填写。",
            color = MelvaNiaTheme.textSecondary,
            fontSize = 12.sp,
        )
        if (incomplete) {
            Text(
                "人物资料读取不完整，暂时不能确认是否重名；请更新资料后再试。",
                color = MelvaNiaTheme.amber,
                fontSize = 12.sp,
            )
        }
        // An empty template is passed unchanged into addCharacterSettingDraft when adding.
        if (template.isBlank()) {
            Text("请更新电脑端并重新读取作品资料。", color = MelvaNiaTheme.amber, fontSize = 12.sp)
        }
        error.value?.let { Text(it, color = MelvaNiaTheme.amber, fontSize = 12.sp) }
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.End,
        ) {
            TextButton(
                onClick = {
                    if (busy.value) return@TextButton
                    if (name.value.isNotBlank() || role.value.isNotBlank() || tier.value != "配角") {
                        confirmClose.value = true
                    } else {
                        onDismiss()
                    }
                },
                enabled = !busy.value,
                content = { Text("取消") },
            )
            // Whether the button is enabled depends only on valid, so busy is set before the
            // launch to disable the fields and the cancel button while saving.
            TextButton(
                onClick = {
                    if (!valid) return@TextButton
                    busy.value = true
                    error.value = null
                    scope.launch {
                        runCatching {
                            ensureSetting(
                                wsId,
                                "人物设定 · ${name.value.trim()}",
                                addCharacterSettingDraft(template, name.value, role.value, tier.value),
                            )
                        }.onSuccess {
                            // On success busy stays true, so the form remains locked.
                            onSaved()
                        }.onFailure {
                            // A failure without a message falls back to a generic text. Clearing
                            // busy re-enables editing so the user can retry.
                            error.value = it.message ?: "添加失败"
                            busy.value = false
                        }
                    }
                },
                enabled = valid,
                content = { Text(if (busy.value) "添加中" else "添加") },
            )
        }
    }
}
