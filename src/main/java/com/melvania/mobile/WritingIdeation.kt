/*
 * Builds the Markdown task prompts that hand chapter ideation or scene planning to the
 * desktop-side model, and hosts the bottom sheet that dispatches that work and reads the resulting
 * plan file back. Both prompt builders pick the same planted hooks and the same recap and
 * last-chapter lines, then differ in output file and instructions. IdeationSheet derives the
 * target chapter from its text field and gives DispatchPanel a per-workspace, per-chapter job key,
 * a prompt builder and a job spec, enabling it only once book state is loaded. When the job
 * finishes, onFinished reads the file at scenePlanPath for that chapter, the same path the
 * scene-plan prompt tells the model to write.
 */
package com.melvania.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * 组装交给电脑端模型的构思 prompt；[scenePlan] 为 true 时改出场景规划任务。
 */
fun buildIdeationPrompt(
    bookName: String,
    chapter: Int,
    intent: String,
    hooks: List<StoryHookInfo>,
    currentChapter: Int,
    recapChapters: List<Int>,
    lastChapterPath: String?,
    scenePlan: Boolean = false,
): String {
    // With scenePlan set, the ideation text is skipped entirely and the scene-plan prompt is
    // returned instead, with the other arguments passed through unchanged.
    if (scenePlan) {
        return buildScenePlanFallback(
            bookName,
            chapter,
            intent,
            hooks,
            currentChapter,
            recapChapters,
            lastChapterPath,
        )
    }
    // Only hooks whose status is "planted" count; sorting by pendingChapters against
    // currentChapter, descending, and taking 12 keeps at most the twelve longest-pending ones,
    // e.g. 20 planted hooks yield 12 lines and the heading count reads 12.
    val planted = hooks
        .filter { it.status == "planted" }
        .sortedByDescending { it.pendingChapters(currentChapter) } // 最久没回收的在前
        .take(12)

    val poolText = if (planted.isEmpty()) {
        "（伏笔池为空）"
    } else {
        planted.joinToString("\n") { h ->
            val due = h.dueChapter?.let { "｜计划第 $it 章回收" } ?: ""
            val q = if (h.readerQuestion.isNotBlank()) "｜读者问题：${h.readerQuestion}" else ""
            "- [hookId=${h.id}] ${h.title}｜埋于第 ${h.plantedChapter ?: "?"} 章$due$q"
        }
    }

    // An empty recap list tells the model to rebuild context from the opening and ending of the
    // latest 3 chapters; otherwise each chapter number becomes one summary-file path built with
    // pad3.
    val recapText = if (recapChapters.isEmpty()) {
        "- （还没有结算过的章：读最近 3 章正文的开头与结尾来补前情）"
    } else {
        recapChapters.joinToString("\n") { "- `章节结算/第${pad3(it)}章-摘要.md`" }
    }
    // A null path means the book has no chapter text yet, and the prompt says so instead of
    // listing a file.
    val lastText = if (lastChapterPath != null) {
        "- 最近一章正文：`$lastChapterPath`（只看结尾，接住它留下的悬念）"
    } else {
        "- （这本书还没有正文）"
    }
    // The model is told to write only this file, which is distinct from the scene-plan file at
    // scenePlanPath.
    val resultFile = "写作任务/第${pad3(chapter)}章-构思.md"

    // trimIndent strips the template's common indentation; a blank intent is replaced with an
    // instruction to choose the chapter's focus from the recap and hook pool and to justify it.
    return """
你是长篇小说《$bookName》的"写手构思助手"。请为第 $chapter 章做写作前的构思。只出方案，不写正文。

## 作者这一次的意图
${intent.trim().ifEmpty { "（作者没有写意图：请根据前情与伏笔池，自己判断下一章最该写什么，并说明理由）" }}

## 先读这些文件（都在这个工作区里）
$recapText
$lastText
- 设定：设定集里已经确定的人物 / 世界观 / 规则（工作区里「设定」「知识」之类的目录；读不到就在方案里注明「设定待补」，不要自己编）

## 当前悬置的伏笔（${planted.size} 条，最久的在前）
$poolText

## 输出：写成 Markdown 文件 `$resultFile`
1. **本章目标**：一句话。
2. **场景顺序**：3–6 个场景，每个写清 地点 / 人物 / 冲突 / 这个场景给读者的新信息。
3. **因果检查**：和前情有没有矛盾；本章结尾留什么钩子。
4. **可推进或回收的伏笔**：从上面的伏笔里选，写 hookId 和打算怎么动它。
5. **需要作者拍板的问题**：最多 3 个。

## 规则
只写这一个文件：不要改动任何已有文件，不要写章节正文，不要新建别的文件。写完回复一句「已写入」即可。
""".trimIndent()
}

/**
 * Shared by the scene-plan prompt and IdeationSheet's card and read-back, so the file the model is
 * told to write is the file the sheet later reads.
 */
