/*
 * Renders the body of a cloud assistant picker as one Compose column: a header row, an optional
 * quota block, a count line and a height-capped card list handed to DesktopModelCards. Every input
 * arrives as a parameter, and only the scroll state and the wrapped selection callback are
 * remembered. The imageService flag changes the header texts and the count label and hides
 * AssistantQuotaBlock. The models list itself is passed through as given, with no filtering here.
 */
package com.melvania.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 云端助手选择器正文：标题栏、额度（非生图模式）、助手数量与可滚动的助手卡片列表。
 * [imageService] = true 时为生图助手模式，只列出自有助手，且不显示额度块。
 * 选中卡片后先回调 [onSelect]，再关闭。
 */
@Composable
internal fun CloudAssistantPickerContent(
    imageService: Boolean,
    models: List<DesktopModel>,
    current: String,
    defaultKey: String,
    onDismiss: () -> Unit,
    onSelect: (String) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The header row holds the violet badge, then the title texts, then the close button at
        // the far end.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier.size(30.dp).clip(CircleShape).background(MelvaNiaTheme.violet.copy(alpha = 0.18f)),
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Filled.SmartToy, null, modifier = Modifier.size(17.dp), tint = MelvaNiaTheme.violet) }
            Spacer(Modifier.width(9.dp))
            // weight(1f) gives the text column all width left after the 30dp badge, the 9dp spacer
            // and the close button, so long subtitles wrap instead of pushing the button out.
            Column(Modifier.weight(1f)) {
                Text(
                    if (imageService) "选择图片生成助手" else "选择助手",
                    color = MelvaNiaTheme.textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = if (imageService) "请选择支持图片生成的自有助手，费用由服务商计收"
                        else "点卡片即选中 · 任务可能包含多次请求，按实际用量结算",
                    color = MelvaNiaTheme.textMuted,
                    fontSize = 11.sp,
                )
            }
            // Closing here calls only onDismiss, so no selection is reported.
            IconButton(onClick = onDismiss) { Icon(Icons.Filled.Close, "关闭", tint = MelvaNiaTheme.textSecondary) }
        }
        if (!imageService) AssistantQuotaBlock()
        // The count is taken straight from models.size, so five models in image mode read "自有助手 ·
        // 5 个".
        Text(
            "${if (imageService) "自有助手" else "可用助手"} · ${models.size} 个",
            color = MelvaNiaTheme.textSecondary,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // 列表最高 340dp，超出时纵向滚动
        Column(Modifier.fillMaxWidth().heightIn(max = 340.dp).verticalScroll(rememberScrollState())) {
            DesktopModelCards(
                models,
                current,
                defaultKey,
                onSelect = remember(onSelect, onDismiss) {
                    { key: String ->
                        onSelect(key)
                        // Dismissal runs only after onSelect has returned, so the chosen key is
                        // delivered before the picker closes.
                        onDismiss()
                    }
                },
            )
        }
    }
}
