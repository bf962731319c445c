/*
 * Shows a small secondary-colored note that links this chapter's plan to the desktop "plan this
 * chapter" step, and quotes the pending planted-hook count and the scene plan path for the
 * chapter.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 说明本章规划与电脑端「规划本章」的对应关系，附带悬置伏笔数与规划文件路径 */
@Composable
internal fun IdeationPlantedNote(state: WritingBookState?, chapter: Int) {
    // A null state or a missing hook summary shows 0 planted hooks.
    val planted = state?.hookSummary?.planted ?: 0
    Text(
        "和电脑端「逐章写作 → 规划本章」是同一件事：电脑端按它自己的写作包组装（前情摘要、锚点卡与当前阶段、悬置伏笔 " +
            "$planted 条、设定、本章必须 / 禁止）。做完写进 ${scenePlanPath(chapter)}，在电脑上打开逐章写作点「读回规划」就能复核采用。",
        color = MelvaNiaTheme.textSecondary,
        fontSize = 12.sp,
        lineHeight = 17.sp,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 9.dp),
    )
}
