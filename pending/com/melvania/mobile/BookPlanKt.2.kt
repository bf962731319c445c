package com.melvania.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun AnchorCardSection(
    wsId: String,
    wsName: String,
    openAnnotation: (String) -> Unit,
    onView: () -> Unit
) {
    val sec: WritingJobKind = WritingJobKind.ANCHOR
    Surface(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = MelvaNiaTheme.surfaceDark,
        border = BorderStroke(1.dp, MelvaNiaTheme.borderGlass)
    ) {
        Column(
            Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) lets the title take the leftover width, which pushes the view button
                // to the row's end.
                Text(
                    "锚点卡", color = MelvaNiaTheme.textPrimary, fontSize = 14.sp,
                    fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f)
                )
                // Zero vertical padding keeps the button from making the header row taller.
                TextButton(onClick = onView, contentPadding = PaddingValues(
                    horizontal = 8.dp, vertical = 0.dp
                )) { Text("查看 ›", fontSize = 12.sp) }
            }
            Text(
                "《${wsName}》的简介与底线：之后每一步规划、每一章写作都会把它放在最前面。" +
                    "电脑端读已完成的规划步骤写进「立项规划/锚点卡.md」；已有就在它的基础上修订。",
                color = MelvaNiaTheme.textSecondary, fontSize = 12.sp, lineHeight = 17.sp
            )
        }
    }
    // The prompt itself tells the receiver to change no files and only reply asking for the
    // desktop client to be updated. remember keeps the same lambda across recompositions.
    val fallbackPrompt = remember<suspend () -> String> {
        {
            "这个任务需要新版电脑端青羽 才能执行。请不要执行任何操作，也不要修改任何文件，直接回复一句：" +
                "「请把电脑端青羽 更新到最新版本后，再从手机生成锚点卡」。"
        }
    }
    // The String argument is ignored, so every call yields WritingJobSpec.Anchor. remember keeps
    // the same function instance across recompositions.
    val specFor = remember<(String) -> WritingJobSpec> { { WritingJobSpec.Anchor } }
    // The job key is one per workspace. For example, wsId "w1" gives "w1:ANCHOR".
    DispatchPanel(
        wsId = wsId,
        jobKey = "$wsId:ANCHOR",
        section = sec,
        displayTitle = wsName,
        jobLabel = "生成 / 修订锚点卡",
        enabled = true,
        dispatchLabel = "交给电脑端生成 / 修订锚点卡",
        fallbackPrompt = fallbackPrompt,
        specFor = specFor,
        onWriteAnnotation = openAnnotation
    )
}
