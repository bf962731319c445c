/*
 * Composables for choosing an assistant that the desktop provides. There is a dialog that passes
 * the models, selected key and default key of a DesktopAgentState to CloudAssistantPickerContent,
 * and a summary card that opens the picker. There is also a list of selectable model cards and a
 * block that shows today's cloud quota. Choices leave only through the onSelect and onPick
 * callbacks, so the caller owns the selected key and decides whether the dialog is shown. Only the
 * quota block keeps state of its own, loaded from Api.agentUsageToday when it enters composition.
 */
package com.melvania.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import org.json.JSONObject

/** 选助手弹窗：列出 [state] 里电脑端提供的助手，点一张卡片即选中并关闭。 */
@Composable
fun CloudAssistantPickerDialog(
    state: DesktopAgentState?,
    selectedKey: String?,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit,
    imageService: Boolean = false,
) {
    // The dialog closes only when the caller stops composing it; back presses and outside taps
    // just call onDismiss.
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(18.dp), color = MelvaNiaTheme.surfaceDark) {
            // A null state or selectedKey becomes an empty list or an empty string here, so the
            // content always gets non-null values; with a null state it gets no models and an
            // empty default key.
            CloudAssistantPickerContent(
                imageService, state?.models.orEmpty(), selectedKey.orEmpty(), state?.defaultKey.orEmpty(),
                onDismiss, onSelect,
            )
        }
    }
}

/** 当前选中的助手；点一下打开选择弹窗。电脑端还没读到时显示读取中，被拦下时显示原因。 */
@Composable
fun CloudAssistantCard(
    state: DesktopAgentState?,
    selectedKey: String?,
    onPick: () -> Unit,
    imageService: Boolean = false,
) {
    // picked is null when selectedKey is null or matches no model, and the card then shows the
    // no-assistant text even if the model list is not empty.
    val picked = state?.models?.firstOrNull { it.key == selectedKey }
    val blocked = state?.blockedReason
    // Clicking is enabled under the same condition that shows the 更换 hint below: the state has
    // loaded and blockedReason is null.
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(enabled = state != null && blocked == null, onClick = onPick),
        shape = RoundedCornerShape(12.dp),
        color = MelvaNiaTheme.surfaceCard,
        border = BorderStroke(1.dp, MelvaNiaTheme.borderGlass),
    ) {
        Row(Modifier.padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(
                    if (imageService) "图片生成助手" else "助手",
                    color = MelvaNiaTheme.textMuted, fontSize = 11.sp,
                )
                Text(
                    when {
                        state == null -> "正在读取电脑端…"
                        blocked != null -> blocked
                        picked != null -> assistantDisplayText(picked.label)
                        else -> "暂时没有可用的助手"
                    },
                    color = if (blocked != null) MelvaNiaTheme.amber else MelvaNiaTheme.textPrimary,
                    fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                )
                // The description line appears only when an assistant is picked and its desc is
                // non-null.
                picked?.desc?.let { Text(assistantDisplayText(it), color = MelvaNiaTheme.textSecondary, fontSize = 11.sp) }
            }
            if (state != null && blocked == null) Text("更换 ›", color = MelvaNiaTheme.primaryLight, fontSize = 12.sp)
        }
    }
}

/** 助手卡片列表：选中的描边高亮，电脑端默认的带「默认」标记。 */
@Composable
fun DesktopModelCards(
    models: List<DesktopModel>,
    current: String,
    defaultKey: String,
    onSelect: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        for (m in models) {
            // Selection is an exact key match, so a current key that no model has leaves every
            // card unhighlighted.
            val selected = m.key == current
            Surface(
                modifier = Modifier.fillMaxWidth().clickable { onSelect(m.key) },
                shape = RoundedCornerShape(12.dp),
                color = if (selected) MelvaNiaTheme.violet.copy(alpha = 0.12f) else MelvaNiaTheme.surfaceCard,
                border = BorderStroke(1.dp, if (selected) MelvaNiaTheme.violet else MelvaNiaTheme.borderGlass),
            ) {
                Column(Modifier.padding(horizontal = 12.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(
                            assistantDisplayText(m.label), color = MelvaNiaTheme.textPrimary, fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f, fill = false),
                        )
                        // The 默认 tag does not depend on selection, so one card can be both
                        // highlighted and tagged.
                        if (m.key == defaultKey) Text("默认", color = MelvaNiaTheme.violet, fontSize = 10.5.sp)
                    }
                    m.desc?.let { Text(assistantDisplayText(it), color = MelvaNiaTheme.textSecondary, fontSize = 11.5.sp) }
                    if (m.pricing != null) Text(assistantPrice(m), color = MelvaNiaTheme.textMuted, fontSize = 10.5.sp)
                }
            }
        }
    }
}

/** 云端助手今日额度：不限额度，或剩余与已用。 */
@Composable
fun AssistantQuotaBlock() {
    // usage stays null until the read succeeds; failed only decides which placeholder shows while
    // usage is null.
    var usage by remember { mutableStateOf<JSONObject?>(null) }
    var failed by remember { mutableStateOf(false) }
    // Keyed on Unit, the effect runs once while the block stays composed; any exception from the
    // read sets failed and leaves usage null, with no retry.
    LaunchedEffect(Unit) {
        try { usage = io { Api.agentUsageToday() } } catch (e: Exception) { failed = true }
    }
    val u = usage
    Text(
        when {
            u == null -> if (failed) "今日额度暂不可用" else "正在读取今日额度…"
            // unlimited is checked before the amounts; missing amounts read as 0.0, which
            // fmtPoints shows as 0 积分, while 12.5 shows as 12.5 积分.
            u.optBoolean("unlimited") -> "今日额度：不限"
            else -> "今日额度：剩余 ${fmtPoints(u.optDouble("remainingCny", 0.0))} · 已用 ${fmtPoints(u.optDouble("costCny", 0.0))}"
        },
        color = MelvaNiaTheme.textSecondary, fontSize = 12.sp,
    )
}
