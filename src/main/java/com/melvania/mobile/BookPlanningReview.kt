/*
 * Compose screens for reviewing and editing a book's planning: a summary list that shows each plan
 * step's state, and a full-screen dialog where the user picks a plan record, a step or a planning
 * file, reconciles differing versions, edits and saves, or hands a step to an assistant job.
 * BookPlanningReviewDialog owns all state as remembered MutableState objects and passes the same
 * objects to BookPlanningReviewContent and to top-level helpers such as save, requestChange and
 * readSuggestion, which write their .value directly. Loading runs as a chain of effects. Records
 * and files load first and set planId. The plan then loads and sets selected, and the selected
 * content loads last. Every navigation goes through requestChange, which defers the action to a
 * confirmation dialog while the draft differs from the loaded text.
 */
package com.melvania.mobile

import androidx.compose.foundation.ScrollState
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Helpers that read planning nodes from a workspace, list planning documents, load one planning
// file with its version hash, and build and split the planning review text.
private val PLANNING_REVIEW_MARKER = "<!-- 规划核对说明 -->"

/**
 * The step index is zero-based, so it gets +1 here: plan "p7" with step index 2 titled "人物" gives
 * "写作任务/规划建议/p7-第3步-人物.md". The assistant job writes to this path, and readSuggestion and
 * discardSuggestion read and delete the same path.
 */
private fun planningReviewPath(planId: String, step: PlanStep): String =
    "写作任务/规划建议/$planId-第${step.index + 1}步-${step.title}.md"

/**
 * Entries that are not JSON objects are dropped. An empty array gives an empty list.
 */
private fun planningNodes(arr: JSONArray): List<JSONObject> =
    (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }

// Walks directories recursively and keeps only .md and .txt files.
private fun listPlanningFiles(wsId: String, dir: String): List<PlanningFile> =
    planningNodes(Api.children(wsId, dir)).flatMap { n ->
        val path = n.optString("path").ifBlank { "$dir/${n.optString("name")}" }
        // A node without a path gets one built from its parent directory and name. Each
        // subdirectory costs one more Api.children call.
        if (n.optString("type") == "dir") listPlanningFiles(wsId, path)
        else if (Regex("\\.(md|txt)\$", RegexOption.IGNORE_CASE).containsMatchIn(path)) {
            // The node id is kept alongside the path. The path is what selection keys and step
            // result paths are matched against.
            listOf(PlanningFile(n.optString("id"), path))
        } else emptyList()
    }

/**
 * The parent directory's children are listed with the file name passed as a filter. The first
 * non-directory node whose name matches exactly is used. Returns null when no such file exists.
 */
private fun readPlanningFile(wsId: String, path: String): LoadedPlanningFile? {
    val name = path.substringAfterLast('/')
    val node = planningNodes(
        Api.children(wsId, path.substringBeforeLast('/'), name),
    ).firstOrNull { it.optString("name") == name && it.optString("type") != "dir" }
        ?: return null
    val full = Api.fullText(node.optString("id"))
    // The hash is required because saveWorkspaceFile passes it to Api.saveText as the base
    // version. A file read without a hash throws instead of yielding a file that could not be
    // saved over.
    return LoadedPlanningFile(full.text, full.sha256?.takeIf { it.isNotBlank() }
        ?: throw IllegalStateException("无法读取文件版本，请稍后重试"))
}

// Splits the text at the last marker into the review body and the notes after it.
private fun parsePlanningReview(text: String): Pair<String, String> {
    // lastIndexOf means that a marker appearing earlier in the text stays part of the body.
    val at = text.lastIndexOf(PLANNING_REVIEW_MARKER)
    // Example: "建议稿\n<!-- 规划核对说明 -->\n说明" gives ("建议稿", "说明"). Text without the marker gives
    // (trimmed text, "").
    return if (at < 0) text.trim() to "" else text.substring(0, at).trim() to text.substring(at + PLANNING_REVIEW_MARKER.length).trim()
}

/*
 * Loads the planning status and the first chapter of a book, then lists each
 * planning step with its actions.
 */

