package com.melvania.mobile

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Full-screen editor for the book's planning. All of its state is passed in as shared
 * MutableState, so edits made here are visible to the caller.
 */
private class BookPlanningReviewContent(private val scroll: ScrollState, private val wsName: String, private val history: Boolean, private val saving: MutableState<Boolean>, private val draft: MutableState<String>, private val original: MutableState<String>, private val pendingChange: MutableState<(() -> Unit)?>, private val showCenter: MutableState<Boolean>, private val visibleFiles: List<PlanningFile>, private val step: PlanStep?, private val path: String, private val readOnly: Boolean, private val different: Boolean, private val needsSource: Boolean, private val error: MutableState<String?>, private val scope: CoroutineScope, private val notice: MutableState<String?>, private val plan: MutableState<PlanView?>, private val wsId: String, private val sources: MutableState<List<PlanningVersion>>, private val file: MutableState<LoadedPlanningFile?>, private val entryId: MutableState<String>, private val sourceConfirmed: MutableState<Boolean>, private val revision: MutableIntState, private val onChanged: () -> Unit, private val showAssist: MutableState<Boolean>, private val hint: MutableState<String>, private val chosenSource: MutableState<String>, private val openAnnotation: (String) -> Unit, private val suggestion: MutableState<String>, private val report: MutableState<String>, private val onDismiss: () -> Unit, private val records: MutableState<List<PlanningRecord>>, private val chooseRecord: MutableState<Boolean>, private val loading: MutableState<Boolean>, private val planId: MutableState<String>, private val selected: MutableState<String>, private val onOpenChapter: (ChapterFile) -> Unit, private val chooseItem: MutableState<Boolean>, private val ready: MutableState<Boolean>) : @Composable () -> Unit {
 @Composable override fun invoke() {
 Column(
 Modifier.fillMaxSize().imePadding().verticalScroll(scroll).padding(18.dp),
 verticalArrangement = Arrangement.spacedBy(10.dp),
 horizontalAlignment = Alignment.Start
) {
 Text("本书规划", color = MelvaNiaTheme.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
 Text(
"《$wsName》· 修改不会重置规划进度；重新组装写作包后生效。",
 color = MelvaNiaTheme.textSecondary,
 fontSize = 12.sp
)
 // The record chooser appears only when there are at least two planning records.
 if (records.value.size > 1) Box {
 OutlinedButton(
 { chooseRecord.value = true },
 enabled = !loading.value && !saving.value,
 content = { RecordChooserLabel(records, planId) }
)
 DropdownMenu(
 chooseRecord.value,
 { chooseRecord.value = false },
 content = {
 RecordMenuItems(
 records,
 saving,
 draft,
 original,
 pendingChange,
 planId,
 chooseRecord
)
 }
)
}
 if (history) Text("历史规划只供查看；当前设定和文件由当前规划使用。",
color = MelvaNiaTheme.textSecondary,
fontSize = 12.sp)
 // The overview list is only for the current plan. Picking a step selects "step:<key>" and leaves
 // the overview, routed through requestChange with the current draft and original.
 if (showCenter.value && !history) plan.value?.let {
BookPlanningList(
wsId,
 it,
 revision.intValue,
 { item: PlanStep, assist: Boolean -> requestChange(saving, draft, original, pendingChange) { selected.value = "step:${item.key}"; showAssist.value = assist; showCenter.value = false } },
 { onDismiss(); onOpenChapter(it) },
 { plan.value = it }
)
 }
 if (!showCenter.value) TextButton(
 { requestChange(saving, draft, original, pendingChange) { showCenter.value = true } },
 content = { Text("返回规划总览") }
)
 if (showCenter.value || history) {
 // The item chooser appears only if at least one step is completed or at least one file is
 // visible.
 if ((plan.value?.steps?.any { it.completed } ?: false) || visibleFiles.isNotEmpty()) Box {
 OutlinedButton(
 { chooseItem.value = true },
 Modifier.fillMaxWidth(),
 enabled = !loading.value && !saving.value,
 content = { ChooseItemLabel(history) }
)
 DropdownMenu(
 chooseItem.value,
 { chooseItem.value = false },
 content = {
 ChooseItemMenuItems(
 history,
 visibleFiles,
 plan,
 saving,
 draft,
 original,
 pendingChange,
 selected,
 showCenter,
 chooseItem,
 showAssist
)
 }
)
}
 }
 if (loading.value) {
 LinearProgressIndicator(Modifier.fillMaxWidth())
}
 error.value?.let {
 Text(it, color = MelvaNiaTheme.rose, fontSize = 12.sp)
}
 notice.value?.let {
 Text(it, color = MelvaNiaTheme.emeraldInk, fontSize = 12.sp)
}
 // This empty-state message shows only after loading has finished, nothing is selected, and there
 // is no error.
 if (!loading.value&&selected.value.isEmpty()&&error.value==null) Text("这本书还没有已完成的规划或规划文件。",color = MelvaNiaTheme.textSecondary)
 if (!showCenter.value&&ready.value&&selected.value.isNotEmpty()) {
 // With no step, the title is the last path segment. For example, "plan/outline.md" shows
 // "outline.md".
 Text(
 (step?.title ?: path.substringAfterLast('/')).orEmpty(),
 color = MelvaNiaTheme.textPrimary,
 fontWeight = FontWeight.Bold
)
 // The checks run in priority order: history, then read-only, then step, then plain file.
 Text(
 if (history) "历史记录只读。" else if (readOnly)
"这是规划时保存的开篇记录，正文请在逐章写作中修改。"
else step?.let { "保存会更新规划记录、设定集和本书规划文件。" } ?: "文件：$path",
 color = MelvaNiaTheme.textSecondary,
 fontSize = 12.sp
)
 if (different&&!history) {
 Text("规划记录、设定集或文件的内容不一致。选择一份作为编辑起点，保存时会同步。",
color = MelvaNiaTheme.amber,
fontSize = 12.sp)
 Row(
 Modifier.horizontalScroll(rememberScrollState()),
 horizontalArrangement = Arrangement.spacedBy(6.dp),
 verticalAlignment = Alignment.Top
) {
 sources.value.forEach { source ->
 TextButton(
 { requestChange(saving, draft, original, pendingChange) { draft.value= source.text; original.value= source.text; chosenSource.value= source.label; sourceConfirmed.value= true } },
 content = { SourceButtonLabel(source) }
)
 }
 }
}
 OutlinedTextField(
 draft.value,
 { draft.value = it },
 Modifier.fillMaxWidth(),
 readOnly = readOnly,
 label = { Text("规划内容") },
 minLines = 8
)
 if (!readOnly) Button(
 { save(path, readOnly, needsSource, step, scope, draft, saving, error, onChanged, notice, wsId, plan, sources, file, entryId, original, sourceConfirmed, revision) },
 Modifier.fillMaxWidth(),
 enabled = !saving.value&&!loading.value&&!needsSource&&(draft.value!=original.value||different)&&(step==null||draft.value.isNotBlank()),
 content = { saveLabel(saving) }
)
 if (step!=null&&plan.value!=null&&!readOnly) {
 if(!showAssist.value)OutlinedButton({showAssist.value=true},Modifier.fillMaxWidth(),content={Text("让助手完善这个步骤")})
 if(showAssist.value){
// The block at 169 has already checked that plan.value is non-null. Capturing it here means the
// callbacks below use this composition's plan.
val currentStep=step;val currentPlan=plan.value!!
Text("让助手完善「${currentStep.title}」",color=MelvaNiaTheme.textPrimary,fontWeight=FontWeight.Bold)
// The hint is cut to 600 characters as it is typed.
OutlinedTextField(hint.value,{hint.value=it.take(600)},Modifier.fillMaxWidth(),label={Text("完善想法或要求")},minLines=2)
Text("助手会对照规划、设定和相关正文，先生成建议稿及核对说明。",color=MelvaNiaTheme.textSecondary,fontSize=12.sp)
// The job key is unique per workspace, plan and step. Dispatch is allowed only with a source
// chosen and no unsaved edits. If both are missing, the source message is the one shown.
DispatchPanel(wsId,"$wsId:PLAN_REVIEW:${currentPlan.id}:${currentStep.key}",WritingJobKind.PLAN_STEP,wsName,"完善「${currentStep.title}」",!needsSource&&draft.value==original.value&&!saving.value,when{needsSource->"请先选择规划依据。";draft.value!=original.value->"请先保存当前修改，再交给助手。"else->null},"交给助手完善",prepare={precheckSourceJob()},buildSpec={ _ ->WritingJobSpec.PlanReview(currentPlan.id,currentStep.key,wsName,hint.value.trim(),chosenSource.value)},openAnnotation=openAnnotation,onJobAccepted={id ->scope.launch{suggestionJob(id,error,currentStep,scope,plan,wsId,suggestion,report,notice) }})
OutlinedButton({readSuggestion(currentStep,scope,plan,wsId,suggestion,report,notice,error)},Modifier.fillMaxWidth(),content={Text("读取巡审建议稿")})
if(suggestion.value.isNotBlank()){
// The saved draft is shown read-only beside the suggestion so the two can be compared.
OutlinedTextField(original.value,{},Modifier.fillMaxWidth(),readOnly=true,label={Text("现有规划草稿")},minLines=5)
OutlinedTextField(suggestion.value,{suggestion.value=it},Modifier.fillMaxWidth(),enabled=true,readOnly=false,label={Text("可编辑建议稿")},minLines=8)
Text("核对说明",color=MelvaNiaTheme.textPrimary,fontWeight=FontWeight.Bold)
Text(report.value.takeIf(String::isNotBlank)?:"核对说明尚未写回；未读到的正文不能视为已核对。",color=MelvaNiaTheme.textSecondary,fontSize=12.sp)
// This saves the edited suggestion instead of the draft. Unlike the main Save button, it is not
// disabled while loading.
Button({save(path,readOnly,needsSource,step,scope,draft,saving,error,onChanged,notice,wsId,plan,sources,file,entryId,original,sourceConfirmed,revision,suggestion.value)},Modifier.fillMaxWidth(),enabled=!saving.value&&!needsSource&&suggestion.value.isNotBlank(),content={Text("使用建议稿并保存")})
OutlinedButton({discardSuggestion(currentStep,scope,plan,wsId,suggestion,report,notice,error)},Modifier.fillMaxWidth(),enabled=!saving.value,content={Text("删除建议稿和说明")})
}
}
}
}
 TextButton(
 { requestChange(saving, draft, original, pendingChange, onDismiss) },
 enabled = !saving.value,
 content = { Text("关闭") }
)
}
}
}
