/*
 * Holds small pieces shared by the knowledge pages: a category-key-to-label mapping, a pill-shaped
 * filter chip and two button styles. All of them take their colors from MelvaNiaTheme.
 */
package com.melvania.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// ── 知识库各页共用：分类名与小按钮 ────────────────────

/** 知识条目分类 key → 中文名；不认识的 key 原样返回。 */
fun knowledgeCategoryLabel(key: String): String = when (key) {
    "topic" -> "选题"
    "hook" -> "开篇钩子"
    "outline" -> "大纲结构"
    "character" -> "人物"
    "world" -> "世界观"
    "scene" -> "场景描写"
    "dialogue" -> "对话"
    "prose" -> "文笔"
    "edit" -> "审稿修改"
    "ops" -> "运营投稿"
    "case" -> "拆书案例"
    "material" -> "素材"
    "method" -> "方法论"
    "glossary" -> "名词"
    "position" -> "定位"
    "idea" -> "核心创意"
    "faction" -> "势力"
    "chapter" -> "章节"
    else -> key
}

/** 可点的小标签（筛选、归类）。 */
@Composable
fun ChannelChip(label: String, active: Boolean, onClick: () -> Unit) {
    // The active flag changes both the fill (primary at 12% alpha) and the border. The 6dp end
    // padding spaces chips placed in a plain Row, and the label itself is drawn by
    // KnowledgeFilterChipLabel using the same flag.
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(50),
        color = if (active) MelvaNiaTheme.primary.copy(alpha = 0.12f) else MelvaNiaTheme.surfaceCard,
        border = BorderStroke(1.dp, if (active) MelvaNiaTheme.borderActive else MelvaNiaTheme.borderGlass),
        modifier = Modifier.padding(end = 6.dp),
    ) { KnowledgeFilterChipLabel(active, label) }
}

/** 次要操作：描边按钮。 */
@Composable
fun GhostButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // An outlined button with a glass-colored border. The caller's modifier is passed straight
    // through.
    OutlinedButton(onClick, modifier, shape = RoundedCornerShape(10.dp), border = BorderStroke(1.dp, MelvaNiaTheme.borderGlass)) {
        Text(text, color = MelvaNiaTheme.textPrimary)
    }
}

/** 主操作按钮；disabled 为真时不可点。 */
@Composable
fun PrimaryButton(text: String, onClick: () -> Unit, disabled: Boolean = false) {
    // The disabled parameter is inverted into Button's enabled.
    Button(onClick, enabled = !disabled, shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(containerColor = MelvaNiaTheme.primary)) { Text(text) }
}