@Composable
fun BookPlanningList(
    wsId:String,
    plan:PlanView,
    revision:Int=0,
    onSelect:(PlanStep,Boolean)->Unit,
    onOpenChapter:(ChapterFile)->Unit,
    onPlanChange:(PlanView)->Unit
){
    // Used only for the review confirmation. The coroutine is cancelled when this list leaves
    // composition.
    val scope=rememberCoroutineScope()
    // All local state is keyed on plan id and workspace, so switching either resets it to the
    // loading defaults.
    var states by remember(plan.id,wsId){mutableStateOf<Map<String,String>>(emptyMap())}
    var firstChapter by remember(plan.id,wsId){mutableStateOf<ChapterFile?>(null)}
    var loading by remember(plan.id,wsId){mutableStateOf(true)}
    // Holds the key of the step whose review confirmation is in flight. Empty means none, and any
    // non-empty value disables every confirm button.
    var confirming by remember(plan.id,wsId){mutableStateOf("")}
    var reviewError by remember(plan.id,wsId){mutableStateOf("")}

    // Reruns when the plan's products change or when the dialog bumps revision after a save, so
    // the states are re-read from the files.
    LaunchedEffect(wsId,plan.id,plan.products,revision){
        loading=true
        // One planning file is read per non-opening step, off the main thread.
        val planningStates=withContext(Dispatchers.IO){buildPlanStatus(plan,wsId)}
        // Chapter files are keyed by chapter number; the first chapter is shown separately.
        val first=runCatching{ChapterInference.scanFiles(wsId,true)[1]}
        firstChapter=first.getOrNull()
        // The other steps' states are still shown. Only "opening" is marked as failed, and
        // firstChapter stays null, which disables the chapter button.
        if(first.isFailure){
            states=planningStates+("opening" to "读取失败")
            loading=false
            return@LaunchedEffect
        }
        val current=firstChapter
        // A scan that succeeded but has no entry 1 means the book has no first chapter file yet.
        if(current==null){
            states=planningStates+("opening" to "暂无正文")
            loading=false
            return@LaunchedEffect
        }
        // The chapter is read off the main thread, and any failure in reading or in the regex
        // folds to "读取失败". Example: "# 第一章 开端\n\n" reduces to "", so the state becomes "暂无正文".
        val name=runCatching{
            val body=withContext(Dispatchers.IO){readChapterText(current)}
            // Strip a leading "第N章" heading before checking whether any body text remains.
            Regex(
                "^\\uFEFF?#{1,6}[ \\t]*第[0-9０-９零〇一二三四五六七八九十百千两]+章[^\\r\\n]*(?:\\r?\\n)*"
            ).replaceFirst(body,"")
        }.fold(onSuccess={if(it.isBlank())"暂无正文" else "已有正文"},onFailure={"读取失败"})
        // The opening state is merged into the step states, so one map serves every row.
        states=planningStates+("opening" to name)
        loading=false
    }

    // The opening step is left out of both the count and the total, since its state comes from the
    // chapter rather than a planning file.
    val planningSteps=plan.steps.filter{it.key!="opening"}
    // A mismatched step still has content, so it counts as filled. Example: 8 planning steps, 5
    // with "已有内容" and 1 with "来源不一致", shows "已读到 6 / 8 项规划".
    val filledCount=planningSteps.count{
        states[it.key]=="已有内容"||states[it.key]=="来源不一致"
    }
    Column(verticalArrangement=Arrangement.spacedBy(8.dp)){
        Text("本书规划",color=MelvaNiaTheme.textPrimary,fontSize=16.sp,fontWeight=FontWeight.Bold)
        Text(
            if(loading)"正在读取规划内容…"else "已读到 "+filledCount+" / "+planningSteps.size+" 项规划"+
                (if(states.values.contains("读取失败"))" · 部分内容读取失败" else "")+
                "。第一章单独查看。",
            color=MelvaNiaTheme.textSecondary,fontSize=12.sp
        )
        if(reviewError.isNotEmpty())Text(reviewError,color=MelvaNiaTheme.rose,fontSize=12.sp)
        plan.steps.forEach{step->
            val state=if(loading)"读取中…"else states[step.key]?:"读取失败"
            Surface(
                modifier=Modifier.fillMaxWidth(),
                shape=RoundedCornerShape(12.dp),
                color=MelvaNiaTheme.surfaceCard
            ){
                Column(Modifier.padding(12.dp),verticalArrangement=Arrangement.spacedBy(6.dp)){
                    // Steps listed in the plan's reviewSteps get a review marker and a confirm
                    // button.
                    val needsReview=plan.reviewSteps.contains(step.key)
                    // The title turns amber for a failed read, for mismatched sources, or when the
                    // step needs review.
                    Text(
                        step.title+" · "+state+(if(needsReview)" · 建议核对" else ""),
                        color=if(state!="读取失败"&&state!="来源不一致"&&!needsReview)MelvaNiaTheme.textPrimary else MelvaNiaTheme.amber,
                        fontSize=13.sp,
                        fontWeight=FontWeight.SemiBold
                    )
                    // The opening row links to the first chapter instead of offering an editor.
                    if(step.key=="opening"){
                        TextButton(
                            onClick={firstChapter?.let{onOpenChapter(it)}},
                            enabled=firstChapter!=null
                        ){
                            Text("查看第一章")
                        }
                    }else if(step.completed){
                        // The Boolean passed to onSelect is the assist flag. The dialog uses it to
                        // decide whether the assistant panel starts open.
                        Row(horizontalArrangement=Arrangement.spacedBy(8.dp)){
                            OutlinedButton(onClick={onSelect(step,false)}){
                                Text(if(state=="已有内容")"查看内容" else "查看")
                            }
                            // Editing is blocked while loading and when the step's file could not
                            // be read.
                            Button(
                                onClick={onSelect(step,true)},
                                enabled=!loading&&state!="读取失败"
                            ){
                                Text(if(state=="已有内容")"修改" else "填写")
                            }
                        }
                        // The confirm button appears only for completed steps that are also listed
                        // for review.
                        if(needsReview){
                            TextButton(
                                onClick={
                                    confirming=step.key
                                    reviewError=""
                                    scope.launch{
                                        // On success the server's updated plan goes to
                                        // onPlanChange, which lets the dialog replace its plan. On
                                        // failure the message is shown under the header.
                                        // confirming is cleared in both cases.
                                        runCatching{confirmReview(plan,step)}
                                            .onSuccess{onPlanChange(it)}
                                            .onFailure{reviewError=it.message?:"确认失败"}
                                        confirming=""
                                    }
                                },
                                enabled=confirming.isEmpty()
                            ){
                                Text(if(confirming==step.key)"确认中…" else "确认无误")
                            }
                        }
                    }else{
                        // Incomplete steps can only be finished in the planning wizard, so no edit
                        // actions are offered.
                        Text("请在规划向导完成这一步",color=MelvaNiaTheme.textSecondary,fontSize=12.sp)
                    }
                }
            }
        }
    }
}

/**
 * Full-screen editor for a book's planning. initialStep preselects a completed step, and with a
 * blank initialStep the dialog opens on the overview list.
 */
