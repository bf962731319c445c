/*
 * Renders one topic suggestion from a JSON object as a card with two actions. Fields are read with
 * optString and optJSONArray, so missing keys give empty text instead of exceptions, and optional
 * lines are hidden when blank. One brief string is built per composition and shared by both
 * buttons. Adopting passes the title and brief to the caller. Copying puts them on the clipboard
 * and shows a snackbar.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

// 每条卡：标题(genre)/一句话/钩子/差异点/风险/难度·读者/第一步 + 「采用为题材」与「复制」。
@Composable internal fun TopicRadarItemContent(
    c: JSONObject, onAdopt: (title: String, brief: String) -> Unit,
    clipboard: androidx.compose.ui.platform.ClipboardManager
) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Text("《${c.optString("title")}》· ${c.optString("genre")}", color = MelvaNiaTheme.textPrimary, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
        Text(c.optString("logline"), color = MelvaNiaTheme.textSecondary, fontSize = 12.sp)
        // The hook and diff values are kept here so the brief below can reuse them.
        val hook = c.optString("hook"); if (hook.isNotBlank()) Text("钩子：$hook", color = MelvaNiaTheme.textSecondary, fontSize = 11.5.sp)
        val diff = c.optString("differentiator"); if (diff.isNotBlank()) Text("差异点：$diff", color = MelvaNiaTheme.textSecondary, fontSize = 11.5.sp)
        // Risks are joined with "、" on screen but with "；" in the brief. An absent or empty array
        // hides this line.
        val arr = c.optJSONArray("risks"); if (arr != null && arr.length() > 0) Text("风险：" + (0 until arr.length()).joinToString("、") { arr.optString(it) }, color = MelvaNiaTheme.amber, fontSize = 11.sp)
        // A missing difficulty shows "—". Readers has no fallback, so the line may end in "· ".
        Text("难度 ${c.optString("difficulty","—")} · ${c.optString("readers")}", color = MelvaNiaTheme.textMuted, fontSize = 10.5.sp)
        val fs = c.optJSONArray("firstSteps"); if (fs != null && fs.length() > 0) Text("下一步：" + (0 until fs.length()).joinToString("；") { fs.optString(it) }, color = MelvaNiaTheme.textSecondary, fontSize = 11.sp)
        // Only non-blank parts enter the brief, so genre X plus hook Y gives "题材：X｜开篇钩子：Y". The
        // result is cut to 600 characters, which can split a part midway.
        val adoptBrief = listOf(
            c.optString("genre").takeIf { it.isNotBlank() }?.let { "题材：$it" },
            c.optString("logline").takeIf { it.isNotBlank() }?.let { "一句话卖点：$it" },
            hook.takeIf { it.isNotBlank() }?.let { "开篇钩子：$it" },
            c.optString("readers").takeIf { it.isNotBlank() }?.let { "目标读者：$it" },
            diff.takeIf { it.isNotBlank() }?.let { "差异点：$it" },
            if (arr != null && arr.length() > 0) "要规避的风险：" + (0 until arr.length()).joinToString("；") { arr.optString(it) } else null
        ).filterNotNull().joinToString("｜").take(600)
        Row(Modifier, verticalAlignment = Alignment.Top) {
            // The title is trimmed and capped at 40 characters only for onAdopt; the card and the
            // copy use it untrimmed.
            TextButton(onClick = { onAdopt(c.optString("title").trim().take(40), adoptBrief) }) { Text("采用为题材", color = MelvaNiaTheme.primary, fontSize = 11.sp) }
            // The copied text is the title in 《》, a newline, then the same brief that adopting
            // sends.
            TextButton(onClick = { clipboard.setText(AnnotatedString("《${c.optString("title")}》\n$adoptBrief")); Snack.show("选题已复制") }) { Text("复制", color = MelvaNiaTheme.textSecondary, fontSize = 11.sp) }
        }
    }
}
