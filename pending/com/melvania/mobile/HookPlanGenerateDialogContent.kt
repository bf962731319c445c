/*
 * Builds the body of a dialog that starts a hook-plan generation job, then shows its result for
 * review. A title and explanation sit above a DispatchPanel set up with the HOOK_PLAN_GENERATE
 * kind and spec and keyed by the workspace id. Its content lambda receives a vm and shows
 * HookPlanReviewPanel for the produced annotation. The close button only calls onDismiss.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun HookPlanGenerateDialogContent(
  wsId: String,
  wsName: String,
  openAnnotation: (String) -> Unit,
  onDismiss: () -> Unit,
  onApplied: () -> Unit,
): Unit {
  // Because verticalScroll comes before padding, the 16dp padding scrolls with the content, and
  // heightIn makes the column scroll once it passes 720dp.
  Column(modifier = Modifier.fillMaxWidth().heightIn(max = 720.dp).verticalScroll(
      state = rememberScrollState()) .padding(16.dp), verticalArrangement =
      Arrangement.spacedBy(10.dp)) {
    Text(text = "用 Skill 生成伏笔计划", color = MelvaNiaTheme.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    Text(text = "使用「伏笔埋设与回收」Skill，根据本书规划和已写剧情生成伏笔与爽点。生成后先核对，再选择写入；需要托管电脑和可用的 Skill。",
        color = MelvaNiaTheme.textSecondary, fontSize = 12.sp)
    DispatchPanel(wsId = wsId, panelKey = "$wsId:HOOK_PLAN_GENERATE", kind =
        WritingJobKind.HOOK_PLAN_GENERATE, wsName = wsName, planTarget = "生成开写计划",
        isProtocolV2 = true, startLabel = "用 Skill 生成",
        requestVersionMismatch = {"此任务需要新版电脑端。请不要修改文件，只回复：请更新电脑端后重新生成开写计划。"},
        specFn = {WritingJobSpec.HookPlanGenerate},
        openAnnotation = openAnnotation) { vm ->
      val pa:Boolean =vm.status?.phase==JobPhase.DONE     && vm . annotationId != null
      // The review panel appears only when the job phase is DONE and an annotation id exists, and
      // that check is what keeps the !! below from throwing.
      if (pa) {
      HookPlanReviewPanel(wsId = wsId, wsName = wsName, annId = vm.annotationId!!,
          openAnnotation = openAnnotation, onApplied = onApplied)
      }
    }
    TextButton(onClick = onDismiss) { Text("关闭") }
  }
}