@Composable
fun BookPlanningReviewDialog(
    wsId: String, wsName: String, openAnnotation: (String) -> Unit, onOpenChapter: (ChapterFile?) -> Unit,
    initialStep: String = "", initialAssist: Boolean = false, onChanged: () -> Unit = {}, onDismiss: () -> Unit
) {
    val scope = rememberCoroutineScope()
    // Each value is kept as both a MutableState object and a delegated var. The composable reads
    // and writes through the var, and the same objects are handed to BookPlanningReviewContent and
    // the helpers so their writes drive recomposition here. Keying on wsId resets everything when
    // the workspace changes.
    val recordsState = remember(wsId) { mutableStateOf(listOf<PlanningRecord>()) }
    var records by recordsState
    val filesState = remember(wsId) { mutableStateOf(listOf<PlanningFile>()) }
    var files by filesState
    val planIdState = remember(wsId) { mutableStateOf("") }
    var planId by planIdState
    val planState = remember(wsId) { mutableStateOf<PlanView?>(null) }
    var plan by planState
    val selectedState = remember(wsId) { mutableStateOf("") }
    var selected by selectedState
    val sourcesState = remember(wsId) { mutableStateOf(listOf<PlanningVersion>()) }
    var sources by sourcesState
    val fileState = remember(wsId) { mutableStateOf<LoadedPlanningFile?>(null) }
    var file by fileState
    val entryIdState = remember(wsId) { mutableStateOf<String?>(null) }
    var entryId by entryIdState
    val draftState = remember(wsId) { mutableStateOf("") }
    var draft by draftState
    val originalState = remember(wsId) { mutableStateOf("") }
    var original by originalState
    val chosenSourceState = remember(wsId) { mutableStateOf("") }
    var chosenSource by chosenSourceState
    val sourceConfirmedState = remember(wsId) { mutableStateOf(false) }
    var sourceConfirmed by sourceConfirmedState
    // Only the initial value comes from the parameters. Later changes to initialAssist or
    // initialStep do not reset these states for the same workspace.
    val showAssistState = remember(wsId) { mutableStateOf(initialAssist) }
    var showAssist by showAssistState
    val showCenterState = remember(wsId) { mutableStateOf(initialStep.isBlank()) }
    var showCenter by showCenterState
    val suggestionState = remember(wsId) { mutableStateOf("") }
    var suggestion by suggestionState
    val reportState = remember(wsId) { mutableStateOf("") }
    var report by reportState
    val hintState = remember(wsId) { mutableStateOf("") }
    var hint by hintState
    val revisionState = remember(wsId) { mutableIntStateOf(0) }
    var revision by revisionState
    val loadingState = remember(wsId) { mutableStateOf(true) }
    var loading by loadingState
    val readyState = remember(wsId) { mutableStateOf(false) }
    var ready by readyState
    val savingState = remember(wsId) { mutableStateOf(false) }
    var saving by savingState
    val errorState = remember(wsId) { mutableStateOf<String?>(null) }
    var error by errorState
    val noticeState = remember(wsId) { mutableStateOf<String?>(null) }
    var notice by noticeState
    // An action waiting for the user to confirm discarding unsaved edits. While it is non-null,
    // the alert at the end of this composable is shown.
    val pendingChangeState = remember(wsId) { mutableStateOf<(() -> Unit)?>(null) }
    var pendingChange by pendingChangeState
    val chooseRecordState = remember { mutableStateOf(false) }
    var chooseRecord by chooseRecordState
    val chooseChapterState = remember { mutableStateOf(false) }
    var chooseChapter by chooseChapterState
    // A selection of "step:world" resolves to the plan step with key "world". The result is null
    // until the plan loads, or if no step has that key.
    val step = selected.takeIf { it.startsWith("step:") }?.substringAfter(':')?.let { key -> plan?.steps?.firstOrNull { it.key == key } }
    // Steps map to their result path, and "file:<path>" selections map to the path itself.
    // Anything else gives "", which loadPlanContent treats as no file.
    val path = step?.let { planResultPath(it) } ?: selected.takeIf { it.startsWith("file:") }?.substringAfter(':') ?: ""
    // Any plan other than the first record is historical. Historical plans and the opening step
    // are both read-only.
    val historical = planId.isNotEmpty() && planId != records.firstOrNull()?.id; val opening = step?.key == "opening"; val readOnly = historical || opening
    // Versions are compared after trimming, so a record "A" and a file "A\n" count as the same.
    // confirmRequired stays true until the user picks one of the differing versions.
    val texts = sources.map { it.text.trim() }
    val versionsDiffer = texts.distinct().size > 1
    val confirmRequired = versionsDiffer && !sourceConfirmed
    // Files that are the result file of a completed step are hidden, since they are edited through
    // the step. With no plan, none(...) is skipped and the null result makes every file visible.
    val availableFiles = files.filter { file -> plan?.steps?.none { it.completed && planResultPath(it) == file.path } != false }
    // With no records, the first file is selected and loading ends here. Otherwise loading stays
    // on until the plan effect below finishes.
    LaunchedEffect(wsId) {
        loading = true
        try {
            val loaded = withContext(Dispatchers.IO) { loadRecordsAndFiles(wsId) }
            records = loaded.first; files = loaded.second; planId = records.firstOrNull()?.id ?: ""
            if (planId.isEmpty()) {
                selected = files.firstOrNull()?.let { "file:${it.path}" } ?: ""
                loading = false
            }
        } catch (e: Exception) { error = "读取本书规划失败：${friendlyError(e)}"; loading = false }
    }
    // Runs again whenever the record chooser changes planId.
    LaunchedEffect(planId) {
        if (planId.isEmpty()) return@LaunchedEffect
        loading = true; ready = false; error = null
        try {
            val loadedPlan = withContext(Dispatchers.IO) {
                loadPlanView(planId)
            }
            plan = loadedPlan
            // Selection priority is the requested initialStep if it is completed, then the first
            // completed non-opening step, then the first planning file, then nothing.
            selected = (loadedPlan.steps.firstOrNull { it.key == initialStep && it.completed } ?: loadedPlan.steps.firstOrNull { it.completed && it.key != "opening" })?.let { "step:${it.key}" } ?: files.firstOrNull()?.let { "file:${it.path}" } ?: ""
            loading = false
        } catch (e: Exception) { error = "读取规划失败：${friendlyError(e)}"; loading = false }
    }
    // step, path, readOnly and historical are taken from the composition that launched this
    // effect, so they match the new selection.
    LaunchedEffect(selected, plan?.id) {
        // A step selection made before the plan has loaded is skipped. The effect reruns when plan
        // id changes.
        if (selected.isEmpty() || (selected.startsWith("step:") && step == null)) return@LaunchedEffect
        // Per-selection state is reset so that flags and the suggestion from the previous item do
        // not carry over.
        loading = true; ready = false; error = null; notice = null; sourceConfirmed = false; suggestion = ""; report = ""
        try {
            val loaded = withContext(Dispatchers.IO) { loadPlanContent(step, readOnly, path, wsId, plan) }
            sources = loaded.versions; file = loaded.file; entryId = loaded.entryId
            // The starting version is chosen as follows. A historical plan uses its record only.
            // The chapters step prefers the planning file, and other steps prefer the knowledge
            // entry. Both fall back to the file and then to the first version. With no versions,
            // the label becomes "空白" and the draft is empty.
            val current = if (historical) sources.firstOrNull { it.label == "规划记录" } else (sources.firstOrNull { if (step?.key == "chapters") it.label == "本书规划文件" else it.label == "当前设定集" } ?: sources.firstOrNull { it.label == "本书规划文件" } ?: sources.firstOrNull())
            val nextDraft = current?.text ?: ""
            chosenSource = current?.label ?: "空白"
            draft = nextDraft; original = nextDraft; ready = true; loading = false
            val currentStep = step
            // The assistant's suggestion is loaded only for editable steps. A missing or
            // unreadable review file is treated as empty.
            if (currentStep != null && plan != null && !readOnly) {
                val reviewPath = planningReviewPath(plan!!.id, currentStep)
                val findings = runCatching { readWorkspaceText(wsId, reviewPath) ?: "" }.getOrDefault("")
                val parsedReview = parsePlanningReview(findings)
                suggestion = parsedReview.first
                report = parsedReview.second
            }
        } catch (e: Exception) { error = "读取规划内容失败：${friendlyError(e)}"; loading = false }
    }
    val contentScroll = rememberScrollState()
    // Switching between the overview and an item, or between items, scrolls the content back to
    // the top.
    LaunchedEffect(showCenter, selected) { contentScroll.scrollTo(0) }
    // Closing is ignored while a save is running. With unsaved edits it becomes a pending change
    // that needs confirmation.
    Dialog(onDismissRequest = { if (!saving) { if (draft != original) pendingChange = onDismiss else onDismiss() } }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize(), color = MelvaNiaTheme.surfaceDark) {
            // A new content object is built on every recomposition, so the plain values it
            // receives are always current.
            BookPlanningReviewContent(contentScroll, wsName, historical, savingState, draftState, originalState, pendingChangeState, showCenterState, availableFiles, step, path, readOnly, versionsDiffer, confirmRequired, errorState, scope, noticeState, planState, wsId, sourcesState, fileState, entryIdState, sourceConfirmedState, revisionState, onChanged, showAssistState, hintState, chosenSourceState, openAnnotation, suggestionState, reportState, onDismiss, recordsState, chooseRecordState, loadingState, planIdState, selectedState, onOpenChapter, chooseChapterState, readyState).invoke()
        }
    }
    // Confirming clears the pending change before running it. "继续编辑" just drops the pending
    // action.
    pendingChange?.let { action -> AlertDialog(onDismissRequest = { pendingChange = null }, confirmButton = { TextButton(onClick = { pendingChange = null; action() }) { Text("确认切换") } }, dismissButton = { TextButton(onClick = { pendingChange = null }) { Text("继续编辑") } }, title = { Text("当前改动尚未保存") }, text = { Text("切换后会放弃当前修改。") }) }
}

