package com.melvania.mobile

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ── 各页面共用的界面件 ────────────────────

/** 常用图标集（Material Filled）。 */
val MIcons = Icons.Filled

/** 二级页面的骨架：顶栏（返回、标题、右侧操作）＋内容。onBack 为 null 时不显示返回。 */
@Composable
fun PageScaffold(
    title: String,
    onBack: (() -> Unit)?,
    actions: @Composable RowScope.() -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(Modifier.fillMaxSize().background(MelvaNiaTheme.canvasBackground)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            if (onBack != null) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = MelvaNiaTheme.textPrimary)
                }
            }
            Text(title, color = MelvaNiaTheme.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f).padding(start = if (onBack == null) 16.dp else 0.dp))
            actions()
        }
        content()
    }
}

/** 玻璃卡片：圆角、细边框的卡片底，内容按列排，pad 为内边距（dp）。 */
@Composable
fun GlassCard(pad: Int = 16, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = MelvaNiaTheme.surfaceDark,
        border = BorderStroke(1.dp, MelvaNiaTheme.borderGlass),
    ) {
        Column(Modifier.padding(pad.dp), content = content)
    }
}

/** 批注状态 → 文字与颜色。 */
private fun statusStyle(status: String): Pair<String, Color> = when (status) {
    "pending" -> "待处理" to MelvaNiaTheme.amber
    "processing" -> "处理中" to MelvaNiaTheme.primary
    "waiting_user" -> "等我确认" to MelvaNiaTheme.violet
    "resolved" -> "已解决" to MelvaNiaTheme.emerald
    "rejected" -> "已拒绝" to MelvaNiaTheme.rose
    "obsolete" -> "已失效" to MelvaNiaTheme.textMuted
    else -> status to MelvaNiaTheme.textMuted
}

/** 批注状态小标签。 */
@Composable
fun StatusChip(status: String) {
    val (label, color) = statusStyle(status)
    Surface(shape = RoundedCornerShape(50), color = color.copy(alpha = 0.14f)) {
        Text(label, color = color, fontSize = 11.sp, fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp))
    }
}

/** 锚点失效时的提示标签；锚点正常时什么也不画。 */
@Composable
fun AnchorStatusBadge(info: AnnotationInfo) {
    if (!needsRelocation(info)) return
    Surface(shape = RoundedCornerShape(50), color = MelvaNiaTheme.amber.copy(alpha = 0.14f)) {
        Text("需重新定位", color = MelvaNiaTheme.amber, fontSize = 11.sp,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp))
    }
}

/** 长文本：默认只显示 collapsedLines 行，点一下展开 / 收起。 */
@Composable
fun ExpandableText(
    text: String,
    collapsedLines: Int,
    fontSize: TextUnit,
    color: Color,
    modifier: Modifier = Modifier,
    lineHeight: TextUnit = TextUnit.Unspecified,
) {
    var expanded by remember(text) { mutableStateOf(false) }
    var overflowing by remember(text) { mutableStateOf(false) }
    Column(modifier.animateContentSize()) {
        Text(
            text, color = color, fontSize = fontSize, lineHeight = lineHeight,
            maxLines = if (expanded) Int.MAX_VALUE else collapsedLines,
            overflow = TextOverflow.Ellipsis,
            onTextLayout = { if (!expanded) overflowing = it.hasVisualOverflow },
        )
        if (overflowing || expanded) {
            Text(if (expanded) "收起" else "展开全文", color = MelvaNiaTheme.primary, fontSize = 12.sp,
                modifier = Modifier.padding(top = 4.dp).clickable { expanded = !expanded })
        }
    }
}
