/*
 * Shows a modal bottom sheet that asks for the project's growth ladder file to be reviewed or to
 * have its stage details filled in, with the wording chosen by the action string. The sheet
 * explains the task, offers a link to view the ladder file, and embeds a DispatchPanel that hands
 * the job off under a key built from the workspace id and the action. A local flag opens a
 * separate file sheet for the ladder, and closing that sheet only clears the flag.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * onDismiss runs only when the bottom sheet itself requests dismissal, not when the ladder file
 * sheet closes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GrowthActionSheet(
    wsId: String,
    wsName: String,
    action: String,
    openAnnotation: (String) -> Unit,
    openEditor: (String, String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Whether the growth ladder file is shown over the sheet
    var viewLadder by remember { mutableStateOf(false) }
    // Only the exact string "review" selects the review wording. Any other action, including an
    // empty one, falls through to the fill-details texts, while the raw action still goes
    // unchanged into the job key and the job spec.
    val isReview = action == "review"
    // Skipping the partially expanded state makes the sheet open fully expanded rather than
    // stopping halfway.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp),
        containerColor = MelvaNiaTheme.surfaceDark,
    ) {
        // Vertical scrolling keeps the description, link and panel reachable when the text wraps
        // on a small screen.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 6.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                if (isReview) "复核成长阶梯" else "补成长阶梯的阶段细节",
                color = MelvaNiaTheme.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold,
            )
            Text(
                buildString {
                    // Both branches end by naming the same ladder file path that the link below
                    // opens.
                    append("《").append(wsName).append("》")
                    append(" · ")
                    if (isReview) {
                        append("锚点卡改过了，成长阶梯还基于旧版本：电脑端按它驾驶舱「")
                        append("复核阶梯").append("」同一套要求重新核对，")
                        append("写回「").append("立项规划/成长阶梯.md").append("」。")
                    } else {
                        append("阶段总表里有阶段缺细节：电脑端按它驾驶舱「")
                        append("补阶段细节").append("」同一套要求补齐，")
                        append("写回「").append("立项规划/成长阶梯.md").append("」。")
                    }
                },
                color = MelvaNiaTheme.textSecondary, fontSize = 12.5.sp, lineHeight = 18.sp,
            )
            // 先看看阶梯当前写到哪一步也好
            TextButton(
                onClick = { viewLadder = true },
                contentPadding = PaddingValues(horizontal = 0.dp),
            ) { Text("看看成长阶梯现在写到哪一步 ›", color = MelvaNiaTheme.primary, fontSize = 13.sp) }

            // For wsId "w1" and action "review" the key is "w1:GROWTH:review", so a fill-details
            // request for the same workspace gets a separate key. The job spec carries only the
            // action and ignores the lambda's argument.
            DispatchPanel(
                wsId = wsId,
                jobKey = "$wsId:GROWTH:$action",
                kind = WritingJobKind.GROWTH,
                bookTitle = wsName,
                jobTitle = if (isReview) "复核成长阶梯" else "补成长阶梯的阶段细节",
                enabled = true,
                buttonLabel = if (isReview) "交给电脑端复核阶梯" else "交给电脑端补阶段细节",
                buildPrompt = { growthActionSheetNotice() },
                buildJob = { _ -> WritingJobSpec.Growth(action) },
                openAnnotation = openAnnotation,
            )

            Spacer(Modifier.height(20.dp))
        }
    }

    // The file sheet is composed after the ModalBottomSheet rather than inside it, and its dismiss
    // callback only resets the flag.
    if (viewLadder) {
        WorkspaceFileSheet(wsId, "立项规划/成长阶梯.md", openEditor, { viewLadder = false })
    }
}