/**
 * Renders the dialog body. State fields are shared MutableState objects read through .value, so
 * reading them inside invoke subscribes this content to their changes. Values such as history,
 * step, path and readOnly are snapshots taken when the dialog built this instance.
 */
internal class BookPlanningReviewContent(private val scroll: ScrollState, private val wsName: String, private val history: Boolean, private val saving: MutableState<Boolean>, private val draft: MutableState<String>, private val original: MutableState<String>, private val pendingChange: MutableState<(() -> Unit)?>, private val showCenter: MutableState<Boolean>, private val visibleFiles: List<PlanningFile>, private val step: PlanStep?, private val path: String, private val readOnly: Boolean, private val different: Boolean, private val needsSource: Boolean, private val error: MutableState<String?>, private val scope: CoroutineScope, private val notice: MutableState<String?>, private val plan: MutableState<PlanView?>, private val wsId: String, private val sources: MutableState<List<PlanningVersion>>, private val file: MutableState<LoadedPlanningFile?>, private val entryId: MutableState<String?>, private val sourceConfirmed: MutableState<Boolean>, private val revision: MutableIntState, private val onChanged: () -> Unit, private val showAssist: MutableState<Boolean>, private val hint: MutableState<String>, private val chosenSource: MutableState<String>, private val openAnnotation: (String) -> Unit, private val suggestion: MutableState<String>, private val report: MutableState<String>, private val onDismiss: () -> Unit, private val records: MutableState<List<PlanningRecord>>, private val chooseRecord: MutableState<Boolean>, private val loading: MutableState<Boolean>, private val planId: MutableState<String>, private val selected: MutableState<String>, private val onOpenChapter: (ChapterFile) -> Unit, private val chooseItem: MutableState<Boolean>, private val ready: MutableState<Boolean>) : @Composable () -> Unit {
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
 // The record chooser appears only when there is more than one record to switch between.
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
 // The overview is shown only for the current plan. Picking a step goes through requestChange, and
 // opening the first chapter closes this dialog first.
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
 // The item chooser shows on the overview and in history mode, since history mode never shows the
 // overview list.
 if (showCenter.value || history) {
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
 // Shown only after loading succeeded and the selection effects found nothing to select.
 if (!loading.value&&selected.value.isEmpty()&&error.value==null) Text("这本书还没有已完成的规划或规划文件。",color = MelvaNiaTheme.textSecondary)
 // The editor waits for ready, so a half-loaded selection never shows stale text.
 if (!showCenter.value&&ready.value&&selected.value.isNotEmpty()) {
 Text(
 (step?.title ?: path.substringAfterLast('/')).orEmpty(),
 color = MelvaNiaTheme.textPrimary,
 fontWeight = FontWeight.Bold
)
 Text(
 if (history) "历史记录只读。" else if (readOnly)
"这是规划时保存的开篇记录，正文请在逐章写作中修改。"
else step?.let { "保存会更新规划记录、设定集和本书规划文件。" } ?: "文件：$path",
 color = MelvaNiaTheme.textSecondary,
 fontSize = 12.sp
)
 // Clicking a version sets both draft and original to its text, so the choice itself is not an
 // unsaved edit. It also marks the source confirmed, which lifts the save block.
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
 // Save is allowed without edits while versions differ, because saving writes the same text to
 // every place. Step content cannot be blank.
 if (!readOnly) Button(
 { save(path, readOnly, needsSource, step, scope, draft, saving, error, onChanged, notice, wsId, plan, sources, file, entryId, original, sourceConfirmed, revision) },
 Modifier.fillMaxWidth(),
 enabled = !saving.value&&!loading.value&&!needsSource&&(draft.value!=original.value||different)&&(step==null||draft.value.isNotBlank()),
 content = { saveLabel(saving) }
)
 // The assistant panel works only on editable steps of the current plan.
 if (step!=null&&plan.value!=null&&!readOnly) {
 if(!showAssist.value)OutlinedButton({showAssist.value=true},Modifier.fillMaxWidth(),content={Text("让助手完善这个步骤")})
 if(showAssist.value){
val currentStep=step;val currentPlan=plan.value!!
Text("让助手完善「${currentStep.title}」",color=MelvaNiaTheme.textPrimary,fontWeight=FontWeight.Bold)
// The hint is capped at 600 characters as it is typed.
OutlinedTextField(hint.value,{hint.value=it.take(600)},Modifier.fillMaxWidth(),label={Text("完善想法或要求")},minLines=2)
Text("助手会对照规划、设定和相关正文，先生成建议稿及核对说明。",color=MelvaNiaTheme.textSecondary,fontSize=12.sp)
// The job key combines workspace, plan id and step key. Dispatch requires a chosen source and no
// unsaved edits, so the assistant works from saved content. The job carries the hint and the
// chosen source label, and when it finishes the suggestion file is read back.
DispatchPanel(wsId,"$wsId:PLAN_REVIEW:${currentPlan.id}:${currentStep.key}",WritingJobKind.PLAN_STEP,wsName,"完善「${currentStep.title}」",!needsSource&&draft.value==original.value&&!saving.value,when{needsSource->"请先选择规划依据。";draft.value!=original.value->"请先保存当前修改，再交给助手。"else->null},"交给助手完善",buildPrompt={precheckSourceJob()},buildJob={ _ ->WritingJobSpec.PlanReview(currentPlan.id,currentStep.key,wsName,hint.value.trim(),chosenSource.value)},openAnnotation=openAnnotation,onFinished={id ->scope.launch{suggestionJob(id,error,currentStep,scope,plan,wsId,suggestion,report,notice) }})
OutlinedButton({readSuggestion(currentStep,scope,plan,wsId,suggestion,report,notice,error)},Modifier.fillMaxWidth(),content={Text("读取巡审建议稿")})
if(suggestion.value.isNotBlank()){
// The saved text sits above the editable suggestion so the two can be compared.
OutlinedTextField(original.value,{},Modifier.fillMaxWidth(),readOnly=true,label={Text("现有规划草稿")},minLines=5)
OutlinedTextField(suggestion.value,{suggestion.value=it},Modifier.fillMaxWidth(),enabled=true,readOnly=false,label={Text("可编辑建议稿")},minLines=8)
Text("核对说明",color=MelvaNiaTheme.textPrimary,fontWeight=FontWeight.Bold)
Text(report.value.takeIf(String::isNotBlank)?:"核对说明尚未写回；未读到的正文不能视为已核对。",color=MelvaNiaTheme.textSecondary,fontSize=12.sp)
// Saves the suggestion text instead of the draft through save's optional text parameter.
Button({save(path,readOnly,needsSource,step,scope,draft,saving,error,onChanged,notice,wsId,plan,sources,file,entryId,original,sourceConfirmed,revision,suggestion.value)},Modifier.fillMaxWidth(),enabled=!saving.value&&!needsSource&&suggestion.value.isNotBlank(),content={Text("使用建议稿并保存")})
OutlinedButton({discardSuggestion(currentStep,scope,plan,wsId,suggestion,report,notice,error)},Modifier.fillMaxWidth(),enabled=!saving.value,content={Text("删除建议稿和说明")})
}
}
}
}
 // Closing goes through the same unsaved-changes check as navigation.
 TextButton(
 { requestChange(saving, draft, original, pendingChange, onDismiss) },
 enabled = !saving.value,
 content = { Text("关闭") }
)
}
}
}