fun scenePlanPath(chapter: Int): String = "写作任务/第${pad3(chapter)}章-场景规划.md"

/**
 * Selects hooks exactly as buildIdeationPrompt does but leaves out reader questions, and assembles
 * the instructions as separate paragraphs instead of one template.
 */
private fun buildScenePlanFallback(
    bookName: String,
    chapter: Int,
    intent: String,
    hooks: List<StoryHookInfo>,
    currentChapter: Int,
    recapChapters: List<Int>,
    lastChapterPath: String?,
): String {
    val planted = hooks
        .filter { it.status == "planted" }
        .sortedByDescending { it.pendingChapters(currentChapter) }
        .take(12)
    val hooksText =
        if (planted.isEmpty()) {
            "（伏笔池为空）"
        } else {
            planted.joinToString("\n") { hook ->
                "- [hookId=${hook.id}] ${hook.title}｜埋于第 ${hook.plantedChapter ?: "?"} 章" +
                    (hook.dueChapter?.let { "｜计划第 $it 章回收" } ?: "")
            }
        }
    val recap =
        if (recapChapters.isEmpty()) {
            "- （还没有结算过的章：读最近 3 章正文的开头与结尾来补前情）"
        } else {
            recapChapters.joinToString("\n") { "- `章节结算/第${pad3(it)}章-摘要.md`" }
        }
    val last =
        lastChapterPath?.let { "- 最近一章正文：`$it`（只看结尾，接住它留下的悬念）" }
            ?: "- （这本书还没有正文）"
    // Each list element becomes one paragraph separated by a blank line; the reading list adds the
    // anchor-card and growth-ladder files before the recap and last-chapter lines, and a blank
    // intent becomes a pending-confirmation marker.
    return listOf(
        "# 任务：规划第 $chapter 章的场景（不写正文）",
        "依据下方本章意图、前情和作者已有规划，分析目标、阻碍、人物选择、后果与衔接。先指出缺失输入，未知标为待定，不补成既定事实。",
        "只将规划写入 `${scenePlanPath(chapter)}`；不要修改正文、设定、参考书与台账。",
        "严格使用三个二级标题：## 场景、## 期待、## 知情。",
        "场景用表格记录视点、目标、阻碍、选择、结果、情绪变化和下一场连接；反应/消化/关系场景允许有必要功能。",
        "期待区分建立、推进、计划兑现与余波；读者体验是预期，不是真实反馈。知情区分作者真相、读者已见、各角色认知与依据。",
        "作者确认前这些都是候选规划。规划总长不得超过 18000 字。",
        "## 先读这些文件（都在这个工作区里）\n- `立项规划/锚点卡.md`（如果存在：本书的简介与底线，规划不得违背）\n- `立项规划/成长阶梯.md`（如果存在：本章只能写主角当前阶段能做到的事）\n$recap\n$last",
        "## 本章意图（《$bookName》第 $chapter 章）\n${intent.trim().ifEmpty { "待作者确认" }}",
        "## 当前悬置的伏笔（${planted.size} 条，最久的在前）\n$hooksText",
        "写完回复一句「已写入 ${scenePlanPath(chapter)}」即可。",
    ).joinToString("\n\n")
}

