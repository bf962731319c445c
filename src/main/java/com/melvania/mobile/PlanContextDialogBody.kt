/*
 * Draws the scrolling body of a plan-context dialog in which the user picks reference libraries
 * and skills for a plan, writes confirmed decisions, and then saves. The caller owns all state and
 * passes it in as MutableState holders. The body reads those holders to choose what to draw and
 * writes selections straight back into them. The loading and loaded flags choose between a
 * progress bar, a retry button and the full editor. The import buttons only set flags for the
 * caller to act on. Saving hands the same holders to savePlanContext, and every control is
 * disabled while busy is true.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * The step and originalReferences holders are never read here; they are passed through to
 * savePlanContext together with planId and scope.
 */
@Composable
internal fun PlanContextDialogBody(
    refresh: MutableIntState,
    showOcrImport: MutableState<Boolean>,
    showSkillImport: MutableState<Boolean>,
    decisions: MutableState<String>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
    loaded: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    personal: MutableState<List<JSONObject>>,
    official: MutableState<List<JSONObject>>,
    references: MutableState<Set<String>>,
    skills: MutableState<List<JSONObject>>,
    selectedSkills: MutableState<Set<String>>,
    onDismiss: () -> Unit,
    scope: CoroutineScope,
    planId: String,
    step: MutableIntState,
    originalReferences: MutableState<Set<String>>,
    onSaved: (JSONObject) -> Unit
) {
    // Height is capped at 720dp and the column scrolls, so long lists of libraries and skills stay
    // inside the dialog.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 720.dp)
            .verticalScroll(rememberScrollState())
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("本书资料与结论", color = MelvaNiaTheme.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(
            "保存后，九步规划的后续步骤会使用这些资料。本书设定集会自动带入。",
            color = MelvaNiaTheme.textSecondary,
            fontSize = 12.sp
        )
        // The error text is shown above whichever of the three states follows, so a failed load or
        // save stays visible.
        error.value?.let { Text(it, color = MelvaNiaTheme.rose, fontSize = 12.sp) }
        // Loading wins over everything else. When loading is false and loaded is also false, a
        // retry button is shown instead of the editor.
        if (loading.value) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        } else if (!loaded.value) {
            // Incrementing refresh is the body's only way to ask for a reload; it does no loading
            // itself.
            TextButton(onClick = { refresh.intValue += 1 }) { Text("重试加载") }
        } else {
            Text("参考库（最多 12 个）", color = MelvaNiaTheme.textPrimary, fontWeight = FontWeight.SemiBold)
            TextButton(onClick = { showOcrImport.value = true }, enabled = !busy.value) {
                Text("导入或创建参考库…")
            }
            if (personal.value.isEmpty() && official.value.isEmpty()) {
                Text("可以先在知识库中创建或订阅参考库。", color = MelvaNiaTheme.textMuted, fontSize = 12.sp)
            }
            (personal.value + official.value).forEach { item ->
                val id = item.optString("id")
                // An item is labelled official only when the official list contains it. Every
                // other item is treated as a personal library.
                val source = if (official.value.contains(item)) "官方库" else "我的参考库"
                // Personal libraries always count as subscribed. Official ones count only when
                // their subscribed field is true, and optBoolean gives false when that field is
                // missing.
                val subscribed = source != "官方库" || item.optBoolean("subscribed")
                val checked = references.value.contains(id)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A checked box can always be cleared. An unchecked box can be ticked only
                    // when the library is subscribed and fewer than 12 are selected. For example,
                    // with 12 selected every unchecked box is disabled until one is cleared.
                    Checkbox(
                        checked = checked,
                        onCheckedChange = { value ->
                            references.value = if (value) references.value + id else references.value - id
                        },
                        enabled = !busy.value && (checked || (subscribed && references.value.size < 12))
                    )
                    Column(modifier = Modifier.weight(1f)) {
                        // optString gives an empty name when the field is absent, and that value
                        // is passed on to assistantDisplayText as is.
                        Text(item.optString("name").assistantDisplayText(), color = MelvaNiaTheme.textPrimary, fontSize = 13.sp)
                        Text(
                            "$source · ${item.optInt("entryCount")} 条${if (subscribed) "" else " · 订阅后可选"}",
                            color = MelvaNiaTheme.textMuted,
                            fontSize = 11.sp
                        )
                    }
                }
            }
            // Selected references that are no longer offered can only be deselected.
            val available = (personal.value + official.value).map { it.optString("id") }.toSet()
            (references.value - available).forEach { id ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // For example, with references {a, b} and only a offered, one such row
                    // appears, for b. These stale ids still count toward the 12-item limit until
                    // they are cleared.
                    Checkbox(
                        checked = true,
                        onCheckedChange = { references.value = references.value - id },
                        enabled = !busy.value
                    )
                    Text("已不可用的参考库 · 点击取消应用", color = MelvaNiaTheme.amber, fontSize = 12.sp)
                }
            }
            Text("本书技能", color = MelvaNiaTheme.textPrimary, fontWeight = FontWeight.SemiBold)
            TextButton(onClick = { showSkillImport.value = true }, enabled = !busy.value) {
                Text("导入技能…")
            }
            if (skills.value.isEmpty()) {
                Text("暂无可用技能。", color = MelvaNiaTheme.textMuted, fontSize = 12.sp)
            } else {
                skills.value.forEach { item ->
                        val id = item.optString("id")
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Unlike references, skills have no count limit and no subscription
                            // check; only busy disables them.
                            Checkbox(
                                checked = selectedSkills.value.contains(id),
                                onCheckedChange = { checked ->
                                    selectedSkills.value =
                                        if (checked) selectedSkills.value + id else selectedSkills.value - id
                                },
                                enabled = !busy.value
                            )
                            Column(modifier = Modifier.weight(1f)) {
                                Text(item.optString("name").assistantDisplayText(), color = MelvaNiaTheme.textPrimary, fontSize = 13.sp)
                                // A blank or missing description adds no second line, so the row
                                // shows just the name.
                                item.optString("description").takeIf { it.isNotBlank() }?.let {
                                    Text(it.assistantDisplayText(), color = MelvaNiaTheme.textMuted, fontSize = 11.sp)
                                }
                            }
                        }
                    }
            }
            // Selected skills that are no longer offered can only be deselected.
            val availableSkillIds = skills.value.map { it.optString("id") }.toSet()
            (selectedSkills.value - availableSkillIds).forEach { id ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // These rows list ids in selectedSkills that are missing from skills. Clearing
                    // one removes it, and nothing here can add it back.
                    Checkbox(
                        checked = true,
                        onCheckedChange = { selectedSkills.value = selectedSkills.value - id },
                        enabled = !busy.value
                    )
                    Text("已不可用的技能 · 点击取消应用", color = MelvaNiaTheme.amber, fontSize = 12.sp)
                }
            }
            // Input longer than 8000 characters is cut to its first 8000 rather than rejected, so
            // pasted text loses its tail without any warning.
            OutlinedTextField(
                value = decisions.value,
                onValueChange = { decisions.value = it.take(8000) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value,
                label = { Text("已确认结论与替换") },
                minLines = 3,
                maxLines = 8
            )
            Text("把确认的规则和修改意见写在这里，后续步骤会遵循。", color = MelvaNiaTheme.textMuted, fontSize = 11.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Cancel only calls onDismiss and leaves every holder as it is; any reset is left
                // to the caller.
                OutlinedButton(onClick = onDismiss, modifier = Modifier.weight(1f), enabled = !busy.value) {
                    Text("取消")
                }
                // Both the current and the original reference sets are passed, so savePlanContext
                // sees what changed. The busy and error holders it receives are the same ones this
                // body uses to disable controls and show messages.
                Button(
                    onClick = {
                        savePlanContext(
                            scope,
                            busy,
                            error,
                            onSaved,
                            planId,
                            step,
                            references,
                            originalReferences,
                            selectedSkills,
                            decisions
                        )
                    },
                    modifier = Modifier.weight(1f),
                    enabled = !busy.value
                ) {
                    // The label changes while busy and is kept to one line with no wrapping, so
                    // the button does not grow taller next to Cancel.
                    Text(
                        if (busy.value) "保存中..." else "保存并重新生成",
                        color = Color.White,
                        maxLines = 1,
                        softWrap = false
                    )
                }
            }
        }
    }
}