/**
 * Writes the planning file at value, which is the path. For a step it then updates the plan record
 * and knowledge entry, and for the growth ladder file it updates that entry's summary. Runs in
 * scope and reports through error and notice. onMutated fires whenever the file write succeeded,
 * even if the later updates failed, because the file has already changed.
 */
internal fun save(
    value: String,
    readOnly: Boolean,
    targetReadOnly: Boolean,
    selectedStep: PlanStep?,
    scope: CoroutineScope,
    draft: MutableState<String>,
    saving: MutableState<Boolean>,
    error: MutableState<String?>,
    onMutated: () -> Unit,
    notice: MutableState<String?>,
    workspaceId: String,
    plan: MutableState<PlanView?>,
    sources: MutableState<List<PlanningVersion>>,
    currentFile: MutableState<LoadedPlanningFile?>,
    entryId: MutableState<String?>,
    loadedText: MutableState<String>,
    sourceConfirmed: MutableState<Boolean>,
    revision: MutableIntState,
    text: String = draft.value
) {
    // Callers pass needsSource as targetReadOnly, so an unresolved version conflict also blocks
    // saving. The check runs before launching, so a second click cannot start a parallel save.
    if (saving.value || value.isEmpty() || readOnly || targetReadOnly || selectedStep != null && text.isBlank()) return
    // The growth ladder file must parse into a summary. A file that does not parse is refused
    // before anything is written.
    val growthSummary = if (value == "立项规划/成长阶梯.md") planningGrowthSummary(text) else null
    if (value == "立项规划/成长阶梯.md" && growthSummary == null) {
        error.value = "无法识别成长阶梯的结构，请保留原有的章节标题和阶段格式后再保存。"
        return
    }
    scope.launch {
        saving.value = true
        error.value = null
        notice.value = null
        // Tracks whether the file write succeeded, which picks the error message and whether
        // onMutated runs.
        var writeSucceeded = false
        var backupPath = ""
        try {
            // The write reports where the previous content was backed up, if anywhere.
            val planningFile = withContext(Dispatchers.IO) {
                saveWorkspaceFile(selectedStep, workspaceId, value, text, plan, sources, currentFile) { backupPath = it }
            }
            writeSucceeded = true
            // The new hash comes from the save response, or failing that from re-reading the file.
            // Having neither counts as an error after the write.
            val sha = planningFile.optString("sha256").takeIf { it.isNotBlank() }
                ?: withContext(Dispatchers.IO) { readFileSha(workspaceId, value) }
                ?: throw IllegalStateException("文件已保存，但读取新版本失败")
            // Storing the new hash makes the next save use it as its base version.
            currentFile.value = LoadedPlanningFile(text, sha)
            if (selectedStep != null && plan.value != null) {
                val updatedPlan = withContext(Dispatchers.IO) {
                    updatePlanStep(selectedStep, text, plan, entryId)
                }
                plan.value = parsePlanView(updatedPlan)
                // After a step save all three versions hold the same text. Record and entry are
                // trimmed but compare equal to the file, so the conflict banner disappears.
                sources.value = listOf(
                    PlanningVersion("规划记录", text.trim()),
                    PlanningVersion("当前设定集", text.trim()),
                    PlanningVersion("本书规划文件", text)
                )
            } else {
                if (growthSummary != null) {
                    withContext(Dispatchers.IO) {
                        writeGrowthLadder(growthSummary, workspaceId)
                    }
                }
                sources.value = listOf(PlanningVersion("本书规划文件", text))
            }
            draft.value = text
            loadedText.value = text
            sourceConfirmed.value = true
            // The increment makes BookPlanningList's effect re-read the step states.
            revision.intValue++
            // Steps (other than the opening) that depend on the edited step.
            val affected = selectedStep?.let { changed ->
                plan.value?.steps?.filter { it.key != "opening" && it.dependsOn.contains(changed.key) }?.joinToString("、") { it.title }
            }.orEmpty()
            val backup = backupPath.takeIf { it.isNotEmpty() }?.let { "原内容保存在 $it。" }.orEmpty()
            notice.value = if (selectedStep != null) "已保存规划、设定集和规划文件；规划进度保持不变。$backup${affected.takeIf { it.isNotEmpty() }?.let { "建议核对：$it。" }.orEmpty()}" else if (growthSummary != null) "已保存成长阶梯，并更新已有设定集中的摘要。" else "已保存本书规划文件。"
        } catch (caught: Exception) {
            // After a successful write, a failed entry or record update gets its own message,
            // since the file already holds the new text.
            error.value = (if (writeSucceeded) "规划文件已保存，但设定集或规划记录未能更新，请保留内容并重试：" else "保存失败：") + friendlyError(caught) + backupPath.takeIf { it.isNotEmpty() }?.let { " 原内容保存在 $it。" }.orEmpty()
        }
        if (writeSucceeded) onMutated()
        saving.value = false
    }
}