/**
 * 场景规划 sheet：填写本章意图与章号，交给电脑端规划，再读回电脑端写出的规划文件。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun IdeationSheet(
    wsId: String,
    bookTitle: String,
    state: WritingBookState?,
    onDismiss: () -> Unit,
    openAnnotation: (String) -> Unit,
) {
    // Defaults to one past the current chapter, or 1 while state is null.
    val nextCh = (state?.currentChapter ?: 0) + 1
    // The MutableState object itself is kept so it can be passed to buildIdeationPromptAsync,
    // while the delegated intent below feeds the text field and the job spec.
    val intentState = remember { mutableStateOf("") }
    var intent by intentState
    // Seeded once with nextCh; remember has no key, so state that loads later does not change the
    // field.
    var chText by remember { mutableStateOf(nextCh.toString()) }
    // Empty, zero or unparsable text falls back to nextCh: with currentChapter 7, "" or "0" gives
    // 8, while "0012" gives 12.
    val chapter = chText.toIntOrNull()?.takeIf { it > 0 } ?: nextCh
    val resultPath = scenePlanPath(chapter)
    // Keyed on chapter, so changing the chapter number drops any plan text or error read for the
    // previous number.
    var resultText by remember(chapter) { mutableStateOf<String?>(null) }
    var resultError by remember(chapter) { mutableStateOf<String?>(null) }
    var reading by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    val bookLoaded = state != null
    // Null when state is missing or currentChapter is 0.
    val actualChapter = state?.currentChapter?.takeIf { it > 0 }
    // The job key combines workspace and chapter, so each chapter's scene-plan job is tracked
    // separately.
    val sendRid = "$wsId:SCENE:$chapter"

    // 读回电脑端写出的规划文件
    fun readResult() {
        // Runs in the sheet's composition scope; reading shows the progress bar and disables the
        // read buttons meanwhile.
        scope.launch {
            reading = true
            resultError = null
            try {
                val text = readWorkspaceText(wsId, resultPath)
                // A null result is reported as not yet written; resultText is left untouched, so a
                // plan read earlier for this chapter stays on screen next to the message.
                if (text == null) {
                    resultError = "电脑端还没有写出 $resultPath"
                } else {
                    resultText = text
                }
            } catch (e: Exception) {
                // Any exception becomes a message through friendlyError instead of propagating,
                // and reading is reset after either path.
                resultError = friendlyError(e)
            }
            reading = false
        }
    }

    // skipPartiallyExpanded makes the sheet open fully rather than stopping at half height.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp),
        containerColor = MelvaNiaTheme.surfaceDark,
    ) {
        // imePadding lifts the content above the soft keyboard, and verticalScroll lets a long
        // plan fit inside the sheet.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 6.dp)
                .imePadding()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("本章场景规划", color = MelvaNiaTheme.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Text("《$bookTitle》· 只出场景规划，不写正文", color = MelvaNiaTheme.textSecondary, fontSize = 12.sp)
                }
                IconButton(onClick = onDismiss, modifier = Modifier.size(28.dp)) { Icon(Icons.Default.Close, "关闭") }
            }
            OutlinedTextField(
                value = intent,
                onValueChange = { intent = it.take(2000) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("本章意图") },
                supportingText = { Text("${intent.length}/2000") },
                maxLines = 6,
                minLines = 3,
                shape = RoundedCornerShape(12.dp),
            )
            OutlinedTextField(
                value = chText,
                onValueChange = { chText = it.filter { c -> c.isDigit() }.take(4) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("下一章章号") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                shape = RoundedCornerShape(12.dp),
            )
            // 简卡：本次规划的章号与输出文件
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                color = MelvaNiaTheme.surfaceCard,
            ) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Shows the raw current chapter, or 0 while state is null, rather than the
                    // target chapter.
                    Text("当前已写到第 ${state?.currentChapter ?: 0} 章", color = MelvaNiaTheme.textSecondary, fontSize = 12.sp)
                    Text("规划写入 ${scenePlanPath(chapter)}", color = MelvaNiaTheme.textPrimary, fontSize = 13.sp)
                }
            }
            IdeationPlantedNote(state, chapter)
            // 发送到电脑端：本章问题 = 本章意图
            DispatchPanel(
                wsId = wsId,
                jobKey = sendRid,
                kind = WritingJobKind.IDEATE,
                bookTitle = bookTitle,
                jobTitle = "第 $chapter 章场景规划",
                enabled = bookLoaded,
                disabledHint = "还没读到这本书的状态，稍等或下拉刷新后再试",
                buttonLabel = "交给电脑端规划本章",
                preferChapter = actualChapter,
                buildPrompt = { buildIdeationPromptAsync(state!!, bookTitle, chapter, intentState) },
                buildJob = { WritingJobSpec.ScenePlan(chapter, intent.trim()) },
                openAnnotation = openAnnotation,
                onFinished = { readResult() },
            )
            // 读回方案文件，确认电脑端是否已写出
            if (reading) LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth(),
                color = MelvaNiaTheme.primary,
                trackColor = MelvaNiaTheme.surfaceCard,
            )
            // Errors appear in amber alongside any plan text already loaded.
            resultError?.let { Text(it, color = MelvaNiaTheme.amber, fontSize = 12.sp, lineHeight = 17.sp) }
            // With text present, the plan is shown with copy and re-read actions; otherwise the
            // elvis branch offers a single button that reads resultPath.
            resultText?.let { txt ->
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    color = MelvaNiaTheme.surfaceDark,
                    border = BorderStroke(1.dp, MelvaNiaTheme.emerald),
                ) {
                    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(
                            "第 $chapter 章场景规划",
                            color = MelvaNiaTheme.emerald,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Text(txt, color = MelvaNiaTheme.textPrimary, fontSize = 13.sp, lineHeight = 19.sp)
                        Row {
                            // Copies the whole plan as plain text with no styling.
                            TextButton(onClick = { clipboard.setText(AnnotatedString(txt)) }) { Text("复制") }
                            // Disabled while a read is running, so reads for the same path do not
                            // overlap.
                            TextButton(onClick = { readResult() }, enabled = !reading) { Text("重新读取") }
                        }
                    }
                }
            } ?: TextButton(onClick = { readResult() }, enabled = !reading) {
                Text("读取 $resultPath", color = MelvaNiaTheme.primary, fontSize = 12.sp)
            }
            // Leaves space below the last control at the bottom of the scroll.
            Spacer(Modifier.height(24.dp))
        }
    }
}