/**
 * Closes the editor through requestChange, so unsaved edits still need confirmation.
 */
private fun dismissEditor(
    saving: MutableState<Boolean>,
    draft: MutableState<String>,
    loadedText: MutableState<String>,
    pendingChange: MutableState<(() -> Unit)?>,
    onDismiss: () -> Unit
) {
    requestChange(saving, draft, loadedText, pendingChange, onDismiss)
}

// Each planning step's state from its plan record and its planning file: both empty → 未填写,
// both filled but different → 来源不一致, otherwise 已有内容; an unreadable file → 读取失败.
private fun buildPlanStatus(plan: PlanView, wsId: String): Map<String, String> =
    plan.steps.filter { it.key != "opening" }.associate { step ->
        step.key to runCatching {
            // Both sides are trimmed before comparing. Example: an empty record with a non-empty
            // file is "已有内容", and "A" against "B" is "来源不一致".
            val record = plan.products[step.key].orEmpty().trim()
            val text = readPlanningFile(wsId, planResultPath(step))?.text.orEmpty().trim()
            when {
                record.isEmpty() && text.isEmpty() -> "未填写"
                record.isNotEmpty() && text.isNotEmpty() && record != text -> "来源不一致"
                else -> "已有内容"
            }
        }.getOrDefault("读取失败")
    }

private fun readChapterText(chapter: ChapterFile): String = Api.fullText(chapter.nodeId).text

/**
 * The plan's current step number is sent along with the step key. The server's response is parsed
 * as the new plan view.
 */
private suspend fun confirmReview(plan: PlanView, step: PlanStep): PlanView =
    withContext(Dispatchers.IO) { parsePlanView(Api.confirmPlanStepReview(plan.id, step.key, plan.step)) }

// The book's plan records (newest first, as the server lists them) and its planning files.
private fun loadRecordsAndFiles(wsId: String): Pair<List<PlanningRecord>, List<PlanningFile>> {
    val records = planningNodes(Api.novelPlans(wsId)).map { r ->
        val total = r.optInt("total", 9)
        // Example: an untitled record at step 3 with total 9 that is not done gets the label
        // "未命名规划 · 3 / 9 步".
        PlanningRecord(r.optString("id"), r.optString("title").ifBlank { "未命名规划" } + " · " + (if (r.optBoolean("done")) "已完成" else "${r.optInt("step")} / $total 步"), r.optInt("step"))
    }
    // Only ApiException is swallowed, leaving the list empty. Other failures reach the dialog's
    // error message.
    val files = try { listPlanningFiles(wsId, "立项规划") } catch (e: ApiException) { emptyList() }
    return records to files
}

private fun loadPlanView(planId: String): PlanView = parsePlanView(Api.novelPlan(planId))

// The versions of one planning text: the plan record, the book's knowledge entry and the file.
private fun loadPlanContent(step: PlanStep?, readOnly: Boolean, path: String, wsId: String, plan: PlanView?): PlanningContent {
    // The file is read first, so a failed read throws before any other request.
    val file = if (path.isEmpty()) null else readPlanningFile(wsId, path)
    // Plain files and unresolved steps yield at most one version, the file itself.
    if (step == null || plan == null) return PlanningContent(listOfNotNull(file?.let { PlanningVersion("本书规划文件", it.text) }), file, null)
    val versions = mutableListOf(PlanningVersion("规划记录", plan.products[step.key].orEmpty()))
    // The knowledge entry is matched by step title. It is skipped for read-only views and books
    // without a base, and a failed lookup just leaves it out.
    val entry = if (readOnly || plan.baseId.isBlank()) null else runCatching {
        planningNodes(Api.knowledgeEntries(plan.baseId)).firstOrNull { it.optString("title") == step.title }
    }.getOrNull()
    entry?.let { versions += PlanningVersion("当前设定集", it.optString("content")) }
    file?.let { versions += PlanningVersion("本书规划文件", it.text) }
    // entryId is set only when an entry was found, so updatePlanStep updates an entry only when
    // the editor loaded one.
    return PlanningContent(versions, file, entry?.optString("id"))
}

// Writes the planning file: a new file is created, an existing one saved over the version read.
private fun saveWorkspaceFile(
    step: PlanStep?, wsId: String, path: String, text: String, plan: MutableState<PlanView?>,
    sources: MutableState<List<PlanningVersion>>, currentFile: MutableState<LoadedPlanningFile?>, onBackup: (String) -> Unit,
): JSONObject {
    // Without a loaded hash the file is created. Otherwise it is saved against the hash that was
    // read.
    val base = currentFile.value?.sha256 ?: return Api.createFile(wsId, path, text)
    return Api.saveText(wsId, path, text, base)
}

private fun readFileSha(wsId: String, path: String): String? = readPlanningFile(wsId, path)?.sha256

// The completed step's record, and its knowledge entry when the book has one.
private fun updatePlanStep(step: PlanStep, text: String, plan: MutableState<PlanView?>, entryId: MutableState<String?>): JSONObject {
    // The plan record is edited first and the knowledge entry second. A failure in the entry
    // update reaches save's catch after the record has changed.
    val current = plan.value ?: throw IllegalStateException("规划尚未读取")
    val updated = Api.editCompletedPlanStep(current.id, step.key, text, current.step)
    entryId.value?.let { Api.updateKnowledgeEntry(it, null, text) }
    return updated
}

// Puts the ladder's summary into the book's existing 成长阶梯 knowledge entry, if there is one.
private fun writeGrowthLadder(summary: String, wsId: String) {
    // The base id comes from the first plan record. Without a base there is no entry to update.
    val baseId = planningNodes(Api.novelPlans(wsId)).firstOrNull()?.optString("baseId").orEmpty()
    if (baseId.isBlank()) return
    val entry = planningNodes(Api.knowledgeEntries(baseId)).firstOrNull { it.optString("title") == "成长阶梯" } ?: return
    Api.updateKnowledgeEntry(entry.optString("id"), null, summary)
}

/**
 * A save in progress blocks every navigation. With unsaved edits the action is stored for
 * confirmation, and otherwise it runs at once.
 */
private fun requestChange(
    saving: MutableState<Boolean>, draft: MutableState<String>, original: MutableState<String>,
    pendingChange: MutableState<(() -> Unit)?>, action: () -> Unit,
) {
    if (saving.value) return; if (draft.value != original.value) pendingChange.value = action else action()
}

private fun readSuggestion(
    step: PlanStep, scope: CoroutineScope, plan: MutableState<PlanView?>, wsId: String, suggestion: MutableState<String>,
    report: MutableState<String>, notice: MutableState<String?>, error: MutableState<String?>,
) {
    val currentPlan = plan.value ?: return
    scope.launch {
        try {
            // A missing file yields empty parts, which clears any suggestion shown before.
            val text = readWorkspaceText(wsId, planningReviewPath(currentPlan.id, step)); val parts = parsePlanningReview(text.orEmpty())
            suggestion.value = parts.first; report.value = parts.second
            notice.value = if (text.isNullOrBlank()) "还没有找到助手建议，请查看任务执行情况。" else "助手建议已写好，请核对后决定是否采纳。"
        } catch (e: Exception) { error.value = "读取助手建议失败：${friendlyError(e)}" }
    }
}

private fun discardSuggestion(
    step: PlanStep, scope: CoroutineScope, plan: MutableState<PlanView?>, wsId: String, suggestion: MutableState<String>,
    report: MutableState<String>, notice: MutableState<String?>, error: MutableState<String?>,
) {
    val currentPlan = plan.value ?: return
    scope.launch {
        try {
            // The suggestion and report fields are cleared only after the delete succeeded.
            withContext(Dispatchers.IO) { discardReviewFile(wsId, planningReviewPath(currentPlan.id, step)) }; suggestion.value = ""; report.value = ""
            notice.value = "已放弃这份建议，正式规划没有改变。"
        } catch (e: Exception) { error.value = "放弃建议失败：${friendlyError(e)}" }
    }
}

private fun discardReviewFile(wsId: String, path: String) {
    val name = path.substringAfterLast('/')
    // Every file with that exact name is deleted in one request. Nothing is sent when there is
    // none.
    val ids = planningNodes(Api.children(wsId, path.substringBeforeLast('/'), name))
        .filter { it.optString("name") == name && it.optString("type") != "dir" }.map { it.optString("id") }
    if (ids.isNotEmpty()) Api.deleteNodes(ids)
}

// The review job finished on the desktop: read the suggestion it wrote.
private fun suggestionJob(
    id: String, error: MutableState<String?>, step: PlanStep, scope: CoroutineScope, plan: MutableState<PlanView?>, wsId: String,
    suggestion: MutableState<String>, report: MutableState<String>, notice: MutableState<String?>,
) = readSuggestion(step, scope, plan, wsId, suggestion, report, notice, error)

// Sent in place of the review job when the desktop client is too old to run it.
private fun precheckSourceJob(): String = "此任务需要新版电脑端。请不要执行操作或修改文件，只回复：请更新电脑端后再完善规划。"

@Composable
private fun RecordChooserLabel(records: MutableState<List<PlanningRecord>>, planId: MutableState<String>) {
    // Falls back to a prompt when planId matches no record.
    Text(records.value.firstOrNull { it.id == planId.value }?.label ?: "选择规划记录", maxLines = 1)
}

@Composable
private fun RecordMenuItems(
    records: MutableState<List<PlanningRecord>>, saving: MutableState<Boolean>, draft: MutableState<String>, original: MutableState<String>,
    pendingChange: MutableState<(() -> Unit)?>, planId: MutableState<String>, chooseRecord: MutableState<Boolean>,
) {
    records.value.forEach { r ->
        DropdownMenuItem(text = { Text(r.label) }, onClick = {
            chooseRecord.value = false
            requestChange(saving, draft, original, pendingChange) { planId.value = r.id }
        })
    }
}

@Composable
private fun ChooseItemLabel(history: Boolean) {
    Text(if (history) "选择历史规划步骤" else "选择规划步骤或文件")
}

@Composable
private fun ChooseItemMenuItems(
    history: Boolean, visibleFiles: List<PlanningFile>, plan: MutableState<PlanView?>, saving: MutableState<Boolean>,
    draft: MutableState<String>, original: MutableState<String>, pendingChange: MutableState<(() -> Unit)?>,
    selected: MutableState<String>, showCenter: MutableState<Boolean>, chooseItem: MutableState<Boolean>, showAssist: MutableState<Boolean>,
) {
    // Every pick closes the menu and goes through the unsaved-changes check. Once applied, it
    // leaves the overview and closes the assistant panel.
    fun pick(key: String) {
        chooseItem.value = false
        requestChange(saving, draft, original, pendingChange) { selected.value = key; showCenter.value = false; showAssist.value = false }
    }
    plan.value?.steps?.filter { it.completed }?.forEach { s ->
        DropdownMenuItem(text = { Text("第 ${s.index + 1} 步 · ${s.title}") }, onClick = { pick("step:${s.key}") })
    }
    // A past plan's files belong to the current plan, so only its steps are offered.
    if (!history) visibleFiles.forEach { f ->
        DropdownMenuItem(text = { Text(f.path.substringAfterLast('/')) }, onClick = { pick("file:${f.path}") })
    }
}

@Composable
private fun SourceButtonLabel(source: PlanningVersion) {
    Text(source.label, fontSize = 12.sp)
}

@Composable
private fun saveLabel(saving: MutableState<Boolean>) {
    Text(if (saving.value) "保存中…" else "保存")
}
